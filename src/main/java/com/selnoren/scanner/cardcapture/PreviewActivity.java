/*
 * Runs a full-screen card-capture camera screen with a live preview, a flash-mode menu, a manual
 * shutter button and an optional automatic shot once the card sits inside the preview frame.
 * onResume builds the CameraManager and sizes the preview frame. The camera is then opened in
 * initCamera, either at once or when surfaceCreated fires, and bHasSurface tracks which case
 * applies. initCamera also creates the PreviewActivityHandler, which receives the focus and
 * take_picture messages sent from the shutter button and from handlePreviewResult. The chosen
 * flash mode and the auto-shot switch come from shared preferences. The screen is left either
 * through a door-closing animation into CardDealActivity or through backToPrevious.
 */
package com.selnoren.scanner.cardcapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.selnoren.scanner.App;
import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.SelectPictureActivity;
import com.selnoren.scanner.animationbutton.AnimationButton;
import com.selnoren.scanner.animationbutton.AnimationButtonMenu;
import com.selnoren.scanner.camera.CameraManager;
import com.selnoren.scanner.camera.PreviewDecodeStatus;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.engine.PreviewEngine;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PreviewResult;
import com.selnoren.scanner.widget.RotateImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the SurfaceHolder callback, so opening the camera waits until the preview surface
 * exists.
 */
