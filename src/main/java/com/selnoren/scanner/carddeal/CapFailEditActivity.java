/*
 * Shows the new-contact edit fragment in a frame, under an action bar whose custom KokActionBar
 * carries a back-button drawable that closes the activity. The default title is hidden so that
 * only the custom view is shown. The fragment is added only on a fresh start; after recreation the
 * fragment manager restores the existing one, so adding it again would stack a second copy.
 */
package com.selnoren.scanner.carddeal;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.fragment.NewContactEditFragment;

public class CapFailEditActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_frame);


        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        KokActionBar actionBar;

        actionBar = new KokActionBar(this,
                R.drawable.btn_back_selector);
      
        mActionBar.setCustomView(actionBar);

        actionBar.setButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.nav_frame, new NewContactEditFragment());
            transaction.commit();
        }

    }

}
