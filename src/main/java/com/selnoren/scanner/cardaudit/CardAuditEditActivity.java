/*
 * Edits one card field, a Section with a key (type label) and a value, and hands it back to the
 * calling screen through setResult. The key choices come from getKeys, either a resource array or
 * a list saved in preferences. The spinner button opens a list dialog whose last entry adds a
 * custom type through addNewType, and editTypes saves that type. In edit mode, focusing the text
 * field shows the reference image as a small strip that mHandler scrolls sideways. Saving returns
 * the section with a result code chosen by the flag, and delete asks for confirmation first.
 */
package com.selnoren.scanner.cardaudit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.track.IEvent;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.ImageTool;
import com.selnoren.scanner.util.Ref_Img_Data;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

public class CardAuditEditActivity extends SherlockActivity implements Tokens,IEvent , View.OnClickListener{
	private LinearLayout mAuditLayout, 
						 mTopLayout;
	/**
	 * Key choices shown in the dialog; once onCreate appends the custom name entry, that entry is
	 * always last.
	 */
	private ArrayList<String> mItems = new ArrayList<String>();
	private CardAuditEditItem mCardAuditEditItem;
	private ArrayAdapter<String> mAdapter;
	private Dialog mDialog;
	private Section mSection;
	private Button mSpinnerButton;
	private int mSpinnerFirstSelectedPos;
	private int mActionFlag;
	private Ref_Img_Data mRefImgData;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private ImageView mTopImage;
	/**
	 * off is the largest scroll position of the preview strip and nowoff is the position the next
	 * scroll step targets.
	 */
	private int off,nowoff ;
	/**
	 * True while automatic scrolling may continue; both the handler loop and the touch listener
	 * check it before scheduling a step.
	 */
	private Boolean offtag;
	/**
	 * Alternates between 0 and 1 on each touch, so touches take turns pausing and resuming.
	 */
	private  int touthcount;
	private HorizontalScrollView hScrollView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_audit_edit);

		{
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		}

		mTopImage = (ImageView) findViewById(R.id.audit_edit_image);
		mTopLayout = (LinearLayout) findViewById(R.id.audit_edit_layout_1);
		mAuditLayout = (LinearLayout) findViewById(R.id.audit_layout_2);
		hScrollView=(HorizontalScrollView) findViewById(R.id.audit_edit_hscrollview);
		// Every second touch resumes the automatic scrolling from the current position.
		mTopImage.setOnTouchListener(new View.OnTouchListener() {
			

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // First touch: clearing offtag stops the handler chain at its next check.
				 if (touthcount == 0) {
	                    offtag = false;
	                    touthcount = 1;
	                } else if (touthcount == 1){
	                    offtag = true;
	                        nowoff = hScrollView.getScrollX();
	                        touthcount = 0;
	                    }
	                // When resuming, this starts a new chain one pixel ahead, and mHandler keeps
	                // it going every 20 ms.
	                if (nowoff < off&&offtag) {
	                    nowoff++;
	                    Message msg1 = new Message();
	                    msg1.what = 100;
	                    msg1.arg1 = nowoff;
	                    mHandler.sendMessageDelayed(msg1, 20);
	                }
				
				// Returning false leaves the touch unconsumed, so the scroll view still handles
				// it.
				return false;
			}
		});
		

		
		Intent intent = getIntent();
		// A missing flag defaults to 0.
		mActionFlag = intent.getIntExtra("flag", 0);
		// mSection must be present, because its key and id are read just below.
		mSection = (Section) intent.getSerializableExtra("section");
		// Only flag 2 carries a reference image; rows typed in by hand have none (null).
		if (mActionFlag == FLAG_ACTION_CARD_AUDIT_EDIT) {
			mRefImgData = intent.getParcelableExtra("refImg");
		}
		mCardAuditEditItem = new CardAuditEditItem(this);
		mSpinnerButton = mCardAuditEditItem.getSpinnerButton();
		mSpinnerButton.setOnClickListener(this);

		getKeys();
		// indexOf gives -1 when the saved key is not a known choice, so the first choice is
		// preselected instead.
		mSpinnerFirstSelectedPos = mItems.indexOf(mSection.key);
		if (mSpinnerFirstSelectedPos < 0) {
			mSpinnerFirstSelectedPos = 0;
		}
		mAdapter = new ArrayAdapter<String>(this, R.layout.card_audit_spinner_item, R.id.cas_item_txt, mItems);
		// mItems must not be empty here; getKeys fills it only for section ids 0 to 9.
		mSpinnerButton.setText(mItems.get(mSpinnerFirstSelectedPos));

		// The custom entry is offered only when there is more than one choice; with one choice the
		// button is disabled, so the dialog can never open.
		if (mItems.size() > 1) {
			mItems.add(getString(R.string.custom_name));
		} else {
			mSpinnerButton.setEnabled(false);
		}
		
		if (mActionFlag == FLAG_ACTION_CARD_AUDIT_EDIT) {
			mCardAuditEditItem.getEditText().
				setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && mRefImgData != null) {
							// Each new focus restarts the preview scroll from the left edge.
							nowoff=0;
							showTopImage(mRefImgData.getData(),
									 	 mRefImgData.getWidth(),
									 	 mRefImgData.getHeight());
						} else {
							hideTopImage();
						}
					}
				});
		}
		mCardAuditEditItem.setEditText(mSection.value);
		mAuditLayout.addView(mCardAuditEditItem);

		final ImageButton delete = mCardAuditEditItem.getImageButtonDelete();
		// Only add mode hides delete; every other flag shows it and wires it to onClick.
		if (mActionFlag == FLAG_ACTION_CARD_AUDIT_ADD) {
			delete.setVisibility(View.GONE);
		} else {
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}
		
		// Must run after mAdapter is created above, because the dialog's list uses it.
		initDialog(this);
		
		mActionBarCenterViewUtil=new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.modify);
	}


	@Override
	protected void onDestroy() {
		// Removes the title view that onCreate added.
		mActionBarCenterViewUtil.removeActionbarMiddleView();
		super.onDestroy();
	}



	private void addNewType() {
		final EditText edt = new EditText(this);
		final int padding = (int) App.get().getResources().getDimension(R.dimen.dialog_edit_text_padding);
		final int paddingLeft = (int) App.get().getResources().getDimension(R.dimen.dialog_edit_text_padding_left);
		edt.setPadding(paddingLeft, padding, padding, padding);
		edt.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.get().getResources().getDimension(R.dimen.dialog_edit_text_size));
		CustomizedDialog.Builder(
				this, getString(R.string.input_custom_name), edt, 
				new CustomizedDialog.CustomizeDialogClickListener() {
					
					@Override
					public void onPositiveClick(View view,Dialog dialog) {
						String name = edt.getText().toString();
						// Empty names are rejected, and so are duplicates, including the custom
						// entry's own label; the input dialog stays open.
						if(TextUtils.isEmpty(name)) {
							shortToast(R.string.cannot_empty);
						} else if(mItems.contains(name)) {
							shortToast(R.string.custom_name_existed);
						} else {
							mSection.setKey(name);
							// Inserts at size()-2: with [A, B, custom] the name lands at index 1,
							// giving [A, name, B, custom], so the custom entry stays last.
							mItems.add(mItems.size() - 2, name);
							// Runs after the insert because editTypes may rebuild the saved list
							// from mItems.
							editTypes(name);
							mSpinnerButton.setText(name);
							dialog.dismiss();
						}						
					}
					
					@Override
					public void onNegativeClick(View view,Dialog dialog) {
						dialog.dismiss();
					}
				}
			).show();
	}
	
	private void getKeys() {
		final SharedPreferences prefs = getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		String type = null;
		// Ids 0, 7 and 8 set no preference key, so they always use only the resource list.
		switch (mSection.id) {
		case 0:
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_name));
			break;
		case 1:
			type = "selnoren_position_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_jobtitle));
			break;
		case 2:
			type = "selnoren_org_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_company));
			break;
		case 3:
			type = "selnoren_phone_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_phone));
			break;
		case 4:
			type = "selnoren_email_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_email));
			break;
		case 5:
			type = "selnoren_website_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_website));
			break;
		case 6:
			type = "selnoren_address_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_address));
			break;
		case 7:
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_postcode));
			break;
		case 8:
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_remark));
			break;
		case 9:
			type = "selnoren_im_types";
			Collections.addAll(mItems, getResources().getStringArray(R.array.type_im));
			break;
		}
		
		// Stored types are joined with the preference key itself as separator.
		if (type != null) {
			String values = prefs.getString(type, null);
			if (!TextUtils.isEmpty(values)) {
				// A saved list replaces the resource defaults entirely; empty pieces and repeats
				// are dropped.
				mItems.clear();
				// split takes a regex, and these keys hold only letters and underscores, so they
				// match literally.
				final String[] arr = values.split(type);
				for(String item : arr) {
					if(!TextUtils.isEmpty(item) && !mItems.contains(item)) {
						mItems.add(item);
					}
				}
			}
		}
	}
	
	/**
	 * Saves a new custom type under the section's preference key; ids without a key (0, 7, 8 and
	 * unknown ones) save nothing.
	 */
	private void editTypes(String newType) {
		if(TextUtils.isEmpty(newType)) {
			return;
		}
		
		String type;
		switch(mSection.id) {
		case 1:
			type = "selnoren_position_types";
			break;		
		case 2:
			type = "selnoren_org_types";
			break;
		case 3:
			type = "selnoren_phone_types";
			break;
		case 4:
			type = "selnoren_email_types";
			break;			
		case 5:
			type = "selnoren_website_types";
			break;
		case 6:
			type = "selnoren_address_types";
			break;
		case 9:
			type = "selnoren_im_types";
			break;
		default:
			return;
		}
		
		final SharedPreferences prefs = getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		final String values = prefs.getString(type, null);
		final StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(values)) {
			// An existing list only gets the separator and the new type appended.
			builder.append(values).append(type).append(newType);
		} else {
			// With nothing saved, the whole current list is written except its last (custom)
			// entry: [A, name, B, custom] becomes A, name, B joined by the key.
			builder.append(mItems.get(0));
			for(int i = 1; i < mItems.size() - 1; ++i) {
				builder.append(type).append(mItems.get(i));
			}
		}
		// commit writes synchronously before returning.
		prefs.edit().putString(type, builder.toString()).commit();
	}

	private void hideTopImage() {
		mTopLayout.setVisibility(View.GONE);
	}

	/**
	 * Decodes the raw reference data into a 40 px high preview and starts auto-scrolling if it is
	 * wider than the scroll view.
	 */
	private void showTopImage(byte[] srcData, int width, int height) {
		if (srcData == null) {
			hideTopImage();
			return;
		}
		// An empty array returns without changing visibility.
		if (srcData.length <= 0) {
			return;
		}
		try {
			mTopLayout.setVisibility(View.VISIBLE);
			mTopImage.setVisibility(View.VISIBLE);
			
			// The width-to-height ratio: 250x100 gives 2.5.
			float  ratio = (float) width/height;
			int useheight=40;
			// The pixels are built with the given width and height, which must match the data.
			int[] pixels = ImageTool.rotatePixels(ImageTool.rawToPixels(srcData), width, height);
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			// Height is fixed at 40 px and width keeps the ratio, so 250x100 scales to 100x40.
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(useheight*ratio), useheight, true);
			// The full-size bitmap is freed once the scaled copy exists.
			bitmap.recycle();
			mTopImage.setImageBitmap(scaledBitmap);
			// Scroll distance: a 100 px preview plus 10 in an 80 px view gives off = 30; zero or
			// less means it fits and no scrolling starts.
			off=((int)(useheight*ratio))+10-hScrollView.getWidth();
			if(off>0){
				  Message msg = new Message();
				    msg.what = 100;
					msg.arg1 = nowoff;
				    offtag=true;
					// The first step goes out at once, at nowoff (0 after focus); later steps are
					// delayed.
					mHandler.sendMessage(msg);
				   // Reset so that the next touch pauses scrolling.
				   touthcount=0;	
			}
		} catch (final Exception e) {
			hideTopImage();
			return;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mCardAuditEditItem.getImageButtonDelete()) {
			CustomizedDialog.Builder(
					this, 
					getString(R.string.ok_verify), 
					getString(R.string.deleactivation_codering),
					new CustomizedDialog.CustomizeDialogClickListener() {
						
						@Override
						public void onPositiveClick(View view,Dialog dialog) {
							dialog.dismiss();	
						    final Intent intent = new Intent(CardAuditEditActivity.this, CardAuditActivity.class);
							// The deleted section goes back so the caller can tell which row to
							// drop.
							intent.putExtra("section", mSection);
							setResult(CardAuditActivity.RESULT_CODE_AUDIT_EDIT_DELETE, intent);
							finish();
						}
						
						@Override
						public void onNegativeClick(View view,Dialog dialog) {
							dialog.dismiss();
						}
					}
				).show();
		} else if (v == mSpinnerButton) {
			mDialog.show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the items from being added again each time the menu is prepared.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.card_audit, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		// Hides the keyboard of whichever view has focus before leaving.
		Common.hideInputSoftWindow(getCurrentFocus());
		super.onPause();
	}

	private void initDialog(Context context) {
		final ListView list = new ListView(context);
		list.setAdapter(mAdapter);
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the custom entry; choosing it opens the name prompt instead
				// of setting a key.
				if(mItems.size() - 1 == position) {
					addNewType();
					// max(0, ...) guards against indexOf returning -1 when the current key is not
					// listed.
					list.setSelection(Math.max(0,mItems.indexOf(mSection.key)));
				} else {
					mSpinnerButton.setText(mItems.get(position));					
					mSection.setKey(mItems.get(position));
				}
				// This list dismisses in both branches; the name prompt is a separate dialog.
				mDialog.dismiss();
			}

			
		});
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Up navigation finishes without setting a result.
			finish();
			break;
		case R.id.card_audit_save:
			MobclickAgent.onEvent(this,"card_audit_edit_save");
			String value = mCardAuditEditItem.getEditText().getText().toString();
			// An empty value shows a toast and keeps the screen open.
			if (TextUtils.isEmpty(value)) {
				shortToast(R.string.c_is_null);
				break;
			}
			Intent intent;
			// The result code depends on the flag: edit returns SAVE and add returns EDIT_ADD; any
			// other flag stays on this screen.
			if(mActionFlag == FLAG_ACTION_CARD_AUDIT_EDIT) {
				intent = new Intent(this, CardAuditActivity.class);
				intent.putExtra("section", mSection.setValue(value));
				Common.hideInputSoftWindow(mCardAuditEditItem.getEditText());
				setResult(CardAuditActivity.RESULT_CODE_AUDIT_EDIT_SAVE, intent);
				finish();
			} 
			if(mActionFlag == FLAG_ACTION_CARD_AUDIT_ADD) {
				intent = new Intent(this, CardAuditAddActivity.class);
				intent.putExtra("section", mSection.setValue(value));
				Common.hideInputSoftWindow(mCardAuditEditItem.getEditText());
				setResult(CardAuditActivity.RESULT_CODE_AUDIT_EDIT_ADD, intent);
				finish();
			}
			break;
		}
		// true is returned for every item, including ones not handled here.
		return true;
	}
	
	
	
	
	
	
	 // Scrolls the preview one pixel per step until the end is reached or scrolling is paused.
	 private  Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {

	            case 100:
	                {
	                	// arg1 is the scroll x to move to; the 30 px example above takes about 30
	                	// steps of 20 ms each.
	                	int pro=msg.arg1;
	                	 hScrollView.smoothScrollTo(pro, 0);
	                     Log.d("ca", "nowoff==" + (pro));
	                     Log.d("ca", "nowX==" + hScrollView.getScrollX() );

					 // The chain ends once nowoff reaches off or offtag is cleared by a touch.
					 if (nowoff < off&&offtag) {
	                     nowoff ++;
	                     Message msg1 = new Message();
	                     msg1.what = 100;
	                     msg1.arg1 = nowoff;
	                     mHandler.sendMessageDelayed(msg1, 20);

	                 }
	                }
	            }
	        };
	    };

}