public class PreviewActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = PreviewActivity.class.getSimpleName();

    /**
     * Delay in milliseconds between an accepted preview result and the automatic take_picture
     * message.
     */
    private static final long DELAYED_TIME_AUTO_CAPTURE = 500;

    /**
     * Cleared while the shutter button is held and re-read from preferences on release, so an
     * automatic shot cannot race a manual one.
     */
    private boolean isAutoShotOpened; // 标记"多拍"的功能开关

    private PreviewSurface mPreviewSurface;

    private RotateImageView mCapSelect;
    private RotateImageView mCapHome;
    private RotateImageView mImgBtnCap;
    private AnimationButtonMenu mFlashController;

    private MyOrientationEventListener mOrientationListener;
    private CameraManager mCameraManager;
    /**
     * Set to null in onResume and after quitSynchronously in onPause, and rebuilt in initCamera.
     * Touch handling and handlePreviewResult do nothing while it is null.
     */
    private PreviewActivityHandler mHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume opens the
     * camera directly or waits for the callback.
     */
    private boolean bHasSurface;

    /**
     * Area left for the preview after the shutter column is taken off. It is recomputed and passed
     * to a new CameraManager on every resume.
     */
    private Rect mCanPreArea;

    /**
     * Pairs a flash menu button id with the camera flash-mode string, so the same lookup both
     * drives the camera and stores the id in preferences.
     */
    private class FlashModeParams {
        public int id;
        public String mode;
    };

    /**
     * Maps a menu button id to its flash mode. Any id outside the four flash buttons falls back to
     * the "close" id with FLASH_MODE_OFF, so a stale stored id still yields a valid mode.
     */
    private FlashModeParams getFlashModeParams(int id) {
        FlashModeParams p = new FlashModeParams();

        switch (id) {
            case R.id.set_flash_mode_open:
                p.id = R.id.set_flash_mode_open;
                p.mode = Parameters.FLASH_MODE_ON;
                break;

            case R.id.set_flash_mode_close:
                p.id = R.id.set_flash_mode_close;
                p.mode = Parameters.FLASH_MODE_OFF;
                break;

            case R.id.set_flash_mode_auto:
                p.id = R.id.set_flash_mode_auto;
                p.mode = Parameters.FLASH_MODE_AUTO;
                break;

            case R.id.set_flash_mode_torch:
                p.id = R.id.set_flash_mode_torch;
                p.mode = Parameters.FLASH_MODE_TORCH;
                break;

            default:
                p.id = R.id.set_flash_mode_close;
                p.mode = Parameters.FLASH_MODE_OFF;
                break;
        }

        return p;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long l = L.start();

        // Window features must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.capture);

        L.d(TAG, "onCreate");

        // Process-wide handler for every thread: it releases the camera driver before exiting, so
        // a crash does not leave the camera held. Each onCreate installs it again and replaces the
        // previous default.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (mCameraManager != null) {
                    mCameraManager.closeDriver();
                }

                L.e("PreviewActivity", ex.getMessage());
                System.exit(0);
            }
        });

        // The auto-shot ("多拍") flag comes from the "selnoren_photograph" preference, which defaults
        // to on.
        isAutoShotOpened = getSharePreference("selnoren_photograph", true);

        mFlashController = (AnimationButtonMenu) this.findViewById(R.id.flash_controller);
        AnimationButtonMenu.AnimationButtonMenuListener flashListener = new AnimationButtonMenu.AnimationButtonMenuListener() {

            @Override
            public void onButtonClicked(AnimationButton btn, int index) {
                int id = btn.getId();
                // The stored value is the button id, not the mode string. onCreate reads it back
                // to preselect the same menu entry, and getFlashModeParams turns it back into a
                // mode.
                SharedPreferences shared = getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();

                FlashModeParams p = getFlashModeParams(id);

                // Uses the CameraManager built in onResume. The menu is only reachable while the
                // activity is visible.
                mCameraManager.setFlashMod(p.mode);

                editor.putInt("flash_mode", p.id);
                // commit writes synchronously, so the choice is saved before the next screen reads
                // it.
                editor.commit();
            }
        };

        List<AnimationButton> btnList = createFlashButtonList();
        SharedPreferences settings = getSharedPreferences("selnoren_setting", MODE_PRIVATE);
        // With no stored choice, the menu starts on "close", which matches getFlashModeParams'
        // fallback.
        int curID = settings.getInt("flash_mode", R.id.set_flash_mode_close);
        mFlashController.initMenu(R.drawable.flash_left, R.drawable.flash_back, R.drawable.flash_right, btnList,
                flashListener, curID);

        mCapSelect = (RotateImageView) this.findViewById(R.id.cap_select);
        mCapSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the incoming intent so its extras carry over to the picture-selection
                // screen. This activity then finishes, so it does not stay on the back stack.
                Intent i = new Intent(getIntent());
                i.setClass(PreviewActivity.this, SelectPictureActivity.class);
                // select_from_preview = 0 表示从preview进入select
                i.putExtra("select_from_preview", 0);
                PreviewActivity.this.startActivity(i);
                finish();
            }
        });
        // When the launch intent carries intent_flag_action 7, choosing an existing picture is
        // hidden.
        if (getIntent().getIntExtra("intent_flag_action", 0) == 7) {
            mCapSelect.setVisibility(View.INVISIBLE);
        }
        mCapHome = (RotateImageView) this.findViewById(R.id.cap_home);
        mCapHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToPrevious();
            }
        });

        mImgBtnCap = (RotateImageView) this.findViewById(R.id.cap_but);
        mImgBtnCap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean rtn = true;
                // Returning false on ACTION_DOWN makes the view drop the rest of the gesture, so
                // the shutter does nothing until initCamera has created the handler.
                if (event == null || v == null || mHandler == null) {
                    L.d("capButAction", "event or v or mHandler is null");
                    return false;
                }

                int iAction = event.getAction();

                L.d("capButAction", iAction);

                // Pressing starts focus, and releasing decides whether to shoot. Returning true on
                // every handled action keeps the MOVE and UP events coming to this listener.
                switch (iAction) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下按钮，无论什么情况都是要对焦的，所以自动拍照需要取消
                        isAutoShotOpened = false;
                        mHandler.sendEmptyMessage(R.id.auto_focus);
                        mPreviewSurface.setIsShotting(true);
                        mPreviewSurface.invalidate();

                        // preview之后按下拍照
                        App.get().setCapPreview(false);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // preview之后抬起拍照
                        App.get().setCapPreview(false);

                        // The rectangle spans 0,0 to the button's own width and height, and
                        // getX/getY are relative to the view. For example, with a 120x120 button,
                        // lifting at (130, 40) falls outside, and the shot is cancelled instead of
                        // taken.
                        Rect rect = new Rect();
                        rect.right = mImgBtnCap.getWidth();
                        rect.bottom = mImgBtnCap.getHeight();
                        boolean bContains = rect.contains((int) event.getX(), (int) event.getY());

                        L.d("capButAction", bContains);
                        if (bContains) {
                            // Disabled until regainPreviewState re-enables it, so repeated presses
                            // cannot queue extra captures.
                            mImgBtnCap.setEnabled(false);
                            Message msg = new Message();
                            msg.what = R.id.take_picture;
                            // arg1 is 1 for a button shot. The automatic path in
                            // handlePreviewResult leaves it at 0.
                            msg.arg1 = 1;
                            mHandler.sendMessage(msg);
                        } else {
                            regainPreviewState();
                            mCameraManager.cancelFocus();
                        }
                        // Restores the auto-shot switch that ACTION_DOWN cleared, using the stored
                        // preference with on as the default.
                        isAutoShotOpened = getSharePreference("selnoren_photograph", true);
                        mPreviewSurface.invalidate();
                        break;
                    // Other actions, such as a cancelled gesture, end the press without shooting
                    // and reset the button, surface and recorded states.
                    default:
                        isAutoShotOpened = getSharePreference("selnoren_photograph", true);
                        mPreviewSurface.invalidate();
                        regainPreviewState();
                        break;
                }

                return rtn;
            }
        });

        mPreviewSurface = (PreviewSurface) findViewById(R.id.preview_surface);

        mOrientationListener = new MyOrientationEventListener(this);
        mOrientationListener.enable();

        L.diff(l, L.end());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity collapses the flash menu.
        mFlashController.restore();
        return super.onTouchEvent(event);
    }

    /**
     * Builds the four flash entries in menu order close, auto, open, torch. Their ids are exactly
     * the cases getFlashModeParams handles.
     */
    private List<AnimationButton> createFlashButtonList() {
        List<AnimationButton> list = new ArrayList<AnimationButton>();

        AnimationButton btn;

        btn = new AnimationButton(this, null);
        btn.setId(R.id.set_flash_mode_close);
        btn.setText(R.string.set_flash_mode_close);
        btn.setTextColor(Color.BLACK);
        btn.setTextSize(15);
        list.add(btn);

        btn = new AnimationButton(this, null);
        btn.setId(R.id.set_flash_mode_auto);
        btn.setText(R.string.set_flash_mode_auto);
        btn.setTextColor(Color.BLACK);
        btn.setTextSize(15);
        list.add(btn);

        btn = new AnimationButton(this, null);
        btn.setId(R.id.set_flash_mode_open);
        btn.setText(R.string.set_flash_mode_open);
        btn.setTextColor(Color.BLACK);
        btn.setTextSize(15);
        list.add(btn);

        btn = new AnimationButton(this, null);
        btn.setId(R.id.set_flash_mode_torch);
        btn.setText(R.string.set_flash_mode_torch);
        btn.setTextColor(Color.BLACK);
        btn.setTextSize(15);
        list.add(btn);

        return list;
    }

    /**
     * 获得默认preview surface的区域（屏幕减去拍照按钮区域的宽度）
     */
    private Rect getPreViewArea() {
        Rect rect = new Rect();

        // App.sHeight is used as the width and App.sWidth as the height. The shutter column's
        // measured width is then taken off that width.
        int iScreenWidth = App.sHeight;
        int iScreenHeight = App.sWidth;

        RelativeLayout areaCapBut = (RelativeLayout) findViewById(R.id.area_cap_but);
        // UNSPECIFIED specs let the shutter area report its natural size even though layout may
        // not have run yet.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        areaCapBut.measure(widthSpec, heightSpec);

        rect.left = 0;
        rect.top = 0;
        rect.right = iScreenWidth - areaCapBut.getMeasuredWidth();
        rect.bottom = iScreenHeight;

        return rect;
    }

    @Override
    protected void onResume() {
        super.onResume();

        long l = L.start();

        mCanPreArea = getPreViewArea();

        try {
            // Built on every resume because onPause closes the driver. If construction fails, a
            // toast is shown and the screen is left without opening the camera.
            mCameraManager = new CameraManager(this, mCanPreArea);
        } catch (IOException e) {
            shortToast(R.string.camera_err);
            backToPrevious();
            return;
        }

        // The camera parameters read here and below come from the App-wide object and are read
        // only after the CameraManager has been constructed.
        mPreviewSurface.initALinePoints(App.get().getCameraParameters().getPreFrame());

        // 重新设置frame的布局
        FrameLayout preAreaReal = (FrameLayout) findViewById(R.id.frame);
        Rect preRect = App.get().getCameraParameters().getPreArea();
        // Resizes the preview frame to the computed preview area, pinned to the right edge and
        // centred vertically, leaving the shutter column on the left.
        RelativeLayout.LayoutParams preLayoutParams = new RelativeLayout.LayoutParams(preRect.width(), preRect.height());
        preLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        preLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        preAreaReal.setLayoutParams(preLayoutParams);

        L.diff(l, L.end());

        l = L.start();

        // Devices without flash-mode support do not get the flash menu.
        if (!mCameraManager.isFlashModesSupported()) {
            mFlashController.setVisibility(View.GONE);
        }

        // Cleared so that initCamera creates a handler bound to the new CameraManager rather than
        // keeping an old one.
        mHandler = null;

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (bHasSurface) {
            // The activity was paused but not stopped, so the
            // surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Push buffers are needed for camera preview on older platform releases. Later
            // releases set the type automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        mOrientationListener.enable();

        L.diff(l, L.end());
    }

    @Override
    protected void onPause() {
        L.d(TAG, "onPause");

        // The order matters: the engine is released and the handler stopped before the driver is
        // closed, so no queued message reaches a closed camera.
        PreviewEngine.getInstance().releaseEngine();

        if (mHandler != null) {
            mHandler.quitSynchronously();
            mHandler = null;
        }

        if (mCameraManager != null) {
            mCameraManager.closeDriver();
        }

        regainPreviewState();

        // The callback was added in onResume only when no surface existed. If one exists, the
        // callback stays so surfaceDestroyed can still clear the flag.
        if (!bHasSurface) {
            L.d(TAG, "surfaceHolder removeCallback");

            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();

            surfaceHolder.removeCallback(this);
        }

        super.onPause();

        mFlashController.restore();

        mOrientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy");

        // Closes the driver again in case onPause did not run after a fresh CameraManager was
        // built.
        if (mCameraManager != null) {
            mCameraManager.closeDriver();
        }

        if (mOrientationListener != null) {
            mOrientationListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        backToPrevious();
    }

    /**
     * Returns null while the camera is not open.
     */
    public PreviewActivityHandler getHandler() {
        return mHandler;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        L.d(TAG, "initCamera");

        try {
            // Needs the CameraManager from onResume and a live surface. A handler is created only
            // when none exists, so a repeated call keeps the current one.
            mCameraManager.openDriver(surfaceHolder);

            if (mHandler == null) {
                mHandler = new PreviewActivityHandler(this, mCameraManager);
            }
        } catch (IOException ioe) {
            L.w(TAG, "initCamara:" + ioe.getLocalizedMessage());
            shortToast(R.string.camera_err);
            backToPrevious();
        } catch (RuntimeException e) {
            L.w(TAG, "Unexpected error initializing camera :" + e.getLocalizedMessage());
            shortToast(R.string.camera_err);
            backToPrevious();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.d(TAG, "surfaceCreated");
        // A null holder is only logged. The flag and camera setup still go ahead.
        if (holder == null) {
            L.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }

        // The flag guard lets the camera be opened once per surface, even though onResume may
        // already have done it.
        if (!bHasSurface) {
            bHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        L.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d(TAG, "surfaceDestroyed");
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
        // dead surface.
        bHasSurface = false;
    }

    /**
     * Receives one preview detection result. It either schedules an automatic shot or sends
     * preview_pic_notok. Results arriving while the handler is null are dropped.
     */
    public void handlePreviewResult(PreviewResult previewResult) {
        if (previewResult == null || mHandler == null) {
            return;
        }

        // No detected corner points counts as a failed frame.
        PointF[] points = previewResult.getPrePoints();
        if (points == null) {
            mPreviewSurface.invalidate();
            mHandler.sendEmptyMessage(R.id.preview_pic_notok);
        } else {
            // 调整坐标得到其在真正SurfaceView里的对应坐标
            PointF[] realPoints = PreviewDecodeStatus.getInstance().getRealCoordsInView(points);

            // 与当前的preFrame做比较
            Rect rect = App.get().getCameraParameters().getPreFrame();
            // The points are first converted to view coordinates, then checked against the current
            // preview frame rectangle. Each outcome is recorded, and canShoot is consulted only
            // for an OK outcome.
            PreviewDecodeStatus.PosState posState = PreviewDecodeStatus.getInstance().verifyPoints(realPoints, rect);

            switch (posState) {
                case OK:
                    PreviewDecodeStatus.getInstance().recordLastedState(PreviewDecodeStatus.STATE_CODE_OK);
                    if (isAutoShotOpened) {
                        // Besides the OK result, an automatic shot needs the auto-shot switch to
                        // be on and PreviewDecodeStatus to allow it. Otherwise the frame is
                        // reported as not OK.
                        if (PreviewDecodeStatus.getInstance().canShoot()) {
                            // if可以拍照
                            mPreviewSurface.setIsShotting(true);
                            mPreviewSurface.invalidate();
                            // The button is disabled before the delayed shot, so a manual press
                            // cannot add a second capture during the 500 ms wait.
                            mImgBtnCap.setEnabled(false);
                            Message msg = new Message();
                            msg.what = R.id.take_picture;
                            mHandler.sendMessageDelayed(msg, DELAYED_TIME_AUTO_CAPTURE);
                        } else {
                            mPreviewSurface.invalidate();
                            mHandler.sendEmptyMessage(R.id.preview_pic_notok);
                        }
                    } else {
                        // 只要"多拍"的按钮或者效果是关闭的，就都不能自动拍照
                        mPreviewSurface.invalidate();
                        mHandler.sendEmptyMessage(R.id.preview_pic_notok);
                        break;
                    }
                    break;
                case NOTOK:
                    PreviewDecodeStatus.getInstance().recordLastedState(PreviewDecodeStatus.STATE_CODE_NOTOK);
                    // if呈现不好的状态
                    mPreviewSurface.invalidate();
                    mHandler.sendEmptyMessage(R.id.preview_pic_notok);
                    break;
                // Any other position state is ignored, and no message is sent for that frame.
                default:
                    break;
            }
        }
    }

    /**
     * Plays the door-closing animation. When it ends, the code waits 80 ms and then opens
     * CardDealActivity with a copy of this intent without its "card_path" extra, and this screen
     * finishes.
     */
    public void startDealCard() {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A new Handler is created on the thread running the animation callback, which is
                // the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getIntent());
                        intent.setClass(PreviewActivity.this, CardDealActivity.class);
                        intent.removeExtra("card_path");
                        L.d(TAG, "startDealCard");
                        startActivity(intent);
                        finish();
                    }
                }, 80);
            }
        };
        closeTheDoor(listener);
    }

    private void backToPrevious() {
        // Only a launch with intent_flag_action 8 returns to ContactDetailActivity, with
        // detail_host_page 0. Every other launch simply finishes.
        if (getIntent().getIntExtra("intent_flag_action", 0) == 8) {
            Intent intent = new Intent(getIntent());
            intent.setClass(this, ContactDetailActivity.class);
            intent.putExtra("detail_host_page", 0);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Undoes a shot attempt: re-enables the shutter, resets the preview overlay and clears the
     * states recorded in PreviewDecodeStatus, so canShoot starts from an empty history.
     */
    public void regainPreviewState() {
        mImgBtnCap.setEnabled(true);
        mPreviewSurface.restore();

        PreviewDecodeStatus.getInstance().cleanLastedStates();
    }

    public void refreshPreviewSurface() {
        mPreviewSurface.invalidate();
    }

    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Ignores readings taken while the device lies flat, when no orientation is known.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }

            // Only the on-screen icons turn with the device. The display rotation is computed but
            // only logged.
            int degree = roundOrientation(orientation);

            int displayRotation = getDisplayRotation(PreviewActivity.this);

            L.d(TAG, " orientation " + degree + " * " + displayRotation);

            mCapHome.setDegree(degree);
            mCapSelect.setDegree(degree);
            mImgBtnCap.setDegree(degree);
        }

        private int roundOrientation(int orientation) {
            // Snaps to the nearest multiple of 90. For example, 350 gives (395 / 90) * 90 = 360,
            // and % 360 = 0. 130 gives 175 / 90 = 1, so 90.
            return ((orientation + 45) / 90 * 90) % 360;
        }

        private int getDisplayRotation(Activity activity) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Converts the Surface rotation constant to degrees. An unrecognised value falls back
            // to 0.
            switch (rotation) {
                case Surface.ROTATION_0:
                    return 0;
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return 270;
            }
            return 0;
        }
    }

    // 获得焦点时播放打开相机界面的动画（利用水平的translateAnimation）
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, including a return from a dialog, so the opening animation can
        // play more than once.
        if (hasFocus) {
            openTheDoor();
        }
    }

    private void openTheDoor() {
        Animation leftDoorAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.open_left_door_translate);
        Animation rightDoorAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.open_right_door_translate);
        // The door cover is shown first so the two halves slide open over the preview.
        final View capDoor = findViewById(R.id.cap_door);
        capDoor.setVisibility(View.VISIBLE);
        final View leftLayout = findViewById(R.id.left_door_Layout);
        final View rightLayout = findViewById(R.id.right_door_Layout);
        leftLayout.setAnimation(leftDoorAnimation);
        rightLayout.setAnimation(rightDoorAnimation);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                capDoor.setVisibility(View.INVISIBLE);
            }
        };
        // The listener is attached to the left animation only. When that ends, the whole door
        // cover is hidden.
        leftDoorAnimation.setAnimationListener(listener);
    }

    /**
     * Mirrors openTheDoor with the closing animations. The caller's listener goes on the left door
     * only, so its onAnimationEnd marks the end of the close.
     */
    private void closeTheDoor(Animation.AnimationListener closeAnimationListener) {
        Animation leftDoorAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.close_left_door_translate);
        Animation rightDoorAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.close_right_door_translate);
        final View capDoor = findViewById(R.id.cap_door);
        capDoor.setVisibility(View.VISIBLE);
        final View leftLayout = findViewById(R.id.left_door_Layout);
        final View rightLayout = findViewById(R.id.right_door_Layout);
        leftLayout.setAnimation(leftDoorAnimation);
        rightLayout.setAnimation(rightDoorAnimation);
        leftDoorAnimation.setAnimationListener(closeAnimationListener);
    }
}
