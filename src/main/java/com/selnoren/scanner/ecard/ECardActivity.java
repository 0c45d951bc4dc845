/*
 * Shows another user's profile card, passed in as the serializable "ecard_search_profile" intent
 * extra. onCreate sets up the action bar and calls fillViewByUserProfile once. That call fills the
 * fixed fields, hides rows and dividers for empty values, builds rows for custom items parsed from
 * JSON, and starts the avatar download. The profile is kept in mUserProfile so that onClick can
 * later open the link of the tapped social-site icon. The menu is rebuilt each time it is
 * prepared, and its mail item opens a mail app.
 */
package com.selnoren.scanner.ecard;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.slidingmenu.lib.view.ExpandableTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 电子名片页面，通过他人的名片信息生成的页面
 * 
 */
public class ECardActivity extends SherlockActivity implements View.OnClickListener {
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	private ImageView mIcon;
	private ImageView mSinaSns; // 新浪微博
	private ImageView mDoubanSns; // 豆瓣页
	private ImageView mTencentSns; // 腾讯微博

	/**
	 * Set by fillViewByUserProfile; onClick reads the social links from it.
	 */
	private UserProfile mUserProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecard);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this,
				R.drawable.btn_back_selector));

		// fillViewByUserProfile reads fields of the profile without a null check, so this extra
		// must be present.
		UserProfile profile = (UserProfile) getIntent().getSerializableExtra(
				"ecard_search_profile");
		fillViewByUserProfile(profile);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil
				.addActionbarMiddleView(this, R.string.he_or_she);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home finishes the activity and the mail item opens a mail composer with an empty body;
		// both cases still go on to the superclass call.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.ecard_email_menu:
			sendMail("test@mail.example", "");
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared before inflating so that repeated preparation does not add the items
		// twice.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.ecard_activity_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds a mailto: ACTION_VIEW intent and starts it only if Common.isIntentSafe accepts it;
	 * otherwise a toast is shown.
	 */
	private void sendMail(String mailAddress, String content) {
		Uri uri = Uri.parse("mailto:" + mailAddress);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.putExtra(Intent.EXTRA_TEXT, content);
		if (Common.isIntentSafe(it)) {
			startActivity(it);
		} else {
			Common.shortToast(R.string.detail_msg_no_mail_software);
		}
	}

	private void fillViewByUserProfile(UserProfile result) {
		mUserProfile = result;
		// Both flags start true and are cleared by any non-empty field; they decide whether the
		// basic-info divider and the bottom social bar are hidden.
		boolean isBasicInfoEmpty = true;
		boolean isSnsEmpty = true;

		// 添加到通讯录的按钮目前不可用
		findViewById(R.id.ecard_btn_share).setVisibility(View.INVISIBLE);

		// 姓名，座右铭，介绍
		((TextView) findViewById(R.id.ecard_name)).setText(!TextUtils
				.isEmpty(result.name) ? result.name : getString(R.string.no_name));
		((TextView) findViewById(R.id.ecard_motto)).setText(result.motto);
		((ExpandableTextView) findViewById(R.id.ecard_intro)).getTextView()
				.setText(result.intro);
		// Location, company, school and title each follow the same rule: the row is hidden when
		// the value is null or empty, otherwise it is filled and shown. For example, with only
		// company set, three rows are gone, isBasicInfoEmpty becomes false and the divider stays.
		if (TextUtils.isEmpty(result.location)) {
			findViewById(R.id.ecard_item_location).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) findViewById(R.id.ecard_item_location_content))
					.getTextView().setText(result.location);
			findViewById(R.id.ecard_item_location).setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(result.company)) {
			findViewById(R.id.ecard_item_company).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) findViewById(R.id.ecard_item_company_content))
					.getTextView().setText(result.company);
			findViewById(R.id.ecard_item_company).setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(result.school)) {
			findViewById(R.id.ecard_item_education).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) findViewById(R.id.ecard_item_education_content))
					.getTextView().setText(result.school);
			findViewById(R.id.ecard_item_education).setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(result.title)) {
			findViewById(R.id.ecard_item_job_title).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) findViewById(R.id.ecard_item_job_title_content))
					.getTextView().setText(result.title);
			findViewById(R.id.ecard_item_job_title).setVisibility(View.VISIBLE);
		}

		// 基本信息分割线隐藏
		if (isBasicInfoEmpty) {
			findViewById(R.id.basic_info_divider).setVisibility(View.GONE);
		}
		// handle social sites, 新浪微博、豆瓣、腾讯微博
		mSinaSns = (ImageView) findViewById(R.id.ecard_btn_sns_sina);
		// Each social icon is shown only when its link is non-empty; if all three are empty, the
		// whole bottom layout is hidden.
		if (TextUtils.isEmpty(result.sina_weibo)) {
			mSinaSns.setVisibility(View.GONE);
		} else {
			isSnsEmpty = false;
			mSinaSns.setVisibility(View.VISIBLE);
		}
		mDoubanSns = (ImageView) findViewById(R.id.ecard_btn_sns_douban);
		if (TextUtils.isEmpty(result.douban)) {
			mDoubanSns.setVisibility(View.GONE);
		} else {
			isSnsEmpty = false;
			mDoubanSns.setVisibility(View.VISIBLE);
		}
		mTencentSns = (ImageView) findViewById(R.id.ecard_btn_sns_tencent);
		if (TextUtils.isEmpty(result.qq_weibo)) {
			mTencentSns.setVisibility(View.GONE);
		} else {
			isSnsEmpty = false;
			mTencentSns.setVisibility(View.VISIBLE);
		}
		if (isSnsEmpty) {
			findViewById(R.id.ecard_bottom_layout).setVisibility(View.GONE);
		}
		// Listeners are attached to all three icons, but hidden icons cannot be tapped.
		mSinaSns.setOnClickListener(this);
		mDoubanSns.setOnClickListener(this);
		mTencentSns.setOnClickListener(this);

		// handle social sites, 新浪微博、豆瓣页、腾讯微博
		findViewById(R.id.custom_info_divider).setVisibility(View.GONE);
		findViewById(R.id.ecard_item_sina_weibo).setVisibility(View.GONE);
		findViewById(R.id.ecard_item_douban).setVisibility(View.GONE);
		findViewById(R.id.ecard_item_tencent).setVisibility(View.GONE);

		// handle custom items
		LinearLayout ecard_item_custom = (LinearLayout) findViewById(R.id.ecard_item_custom);
		// Existing rows are cleared before the parsed items are added.
		ecard_item_custom.removeAllViews();
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<UserProfile.CustomItem>>() {
		}.getType();
		// Gson returns null for a null or empty string, and malformed JSON throws
		// JsonSyntaxException, which is not caught here.
		ArrayList<UserProfile.CustomItem> customItems = gson.fromJson(
				result.mCustomContentJson, type);
		// Two items give two rows, in list order. No items hides the container and also the
		// basic-info divider, even when basic fields are shown.
		if (!ArrayUtils.isEmpty(customItems)) {
			for (int i = 0; i < customItems.size(); i++) {
				addCustomItem(ecard_item_custom, customItems.get(i));
			}
		} else {
			ecard_item_custom.setVisibility(View.GONE);
			// 因为在ecard_item_custom隐藏之后，basic_info_divide会残留，但是没有上面的分割线显示，所以在此隐藏它
			findViewById(R.id.basic_info_divider).setVisibility(View.GONE);
		}

		// mIcon is assigned before setIcon because the download callback writes into it.
		mIcon = (ImageView) findViewById(R.id.ecard_head);
		setIcon(result.head);
	}

	private void setIcon(String head) {
		// Appends .jpg to head to form the image address. A profile without a head requests none.
		if (TextUtils.isEmpty(head)) {
			return;
		}
		// For example, a head of ".../u1" requests ".../u1.jpg".
		String url = head + ".jpg";
		KokHttpClient.get(url, "type_ecard_head", null,
				new BinaryHttpResponseHandler() {

					@Override
					public void onSuccess(byte[] binaryData) {
						// decodeByteArray returns null for bytes it cannot decode, and the image
						// view is then set to no bitmap.
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								binaryData, 0, binaryData.length);
						mIcon.setImageBitmap(bitmap);
						super.onSuccess(binaryData);
					}

				});

	}

	private void addCustomItem(LinearLayout parent, UserProfile.CustomItem customItem) {
		// Each row is horizontal, with the label first and then the expandable content, and has
		// 15dp padding on the left and 5dp on the other sides.
		LinearLayout itemContainer = new LinearLayout(this);
		itemContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		itemContainer.setOrientation(LinearLayout.HORIZONTAL);
		itemContainer.setGravity(Gravity.TOP);
		itemContainer.setPadding(Common.dip2px(this, 15),
				Common.dip2px(this, 5), Common.dip2px(this, 5),
				Common.dip2px(this, 5));

		TextView labelTextView = new TextView(this);
		ExpandableTextView myExpandableTextView = new ExpandableTextView(this);
		TextView contentTextView = myExpandableTextView.getTextView();
		contentTextView.setText(customItem.content);

		Resources resources = getResources();
		labelTextView.setTextColor(resources.getColor(R.color.color_ecard_label));
		contentTextView.setTextColor(resources.getColor(R.color.white));
		// The dimension comes in pixels, so it is converted to sp and set with COMPLEX_UNIT_SP,
		// which gives the label and the content the same size.
		labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.px2sp(
				this, getResources().getDimension(R.dimen.ecard_content_size)));
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common
				.px2sp(this,
						getResources().getDimension(R.dimen.ecard_content_size)));

		// label
		if (!TextUtils.isEmpty(customItem.label)) {
			labelTextView.setText(customItem.label);
			contentTextView.setPadding(Common.dip2px(this, 10), 0, 0, 0);
		}

		itemContainer.addView(labelTextView);
		itemContainer.addView(myExpandableTextView);
		parent.addView(itemContainer);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the three icon fields. Any exception, such as a
		// null link or no app to handle the intent, shows a toast instead.
		if (v == mSinaSns) {
			try {
				String uri = mUserProfile.sina_weibo;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (Exception e) {
				Common.shortToast(R.string.open_web_error);
			}
		} else if (v == mDoubanSns) {
			try {
				String uri = mUserProfile.douban;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (Exception e) {
				Common.shortToast(R.string.open_web_error);
			}
		} else if (v == mTencentSns) {
			try {
				String uri = mUserProfile.qq_weibo;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (Exception e) {
				Common.shortToast(R.string.open_web_error);
			}
		}
	}
}
