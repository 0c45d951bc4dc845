/*
 * Builds dialogs for the scanner: a full-screen AlertDialog that shows a given layout or view, and
 * styled Dialogs with an optional title, a body, and OK and cancel buttons. The Builder overloads
 * that take a string and a flag, or a view without a flag, all lead to the view-based Builder,
 * which puts the body into a container in its own layout. The first Builder uses a separate
 * message layout instead. Button clicks go to a CustomizeDialogClickListener, and clicking a
 * button never closes the dialog by itself.
 */
package com.selnoren.scanner.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.selnoren.scanner.R;

public class CustomizedDialog {
	
	
	public static final AlertDialog showFullScreenDialog(Context c, int layoutId) {
		
		// Inflating with a null parent drops the root's layout params, so the full-screen size
		// comes from the window settings below.
		View v = LayoutInflater.from(c).inflate(layoutId, null);
		return showFullScreenDialog(c, v);
	}
	

	public static final AlertDialog showFullScreenDialog(Context c, View v) {
		
		final AlertDialog dialog = new AlertDialog.Builder(c).create();
		// show() comes first because AlertDialog installs its own content when first shown, which
		// would replace a view set earlier. The returned dialog is therefore already visible.
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(v);
		// Matching the parent in both directions is what makes the window full screen.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return dialog;
	}
	
	
    /**
     * @param listener CustomizeDialogClickListener
     *  两个方法 onclick Dialog
     */
	public static final Dialog Builder(Context context, String title, String message, final CustomizeDialogClickListener listener) {
        // The dialog is returned without being shown, so the caller must call show().
        final Dialog dialog = new Dialog(context, R.style.dialog_simple);
        final View view = LayoutInflater.from(context).inflate(R.layout.ry_dialog_msg, null);

        /*
         *  Title
         */
        if (TextUtils.isEmpty(title)) {
        	// An empty or null title hides both the title bar and its divider line.
        	view.findViewById(R.id.dialog_title_container).setVisibility(View.GONE);
        	view.findViewById(R.id.dialog_title_line).setVisibility(View.GONE);
        }
        else {
        	TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
        	tvTitle.setText(title);
        }
        
        /*
         * Message
         */
        if (message != null && message.length() > 0) {
        	// The message scrolls inside its TextView, so long text stays within the layout. A
        	// null or empty message hides this view instead.
        	TextView tvMessage = (TextView)view.findViewById(R.id.dialog_message);
        	tvMessage.setText(message);
        	tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        else
        	view.findViewById(R.id.dialog_message).setVisibility(View.GONE);
        
        View ok = view.findViewById(R.id.dialog_ok);
        View cancel = view.findViewById(R.id.dialog_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener, both buttons do nothing, and they do not close the dialog
				// either.
				if(listener != null){
					listener.onPositiveClick(view, dialog);
				}
			}
		});
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null){
					listener.onNegativeClick(view, dialog);
				}
			}
		});
        dialog.setContentView(view);
        return dialog;
    }
	
	 /**
     * @param listener CustomizeDialogClickListener
     *  两个方法 onclick Dialog
     */
	public static final Dialog Builder(Context context, String title, View contentview, final CustomizeDialogClickListener listener) {
		// Defaults to showing the cancel button.
		return Builder(context, title, contentview,listener,true);
	}
	
	/**
     * @param listener CustomizeDialogClickListener
     *  两个方法 onclick Dialog
     */
	public static final Dialog Builder(Context context, String title, String message, final CustomizeDialogClickListener listener, boolean hasNegative) {
		// Unlike the first message Builder, this wraps the text in a plain TextView placed in the
		// view layout. The text gets no scrolling, and a null message still shows an empty view.
		TextView txtMsg = new TextView(context);
		txtMsg.setText(message);
		return Builder(context, title, txtMsg,listener,hasNegative);
	}
	
	 /**
     * @param listener CustomizeDialogClickListener
     *  两个方法 onclick Dialog
     */
	public static final Dialog Builder(Context context, String title, View contentview, final CustomizeDialogClickListener listener, boolean hasNegative) {
		final Dialog dialog = new Dialog(context, R.style.dialog_simple);
        final View view = LayoutInflater.from(context).inflate(R.layout.ry_dialog_view, null);

        /*
         *  Title
         */
        if (!TextUtils.isEmpty(title)) {
        	TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
        	tvTitle.setText(title);
        }
        else {
        	view.findViewById(R.id.dialog_title_container).setVisibility(View.GONE);
        	view.findViewById(R.id.dialog_title_line).setVisibility(View.GONE);

        }
        
        /*
         * CONTENT VIEW
         */
        if (contentview != null) {
        	// A null content view leaves the content area empty. A TextView body is forced to 20
        	// sp, overriding any size the caller set.
        	if(contentview instanceof TextView){
        		((TextView) contentview).setTextSize(20f);
        	}
        	// The content view must not already have a parent, since addView rejects such a view.
        	ViewGroup vg = (ViewGroup) view.findViewById(R.id.dialog_content_view);
        	vg.addView(contentview);
        }       
        View ok = view.findViewById(R.id.dialog_ok);
        ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null){
					listener.onPositiveClick(view, dialog);
				}
			}
		});
        View cancel = view.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null){
					listener.onNegativeClick(view, dialog);
				}
			}
		});
        // Hiding the cancel button after wiring it keeps its listener, which then never fires.
        if(!hasNegative){
        	cancel.setVisibility(View.GONE);
        }
        dialog.setContentView(view);
        return dialog;
    }
    
    /**
     * Both callbacks receive the dialog's inflated root view, so handlers can read fields in it,
     * and the dialog, which they must dismiss themselves.
     */
    public interface CustomizeDialogClickListener {
        void onNegativeClick(View view, Dialog dialog);
        void onPositiveClick(View view, Dialog dialog);
    }
}
