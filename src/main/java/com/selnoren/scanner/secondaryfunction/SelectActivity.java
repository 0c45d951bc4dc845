/*
 * Activity built on the ActionBarSherlock base that only runs the superclass onCreate and sets no
 * layout.
 */
package com.selnoren.scanner.secondaryfunction;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class SelectActivity extends SherlockActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
