/*
 * Shows a plain text view with the send_email string and adds one send action to the action bar;
 * choosing that action only shows a short toast.
 */
package com.selnoren.scanner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.Common;

/**
 * Send Emails fragment
 */
public class SendEmailsFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        TextView v = new TextView(getSherlockActivity());
        v.setText(getString(R.string.send_email));
        return v;
    }
    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(getString(R.string.send)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by its title, since it was added without an id.
        if (getString(R.string.send).equals(item.getTitle())) {
            Common.shortToast(R.string.send);
        }
        return super.onOptionsItemSelected(item);
    }
}
