/*
 * Hosts the new-contact edit fragment in a frame under a custom back-button action bar, as
 * CapFailEditActivity does, but can also prefill a phone number. When the activity is started with
 * ACTION_INSERT_OR_EDIT, the phone extra from the standard contacts insert keys is handed to the
 * fragment before it is attached.
 */
package com.selnoren.scanner.carddeal;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.fragment.NewContactEditFragment;
import com.selnoren.scanner.util.L;

public class NewContactEditActivity extends SherlockFragmentActivity {

    private static final String TAG = "NewContactEditActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_frame);

       
        // The fragment is created before the intent is read so that the phone can be set on it
        // first. It is added only on a fresh start, so after recreation this instance and its
        // phone are discarded.
        NewContactEditFragment fragment = new NewContactEditFragment();
        
        // to read extra
        Intent intent = this.getIntent();
        L.d(TAG, "intent: " + intent);
        
        // Any other action leaves the phone unset; a missing extra passes null to the fragment.
        if (intent != null
                && Intent.ACTION_INSERT_OR_EDIT.equals(intent.getAction())) {
            String phone = intent.getStringExtra(ContactsContract.Intents.Insert.PHONE);
            fragment.setExtraPhone(phone);
        }
        
        final ActionBar mActionBar = getSupportActionBar();
        L.d(TAG, "actionBar: " + mActionBar);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        KokActionBar actionBar;

        actionBar = new KokActionBar(this,
                R.drawable.btn_back_selector);
      
        mActionBar.setCustomView(actionBar);

        // The custom bar's single button finishes the activity.
        actionBar.setButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            L.d(TAG, "FragmentTransaction: " + transaction);
            transaction.add(R.id.nav_frame, fragment);
            transaction.commit();
        }

    }

}
