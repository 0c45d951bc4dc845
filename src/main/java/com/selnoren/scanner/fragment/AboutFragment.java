/*
 * Shows the about screen: on view creation it registers itself with the hosting PanelActivity,
 * inflates the about layout, builds the introduction from four string resources wrapped around the
 * app version name, and sets a title in the action bar's middle; onDestroyView removes that title
 * again.
 */
package com.selnoren.scanner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;

public class AboutFragment extends SherlockFragment {
    private View v;
    private ActionBarCenterViewUtil mActionBarCenterViewUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	((PanelActivity) getSherlockActivity()).setContent(this);
	// Inflated with a null parent, so the layout root's parameters are not resolved against
	// container.
	v = inflater.inflate(R.layout.about, null);
	// Stays empty if any lookup throws, since introduction is only assigned once the whole
	// concatenation succeeds.
	String introduction = "";
	try {
	    introduction = getResources().getString(R.string.aboutword_1)
		    + App.get().getVersionName()
		    + getResources().getString(R.string.aboutword_2)
		    + getResources().getString(R.string.aboutword_3)
		    + getResources().getString(R.string.aboutword_4);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	TextView mInstroduction_Text = (TextView) v
		.findViewById(R.id.textIntroduction);
	TextView aboutTitle = (TextView) v.findViewById(R.id.about_text_title);
	aboutTitle.setText(R.string.card_setting_product_introduction);
	mInstroduction_Text.setText(introduction);
	setHasOptionsMenu(false);

	mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
	mActionBarCenterViewUtil.addActionbarMiddleView(getActivity(), R.string.about);
	return v;
    }
    
    @Override
    public void onDestroyView() {
	// Undoes the middle view added in onCreateView, which must have run first so the field is set.
	mActionBarCenterViewUtil.removeActionbarMiddleView();
	super.onDestroyView();
    }
}
