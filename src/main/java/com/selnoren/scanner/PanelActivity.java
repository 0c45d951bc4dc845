/*
 * Hosts the app's main screen as a sliding-menu activity: a NavFragment sits in the menu behind,
 * and one content fragment, tracked in mContent, fills the front frame, starting as
 * ContactsFragment unless one was saved. switchContent replaces the content and clears the
 * 'content' back stack, pushContent stacks a fragment under that name, and backToNavList pops one
 * entry or, when nothing is stacked, toggles the menu. Back, home and key handling check mContent
 * first so a ContactsFragment can handle selection or check mode before navigation runs. The
 * message service is started on resume and stopped on destroy, and a launcher shortcut may be
 * offered once.
 */
package com.selnoren.scanner;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.fragment.contact.ContactsFragment;
import com.selnoren.scanner.fragment.nav.NavFragment;
import com.selnoren.scanner.model.KokAccount;
import com.selnoren.scanner.sync.MsgService;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.P;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

public class PanelActivity extends SlidingFragmentActivity {

	/**
	 * Fragment currently shown in R.id.content_frame; each navigation method reassigns it so back,
	 * home, touch and menu routing reach the visible fragment.
	 */
	protected Fragment mContent;

	protected NavFragment mNav;

    /**
     * Set by backToNavList and cleared by switchContent; onKeyDown intercepts Back only while it
     * is true.
     */
    private boolean isInNavigation;
    
    private SlidingMenu mSlidingMenu;
    
    /**
     * Title string resource given to the constructor and applied in onCreate; the no-argument
     * constructor uses R.string.app_name.
     */
    private int mTitleRes;

