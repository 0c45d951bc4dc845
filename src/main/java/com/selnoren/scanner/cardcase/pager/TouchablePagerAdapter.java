/*
 * Supplies PagerItem views to a ViewPager from a caller-owned list of PagerItemData and keeps a
 * parallel cache of views indexed the same way. init must run after construction and before the
 * pager asks for pages, because it sizes the cache with one null slot per data item.
 * instantiateItem builds and caches a page on first use and otherwise refreshes the cached one,
 * and destroyItem recycles it, detaches it and clears its cache slot. The deleteItem overloads
 * remove an entry from both lists at the same index and notify the pager, which then asks
 * getItemPosition where each live page now sits.
 */
package com.selnoren.scanner.cardcase.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.selnoren.scanner.cardcase.gestureImage.GestureImageViewListener;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;

/**
 * pagerAdapter support viewPager
 */
public class TouchablePagerAdapter extends PagerAdapter {

    private static final String TAG = "TouchablePagerAdapter";

    /**
     * This is the caller's list itself, so removals made by deleteItem are visible to the caller
     * too.
     */
    private ArrayList<PagerItemData> mPagerItemDatas;

    private Context mContext;

    /**
     * Slot i holds the view for data item i, or null while no view exists for it.
     */
    private ArrayList<PagerItem> mItemViews;

    private View.OnLongClickListener mItemLongClickListener;

    private GestureImageViewListener mGestureImageViewListener;

    public TouchablePagerAdapter(ArrayList<PagerItemData> pagerItems, Context context ){
        L.v(TAG, "TouchablePagerAdapter Constructor ");
        if(pagerItems == null || context == null){
            throw new NullPointerException("nameCards or context cannot be null");
        }
        mPagerItemDatas = pagerItems;
        mContext = context;
    }

    /**
     * Until this runs, mItemViews is null and instantiateItem, getView and getItemPosition would
     * throw NullPointerException.
     */
    public void init(){
        mItemViews = new ArrayList<PagerItem>(mPagerItemDatas.size());
        for(int i = 0; i < mPagerItemDatas.size(); i++){
            mItemViews.add(null);
        }

    }

    @Override
    public int getCount() {
        return mPagerItemDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {   
        
        // A cached view is not added to the container again; it is recycled and redrawn from its
        // current data instead.
        PagerItem item = mItemViews.get(position);

        if(item == null){
            PagerItemData data = mPagerItemDatas.get(position);
            item = new PagerItem(mContext);
            item.setData(data);
            item.showDefault();
            item.setImageLongClickListener(mItemLongClickListener);
            item.setGestureImageListener(mGestureImageViewListener);

            mItemViews.set(position, item);
            container.addView(item);
        }else{
            item.recycle();
            item.showDefault();
        }

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        
        // The pager passes back the PagerItem returned by instantiateItem, so the cast holds.
        PagerItem item = (PagerItem) object;
        item.recycle();
        container.removeView(item);
        
        // After deleteItem shortens the cache, the pager destroys the deleted page by its old
        // position, which may be past the end or now hold a live page.
        if(position < mItemViews.size() && mItemViews.get(position) == item){
            mItemViews.set(position, null);
        }
    }

    public void setItemLongClickListener(View.OnLongClickListener l){
        mItemLongClickListener = l;
    }

    public void setGestureImageViewListener(GestureImageViewListener gestureImageViewListener){
        mGestureImageViewListener = gestureImageViewListener;
    }

    /**
     * Returns null for an out-of-range position or for a page that has not been built.
     */
    public PagerItem getView(int position){
        return position < mItemViews.size() && position >= 0? mItemViews.get(position):null;
    }
    
    @Override
    public int getItemPosition(Object object) {
        L.d(TAG, "getItemPosition: " + object);
        // A view's index in the cache is its new position, so after deleteItem shifts the lists
        // the pager moves the surviving pages. A deleted view is no longer in the cache and maps
        // to POSITION_NONE, which makes the pager destroy it.
        int index = mItemViews.indexOf(object);
        
        if (index < 0) {
            index = POSITION_NONE;
        }
        
        return index;
    }
    
    /**
     * Removes the first item whose id matches and returns its index, or -1 with nothing changed.
     * For example, deleting id 7 at index 2 of five items shifts items 3 and 4 down to 2 and 3 in
     * both lists, keeping the lists parallel.
     */
    public int deleteItem(long id) {
        int position = -1;
        
        for (int i = 0; i < mPagerItemDatas.size(); i++) {
            PagerItemData temp = mPagerItemDatas.get(i);
            if (temp.getId() == id) {
                position = i;
                break;
            }
        }
        
        if (position >= 0) {
            PagerItem item = mItemViews.get(position);
            if (item != null) {
                item.recycle();
            }
            
            mItemViews.remove(position);
            mPagerItemDatas.remove(position);
            notifyDataSetChanged();
        }
        
        return position;
    }
    
    /**
     * Works like the id version but matches on sync id. An empty or null cid returns -1 without
     * searching, and an item with no sync id never matches, because equals is called on cid.
     */
    public int deleteItem(String cid) {
        int position = -1;

        if(!TextUtils.isEmpty(cid)){
            for (int i = 0; i < mPagerItemDatas.size(); i++) {
                PagerItemData temp = mPagerItemDatas.get(i);
                if (cid.equals(temp.getSyncCid())) {
                    position = i;
                    break;
                }
            }
            
            if (position >= 0) {
                PagerItem item = mItemViews.get(position);
                if (item != null) {
                    item.recycle();
                }
                
                mItemViews.remove(position);
                mPagerItemDatas.remove(position);
                notifyDataSetChanged();
            }
        }
        
        return position;
    }

}
