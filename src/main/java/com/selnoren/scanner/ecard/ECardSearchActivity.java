/*
 * Searches e-card profiles on the server and shows them in a pull-to-refresh list that grows one
 * page at a time. onCreate reads a UserProfile from the intent, whose location, company and school
 * feed the filter choices, then calls initSearch, which wires the views and makes the first
 * request. Every later search goes through getECardFromServer, which builds a ProfileSearchFilter
 * from the typed text and the current EcardSearchFilter and posts it as JSON. mLocalProfiles is
 * shared by the request code and the adapter: a new search replaces it with a fresh list, and
 * replies tied to an older list are dropped. Tapping a row fetches that profile by its id and
 * opens ECardActivity with it.
 */
package com.selnoren.scanner.ecard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.selnoren.scanner.App;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.P;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class ECardSearchActivity extends SherlockActivity implements
		View.OnClickListener {
	/**
	 * Intent extra key under which the fetched profile of a tapped row is handed to ECardActivity.
	 */
	public static final String ECARD_SEARCH_PROFILE = "ecard_search_profile";

	private LayoutInflater mInflater;
	private RelativeLayout mEcardSearchTopLayout;
	private ImageButton mFilterButton;
	private PopupWindow mPopupWindow;
	private ProgressDialog mProgressDialog;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	// search bar
	private Button mSearchBtn;
	private ImageView mSearchDele;
	private EditText mSearchTxt;
	private PullToRefreshListView mPtrListView;
	private ListView mEcardList;
	private EcardSearchAdapter mEcardSearchAdapter;
	/**
	 * Rows shown by the adapter and source of the paging cursor; a new search assigns a new list
	 * rather than clearing this one, which is how getECardFromServer recognises stale replies.
	 */
	private ArrayList<UserProfile> mLocalProfiles;
	/**
	 * onClick builds a fresh one for each search and sets at most one of its three values, so
	 * filters never combine.
	 */
	private EcardSearchFilter mFilter;
	private UserProfile mUserProfile;

	private ProfileSearchFilter mSearchFilter;

	// image loader
	private ImageLoadingListener animateFirstListener;
	private DisplayImageOptions options;
	protected ImageLoader imageLoader;
	private View mRoot;

	/**
	 * The popup and progress dialog are dismissed first, since a window still showing when its
	 * activity is destroyed is reported as leaked.
	 */
	@Override
	protected void onDestroy() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(ECardSearchActivity.this);
		mRoot = mInflater.inflate(R.layout.ecard_search, null);
		setContentView(mRoot);

		mUserProfile = (UserProfile) getIntent()
				.getSerializableExtra("user_profile_data");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this,
				R.drawable.btn_back_selector));
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.search);

		initSearch();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard for whichever view has focus so it does not stay open once the
		// activity is paused.
		Common.hideInputSoftWindow(getCurrentFocus());
		super.onPause();
	}

	/**
	 * Loads one page of results. With an empty mLocalProfiles it starts a fresh list and maxId
	 * stays 0; otherwise the last row's _id is the cursor, e.g. 20 rows ending in _id 1043 send
	 * maxId 1043, and the reply is appended. showDialog is true for user-started searches and
	 * false for pull-to-refresh, where the list's own header shows progress. mProgressDialog,
	 * mFilter and mPtrListView must already exist, which initSearch ensures before its first call.
	 */
	private void getECardFromServer(final boolean showDialog) {
		if (!mProgressDialog.isShowing() && showDialog) {
			mProgressDialog.show();
		}
		mSearchFilter = new ProfileSearchFilter();
		mSearchFilter.setSearchString(mSearchTxt.getText().toString());
		// Null filter values are sent as empty strings; Gson leaves null fields out of the JSON by
		// default, so this keeps all three keys in every request.
		mSearchFilter.setNearby(mFilter.getNearby() != null ? mFilter
				.getNearby() : "");
		mSearchFilter.setSchoolmate(mFilter.getSchoolmate() != null ? mFilter
				.getSchoolmate() : "");
		mSearchFilter.setWorkmate(mFilter.getWorkmate() != null ? mFilter
				.getWorkmate() : "");
		// page on from the last loaded profile
		if (!ArrayUtils.isEmpty(mLocalProfiles)) {
			mSearchFilter
					.setMaxId(mLocalProfiles.get(mLocalProfiles.size() - 1)._id);
		} else {
			mLocalProfiles = new ArrayList<UserProfile>();
		}

		// Captures which list this request belongs to; if a new search replaces mLocalProfiles
		// before the reply arrives, the success handler sees a different reference and drops the
		// reply instead of appending it to the new results.
		final ArrayList<UserProfile> requestProfiles = mLocalProfiles;
		Gson gson = new Gson();
		String filter = gson.toJson(mSearchFilter);
		StringEntity entity = null;
		try {
			entity = new StringEntity(filter, "UTF-8");
			entity.setContentType("application/json");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
		} catch (UnsupportedEncodingException e) {
			L.printStackTrace(e);
		}
		// If building the UTF-8 entity throws, entity stays null and no request is made.
		if (entity != null) {
			String url = String.format("profile/search?token=%s", App.get()
					.getUserToken());
			Type type = new TypeToken<ArrayList<UserProfile>>() {
			}.getType();
			KokHttpClient.post(App.get(), url, "type_ecard", entity, null,
					new GsonHttpResponseHandler<ArrayList<UserProfile>>(type) {
						@Override
						public void onGsonSuccess(int statusCode,
								ArrayList<UserProfile> result) {
							// Stale reply from a search that has since been replaced; the newer
							// request owns the dialog and the list.
							if (requestProfiles != mLocalProfiles) {
								return;
							}
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}

							// The pull label is set to load_complete just before onRefreshComplete
							// and restored afterwards, so the closing header shows the completion
							// text and the next pull shows the normal prompt.
							if (mPtrListView.isRefreshing()) {
								mPtrListView
										.getLoadingLayoutProxy()
										.setPullLabel(
												getString(R.string.load_complete));
								mPtrListView.onRefreshComplete();
								mPtrListView
										.getLoadingLayoutProxy()
										.setPullLabel(
												getString(R.string.drag_to_refresh));
							}

							// Taken before addAll: true means this reply is the first page of a
							// search.
							boolean isEmpty = ArrayUtils
									.isEmpty(mLocalProfiles);
							mLocalProfiles.addAll(result);
							// A first page replaces everything shown, so observers are told the
							// old data is invalid; a later page only appended rows.
							if (isEmpty) {
								mEcardSearchAdapter.notifyDataSetInvalidated();
							} else {
								mEcardSearchAdapter.notifyDataSetChanged();
							}
							// An empty page means no more results: pulling is turned off, and the
							// toast says either that nothing matched (first page) or that the end
							// was reached (later page). A non-empty page re-enables pulling from
							// the bottom for the next one.
							if (result.size() == 0) {
								mPtrListView.setMode(Mode.DISABLED);
								if (isEmpty) {
									Common.shortToast(R.string.no_such_ecard);
								} else {
									Common.shortToast(R.string.already_bottom);
								}
							} else {
								mPtrListView.setMode(Mode.PULL_FROM_END);
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							// Clears the same refresh and dialog state as success but leaves
							// mLocalProfiles and the pull mode unchanged, so pulling again
							// requests the same page with the same maxId.
							if (mPtrListView.isRefreshing()) {
								mPtrListView
										.getLoadingLayoutProxy()
										.setPullLabel(
												getString(R.string.load_complete));
								mPtrListView.onRefreshComplete();
								mPtrListView
										.getLoadingLayoutProxy()
										.setPullLabel(
												getString(R.string.drag_to_refresh));
							}
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							Common.shortToast(R.string.connect_fail);
							super.onFailure(e, response);
						}
					});
		}
	}

	/**
	 * Built once; its three entries report to this activity's onClick, which sets the matching
	 * filter.
	 */
	private void initPopupWindow() {
		View popupView = mInflater.inflate(
				R.layout.ecard_search_filer_layout, null);
		mPopupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		// setOutsideTouchable only dismisses on an outside touch when the popup has a background
		// drawable, hence the transparent one.
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.transparent));

		TextView nearbyTv = (TextView) popupView.findViewById(R.id.nearby_tv);
		TextView workmateTv = (TextView) popupView
				.findViewById(R.id.workmate_tv);
		TextView schoolmateTv = (TextView) popupView
				.findViewById(R.id.schoolmate_tv);

		nearbyTv.setOnClickListener(this);
		workmateTv.setOnClickListener(this);
		schoolmateTv.setOnClickListener(this);
	}

	/**
	 * Order matters: the dialog, filter, list and list view created here are all read by
	 * getECardFromServer, whose first call ends this method.
	 */
	private void initSearch() {
		mProgressDialog = new ProgressDialog(ECardSearchActivity.this);
		mProgressDialog.setTitle(R.string.getting_ecard);
		mProgressDialog.setMessage(getString(R.string.please_wait));

		// Initialises the shared ImageLoader with defaults and empties both its memory and disk
		// caches, so avatars are downloaded again each time this screen is created.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(ECardSearchActivity.this));
		imageLoader.clearMemoryCache();
		imageLoader.clearDiscCache();
		animateFirstListener = new SimpleImageLoadingListener();
		// Avatars show portrait_default while loading, for an empty URI and on failure, are cached
		// in memory and on disk, and are drawn with rounded corners.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.portrait_default)
				.showImageForEmptyUri(R.drawable.portrait_default)
				.showImageOnFail(R.drawable.portrait_default).cacheInMemory()
				.cacheOnDisc().displayer(new RoundedBitmapDisplayer(5))
				.build();

		mEcardSearchAdapter = new EcardSearchAdapter();
		mFilter = new EcardSearchFilter();
		mLocalProfiles = new ArrayList<UserProfile>();

		mSearchBtn = (Button) findViewById(R.id.ecard_search_btn);
		mSearchTxt = (EditText) findViewById(R.id.ecard_search_bar_content);
		mSearchDele = (ImageView) findViewById(R.id.ecard_search_del);
		mFilterButton = (ImageButton) findViewById(R.id.ecard_search_filter_btn);
		mEcardSearchTopLayout = (RelativeLayout) findViewById(R.id.ecard_search_top_layout);

		mSearchBtn.setOnClickListener(this);
		mSearchDele.setOnClickListener(this);
		// Hidden until text is typed; the watcher below then toggles it between VISIBLE and
		// INVISIBLE.
		mSearchDele.setVisibility(View.GONE);
		mFilterButton.setOnClickListener(this);

		initPopupWindow();

		mSearchTxt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchTxt.setCompoundDrawables(null, null, null, null);
		mSearchTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					mSearchDele.setVisibility(View.INVISIBLE);
				} else {
					mSearchDele.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSearchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's search key runs the same path as the search button; returning
				// false still lets the editor apply its default handling.
				if (EditorInfo.IME_ACTION_SEARCH == actionId) {
					mSearchBtn.performClick();
					Common.hideInputSoftWindow(getCurrentFocus());
				}
				return false;
			}
		});

		mPtrListView = (PullToRefreshListView) findViewById(R.id.ecard_search_list);
		// Pulling from the bottom loads the next page; a false preference value turns pulling off
		// from the start.
		mPtrListView.setMode(Mode.PULL_FROM_END);
		mPtrListView.getLoadingLayoutProxy().setPullLabel(
				getString(R.string.drag_to_refresh));
		mPtrListView.getLoadingLayoutProxy().setReleaseLabel(
				getString(R.string.release_to_refresh));
		if (!P.getBoolean("selnoren_pulltocapture", true)) {
			mPtrListView.setMode(Mode.DISABLED);
		}
		mPtrListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Appends the next page without the blocking dialog.
						getECardFromServer(false);
					}
				});

		mEcardList = mPtrListView.getRefreshableView();
		mEcardList.setAdapter(mEcardSearchAdapter);
		mEcardList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					// The id here comes from EcardSearchAdapter.getItemId, which is the profile's
					// _id, so the details request asks for the tapped profile. The dialog stays up
					// until the reply arrives; on success ECardActivity opens with the full
					// profile under ECARD_SEARCH_PROFILE.
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
						String url = String
								.format("profile/getOtherInfo?token=%s&id=%s",
										App.get().getUserToken(), id);
						KokHttpClient
								.get(url,
										"type_ecard",
										null,
										new GsonHttpResponseHandler<UserProfile>(
												UserProfile.class) {
											@Override
											public void onGsonSuccess(
													int statusCode,
													UserProfile result) {
												Intent intent = new Intent();
												intent.setClass(
														ECardSearchActivity.this,
														ECardActivity.class);
												intent.putExtra(
														ECARD_SEARCH_PROFILE,
														result);
												startActivity(intent);

												if (mProgressDialog.isShowing()) {
													mProgressDialog.dismiss();
												}
											}

											@Override
											public void onFailure(Throwable e,
													String response) {
												if (mProgressDialog.isShowing()) {
													mProgressDialog.dismiss();
												}
												super.onFailure(e, response);
											}
										});
					}

				});

		getECardFromServer(true);
	}

	@Override
	public void onClick(View v) {
		// The search button and the three filter entries each start a new search by replacing
		// mLocalProfiles with an empty list, so paging restarts and pending replies are dropped,
		// and by replacing mFilter. The search button drops any filter but keeps the typed text; a
		// filter entry keeps the text and adds one value taken from mUserProfile.
		switch (v.getId()) {
		case R.id.ecard_search_btn:
			mLocalProfiles = new ArrayList<UserProfile>();
			mFilter = new EcardSearchFilter();
			getECardFromServer(true);
			break;
		case R.id.ecard_search_filter_btn:
			mPopupWindow.showAsDropDown(mEcardSearchTopLayout);
			break;
		case R.id.ecard_search_del:
			// Emptying the text also hides this button through the text watcher.
			mSearchTxt.setText("");
			break;
		case R.id.nearby_tv:
			mLocalProfiles = new ArrayList<UserProfile>();
			mFilter = new EcardSearchFilter();
			mFilter.setNearby(mUserProfile.location);
			mPopupWindow.dismiss();
			getECardFromServer(true);
			break;
		case R.id.workmate_tv:
			mLocalProfiles = new ArrayList<UserProfile>();
			mFilter = new EcardSearchFilter();
			mFilter.setWorkmate(mUserProfile.company);
			mPopupWindow.dismiss();
			getECardFromServer(true);
			break;
		case R.id.schoolmate_tv:
			mLocalProfiles = new ArrayList<UserProfile>();
			mFilter = new EcardSearchFilter();
			mFilter.setSchoolmate(mUserProfile.school);
			mPopupWindow.dismiss();
			getECardFromServer(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads mLocalProfiles directly, so it always shows whichever list is current.
	 */
	private class EcardSearchAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mLocalProfiles.size();
		}

		@Override
		public UserProfile getItem(int position) {
			return mLocalProfiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position)._id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled: a new row looks up its child views once and stores them in a
			// ViewHolder tag; a reused row reads them back.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ecard_search_item,
						null);

				vh.icon = (ImageView) convertView
						.findViewById(R.id.ecard_search_item_icon);
				vh.name = (TextView) convertView
						.findViewById(R.id.ecard_search_item_name);
				vh.title = (TextView) convertView
						.findViewById(R.id.ecard_search_item_title);
				vh.location = (TextView) convertView
						.findViewById(R.id.ecard_search_item_location);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			UserProfile mProfile = mLocalProfiles.get(position);

			if (!TextUtils.isEmpty(mProfile.name)) {
				vh.name.setText(mProfile.name);
			} else {
				vh.name.setText(R.string.no_name);
			}

			// Empty fields are written as empty text rather than skipped, because a recycled row
			// would otherwise keep the previous profile's values.
			if (!TextUtils.isEmpty(mProfile.title)) {
				vh.title.setText(mProfile.title);
			} else {
				vh.title.setText("");
			}

			if (!TextUtils.isEmpty(mProfile.location)) {
				vh.location.setText(mProfile.location);
			} else {
				vh.location.setText("");
			}

			// The avatar URL is the head value plus ".jpg", resolved through KokHttpClient under
			// type_ecard_head; without a head the default portrait is set directly.
			if (!TextUtils.isEmpty(mProfile.head)) {
				imageLoader.displayImage(KokHttpClient
						.getAbsoluteUrl(getItem(position).head + ".jpg",
								"type_ecard_head"), vh.icon, options,
						animateFirstListener);
			} else {
				vh.icon.setImageResource(R.drawable.portrait_default);
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView icon;
			public TextView name, title, location;
		}
	}

	/**
	 * Copied into ProfileSearchFilter on each request, with nulls sent as empty strings.
	 */
	private class EcardSearchFilter {
		private String nearby;
		private String workmate;
		private String schoolmate;

		public String getNearby() {
			return nearby;
		}

		public void setNearby(String nearby) {
			this.nearby = nearby;
		}

		public String getWorkmate() {
			return workmate;
		}

		public void setWorkmate(String workmate) {
			this.workmate = workmate;
		}

		public String getSchoolmate() {
			return schoolmate;
		}

		public void setSchoolmate(String schoolmate) {
			this.schoolmate = schoolmate;
		}
	}
}