    public PanelActivity(){
    	this(R.string.app_name);
    }
    public PanelActivity(int titleRes) {
        mTitleRes = titleRes;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		//友盟的错误统计
		MobclickAgent.onError(this);
		
		//友盟在线设置
		MobclickAgent.updateOnlineConfig(this);
		
		//友盟用户反馈
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
		
        super.onCreate(savedInstanceState);
        setTitle(mTitleRes);
        setBehindContentView(R.layout.nav_frame);
        // Fills the behind view, inflated from nav_frame just above, with a new NavFragment kept
        // in mNav for later calls such as switchToCardCase.
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        mNav = new NavFragment();
        t.replace(R.id.nav_frame, mNav);
        t.commit();

        // customize the SlidingMenu
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Each time the menu opens, Common.hideInputSoftWindow is called on the menu view, so the
        // keyboard does not stay up over the navigation list.
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener(){
        	@Override
        	public void onOpen(){
        		Common.hideInputSoftWindow(mSlidingMenu);
        	}
        });
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        KokActionBar kokActionBar = new KokActionBar(this, R.drawable.nav_menu_selector);
        ab.setCustomView(kokActionBar);
        // The action bar has no measured height before layout, so the reading is posted to the
        // decor view and stored in App once the view has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                App.get().setActionBarHeight(getSupportActionBar().getHeight());
            }
        });
        
        setSlidingActionBarEnabled(true);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setBehindScrollScale(0f);
        
        Intent intent = getIntent();
        intent.getIntExtra("intent_flag_action", 0);
        setContentView(R.layout.content_frame);
        // If the saved state holds a fragment under 'mContent' it is restored; when there is none
        // the contacts list becomes the start page.
        if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
        if (mContent == null) {
        	mContent = new ContactsFragment();
		}
		
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
        
		// A new KokAccount replaces whatever account App held each time this activity is created.
		App.get().setKokAccount(new KokAccount());
		
		// With no login state in App, the key 'login_state' is written with the value
		// 'login_state_out'; editPreference takes the value first and the key second.
		if (App.get().getLogState() == null) {
			editPreference("login_state_out", "login_state");
        }
        
        if (P.getBoolean("created_short_cut", true)) {
			P.putBoolean("created_short_cut", false);
	        // The dialog appears only when the launcher's favorites have no row titled with the
	        // app name; accepting it dismisses the dialog and broadcasts the install request.
	        if (!hasShortCut()) {
	        	CustomizedDialog.Builder(
	        			this,
	        			getString(R.string.create_short_cut_title), 
						getString(R.string.create_short_cut_content),
						new CustomizedDialog.CustomizeDialogClickListener(){

							@Override
							public void onPositiveClick(View v, Dialog mDialog) {
								mDialog.dismiss();
								addShortcutToDesktop();
							}

							@Override
							public void onNegativeClick(View v, Dialog mDialog) {
								mDialog.dismiss();
							}
						}).show();
	        	
			}
		}
	}
	
    @Override
    protected void onResume(){
    	super.onResume();
    	// App is told this activity is in the foreground, and the message service is started on
    	// every resume; onDestroy stops it.
    	App.get().onForeground(this);
    	
    	L.d("PannelActivity", "onResume");
    	startService(MsgService.getIntent(this));
	}
	
	/**
	 * Lets a ContactsFragment consume the click first through onSelectClick; only when it returns
	 * false does control reach backToNavList, which pops one pushed screen or toggles the menu.
	 */
	public void switchToNavFragment() {
		if (mContent instanceof ContactsFragment) {
			if(((ContactsFragment) mContent).onSelectClick()) return;  
		}
		 backToNavList();
	}
	
	/**
	 * Home behaves like switchToNavFragment. Any other item is forwarded to mContent when it is a
	 * Sherlock fragment or list fragment and is reported handled whatever that fragment returns;
	 * other content types fall through to the default handling.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	if (mContent instanceof ContactsFragment) {
		        	if(((ContactsFragment) mContent).onSelectClick()) return true;  
				}
        		backToNavList();
        		return true;
        	default:
        		if(mContent instanceof SherlockFragment)
        		{
        			((SherlockFragment) mContent).onOptionsItemSelected(item);
        			return true;
        		}
        		else if(mContent instanceof SherlockListFragment)
        		{
        			((SherlockListFragment) mContent).onOptionsItemSelected(item);
        			return true;
        		}
        		return super.onOptionsItemSelected(item);
        }

    }
	
	/**
	 * Only records the fragment as current; no transaction is made, so the screen itself does not
	 * change.
	 */
	public void setContent(Fragment fragment) {
		mContent = fragment;
	}

	/**
	 * Because pushContent tags every entry 'content', this inclusive pop clears all pushed
	 * screens, so the new fragment becomes the root instead of landing on top of them.
	 */
	public void switchContent(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null && fm.getBackStackEntryCount() > 0) {
			fm.popBackStack("content", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

		   // The menu is closed 50 ms later on the main thread, while mContent and isInNavigation
		   // are updated at once, before that delay runs.
		   Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            @Override
				public void run() {
	            	getSlidingMenu().showContent();
	            }
	        }, 50);
		mContent = fragment;
		isInNavigation = false;
	}
	
	/**
	 * Tagging the entry 'content' lets Back or backToNavList return to the previous fragment and
	 * lets switchContent clear all such entries.
	 */
	public void pushContent(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.addToBackStack("content");
		ft.commit();
		mContent = fragment;
	}
	
	/**
	 * The fragment left on screen is not read from the manager; the caller must pass it, since it
	 * becomes mContent. popBackStack is asynchronous, so the frame updates later.
	 */
	public void popContent(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		mContent = fragment;
	}
	
	/* pass touch screen movement to listening fragments */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mContent instanceof ContactsFragment) {
			ContactsFragment fragment = ((ContactsFragment) mContent);
			// Touches go straight to the contacts fragment only while its wrapper view is shown
			// and a drag shadow object exists; otherwise normal dispatch runs.
			if (fragment.getWrapper() != null
					&& fragment.getWrapper().isShown()
					&& fragment.getDragShadowObject() != null) {
				return ((ContactsFragment) mContent).dispatchTouchEvent(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Time of the last Back press that showed the exit tip, compared against 2000 ms in
	 * onBackPressed.
	 */
	private long mExitTime;

	/**
	 * Writes to the private 'selnoren_setting' file and commits synchronously.
	 */
	private void editPreference(String value ,String key) {
		SharedPreferences preference = getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString(key, value).commit();
	}

	@Override
	public void onBackPressed() {
		// On the contacts screen Back first leaves check mode; otherwise the first press shows a
		// tip and a second within 2 s runs the default finish. Presses at 0 and 1500 ms exit,
		// while presses at 0 and 2500 ms only show the tip twice. Other content goes back toward
		// the nav list instead of closing.
		if(mContent instanceof ContactsFragment) {
			if (((ContactsFragment)mContent).isCheckMode()) {
				((ContactsFragment)mContent).terminateCheckMode();				
			}else if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Common.shortToast(R.string.exit_tip);
				mExitTime = System.currentTimeMillis();
			}else {
				super.onBackPressed();
			}
		}else {
			backToNavList();
		}
	}
	
	@Override
	protected void onPause() {
		App.get().onBackground(this);
		super.onPause();
		
		L.d("PannelActivity", "onPause");
		
	}
	
	@Override
	protected void onDestroy() {
		L.d("PannelActivity", "onDestory");
		
		// Pairs with startService in onResume.
		stopService(MsgService.getIntent(this));
		
		App.get().onFinish(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while in navigation on a non-contacts screen returns to the card case through mNav,
		// or, without mNav, only records a new ContactsFragment as current; returning false keeps
		// the event from the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && isInNavigation) {
			if(!(mContent instanceof ContactsFragment)) {
				if (mNav != null) {
					mNav.switchToCardCase();
				} else {
					setContent(new ContactsFragment());
				}
			return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public NavFragment getNav() {
		return mNav;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears the menu each time it is prepared, so items come only from what the superclass
		// and fragments add afterwards.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onDetachedFromWindow() {
        // An IllegalStateException from the superclass is reported to the analytics service and
        // swallowed rather than crashing the activity.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalStateException ex) {
        	MobclickAgent.reportError(this,
					"android onDetachedFromWindow IllegalStateException catched!");
        }
	}
    
	/**
	 * Marks navigation mode, then pops one pushed screen synchronously so findFragmentById returns
	 * the fragment now in content_frame; with nothing pushed it toggles the sliding menu open or
	 * closed.
	 */
	private void backToNavList() {
        FragmentManager mgr = getSupportFragmentManager();
        isInNavigation = true;
  	    if (mgr.getBackStackEntryCount() > 0) {
			mgr.popBackStackImmediate();
			mContent = mgr.findFragmentById(R.id.content_frame);
		} else {
			toggle();
		}
	}
	
	private void addShortcutToDesktop() {

		// 生成快捷方式的Intent 添加到Intent中的参数：1。快捷方式名称(必须) 2。快捷方式图标(必须) 3。是否允许重复创建(可选)
		// 4。快捷方式响应的动作和数据(可选)
		Intent shortCutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 设置快捷方式名称
		shortCutIntent.putExtra(
				"android.intent.extra.shortcut.NAME",
                getString(R.string.app_name));
		
		// 是否允许重复创建
		shortCutIntent.putExtra("duplicate", false);
		// 设置快捷方式图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher);
		
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		
		// 设置快捷方式的动作和数据
		Intent starter = new Intent(this, WelcomeActivity.class);
		// The shortcut launches WelcomeActivity as a launcher entry, so tapping it runs the splash
		// flow.
		starter.setAction(Intent.ACTION_MAIN);
		starter.addCategory(Intent.CATEGORY_LAUNCHER);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, starter);
		// 发送广播
		sendBroadcast(shortCutIntent);
	}
	
	/**
	 * Queries the launcher's favorites table for a row titled with the app name, choosing the
	 * older authority below API 8; a null cursor or an empty result counts as no shortcut, and the
	 * cursor is closed on both paths.
	 */
	private boolean hasShortCut() {
		String url;
		if(Build.VERSION.SDK_INT < 8){
		        url = "content://com.android.launcher.settings/favorites?notify=true";
		}else{
		        url = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(Uri.parse(url), null, "title=?", new String []{getString(R.string.app_name)}, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}

}
