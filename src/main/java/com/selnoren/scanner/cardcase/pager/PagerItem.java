/*
 * Wraps one GestureImageView that fills this RelativeLayout and passes data, listeners and display
 * commands through to it, so a pager page can be handled as a single view. Every constructor
 * builds the child at once, so the delegating methods can rely on it existing. The card data lives
 * on the child view, and showDefault, setFront, setBack and isShowingFront read it back through
 * getData, so setData has to be called before any of them.
 */
package com.selnoren.scanner.cardcase.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnoren.scanner.cardcase.gestureImage.GestureImageView;
import com.selnoren.scanner.cardcase.gestureImage.GestureImageViewListener;

public class PagerItem extends RelativeLayout {

    private GestureImageView mGestureImageView;

    public PagerItem(Context context) {
        super(context);
        setContentView();
    }

    public PagerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentView();
    }

    public PagerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContentView();
    }

    private void setContentView(){

        // The child gets full-size, centred layout params, and this layout then adds 5 px of
        // horizontal padding on each side of it.
        mGestureImageView = new GestureImageView(getContext());
        RelativeLayout.LayoutParams layoutParams = 
        new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mGestureImageView.setLayoutParams(layoutParams);       
        this.addView(mGestureImageView);
        this.setPadding(5, 0, 5, 0); 
    }

    public void setData(PagerItemData itemData){
        mGestureImageView.setData(itemData);
    }

    public void setImageLongClickListener(View.OnLongClickListener l){
        mGestureImageView.setOnLongClickListener(l);
    }

    public void setGestureImageListener(GestureImageViewListener gestureImageListener){
        mGestureImageView.setGestureImageViewListener(gestureImageListener);
    }

    /**
     * Chooses the side from the data. The front is shown if a front image is available and the
     * front is selected, and the back is shown if a back image is available and the back is
     * selected. Otherwise the image view is disabled. For example, a page selected to show its
     * front but with no front file gets disabled rather than showing the back.
     */
    public void showDefault(){

        PagerItemData data = mGestureImageView.getData();

        if( data.isFrontAvaiable() && data.isShowingFront() ){
            mGestureImageView.showFront();
        }else if( data.isBackAvaiable() && !data.isShowingFront() ){
            mGestureImageView.showBack();
        }else{
            mGestureImageView.disable();
        }

    }

    /**
     * The adapter calls this before reusing or removing a page, and showDefault then loads the
     * image again.
     */
    public void recycle(){
        mGestureImageView.recycle();
        mGestureImageView.setImageBitmap(null);
    }

    public void showFront(){
        mGestureImageView.showFront();
    }

    public void showBack(){
        mGestureImageView.showBack();
    }

    /**
     * Changes the path and the availability flag in the data held by the image view. This call
     * does not itself redraw; showFront, showBack or showDefault does.
     */
    public void setFront(String front){
        mGestureImageView.getData().setFront(front);
    }

    public void setBack(String back){
        mGestureImageView.getData().setBack(back);
    }

    public boolean isShowingFront(){
        return mGestureImageView.getData().isShowingFront();
    }
    
    public void rotate(int degree){
        mGestureImageView.rotate(degree);
    }

}
