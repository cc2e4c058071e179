package kx.com.app.equalizer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import io.bandelapps.bassboost.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kx.com.app.equalizer.visualizer.BarGraphRenderer;
import kx.com.app.equalizer.visualizer.CircleBarRenderer;
import kx.com.app.equalizer.visualizer.CircleRenderer;
import kx.com.app.equalizer.visualizer.LineRenderer;
import kx.com.app.equalizer.visualizer.VisualizerView;

import net.coocent.android.xmlparser.GiftActivity;
import net.coocent.android.xmlparser.PromotionSDK;
import net.coocent.android.xmlparser.SystemUtil;
import net.coocent.tool.visualizer.VisualizerActivity;

@SuppressLint("NewApi")
public class AudioActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Remote equalizer service. It is null until osc connects and becomes null again after a
     * disconnect, so the volume paths check it before use.
     */
    private IEqualizerService mService = null;
    /**
     * Binding handle from EqualizerUtils.bindToService. Null means the bind failed and onCreate
     * finishes; onDestroy unbinds only when it is set.
     */
    private EqualizerUtils.ServiceToken mToken;
    /**
     * Set true once the first service sync has run and false in onDestroy; knob vibration stays
     * off until then.
     */
    private boolean isInit = false;

    SharedPreferences settings;
    // init var
    private boolean mIsVibration = false;
    private boolean mIsStartEqualizerFromNotification = false;
    /**
     * Static, so the value outlives this instance. Each renderer reads it when it is built, so a
     * change only shows after changeVisualizer rebuilds the renderer.
     */
    public static boolean mIsEnableColorfulVisualizer = false;
    /**
     * Read only in onCreate. It picks the back-button layout in initView, the back-key behaviour,
     * and whether PromotionSDK is initialised and torn down, so the choice stays fixed for this
     * activity's lifetime.
     */
    private boolean mIsStartEqualizerFirst = false;
    public static boolean mIsAutostart = false;
    private RotatView volumeRotatView;
    /**
     * Delay in milliseconds before HIDE_CONTROLLER hides the overlay buttons, so they stay up
     * three seconds after the last restart of the timer.
     */
    private static final int TIME = 3000;

    /**
     * Message code that hideControllerHandler reacts to; cancelDelayHide removes pending messages
     * by this code.
     */
    private static final int HIDE_CONTROLLER = 1;

    private View v;
    private ListView left_drawerList;
    ImageView play;
    private View eq_btn, menu_btn, back_btn;
    private View fullscreen, unFullscreen, moreVisualBtn;
    private View ok, cancel;
    private Dialog dlg;
    private DrawerLayout drawerMenuLayout;
    private TextView volume_tv;
    /**
     * These mirror the visibility of the fullscreen and unFullscreen buttons. The tap and touch
     * listeners read them, not the views, to decide whether a tap cycles the renderer or only
     * reveals the buttons.
     */
    private boolean isFullBtnVisible = false;
    private boolean isUnFullBtnVisible = false;
    /**
     * Set in onActivityResult for request 101 and consumed once in onResume, which relinks the
     * visualizer that moreVisualBtn released.
     */
    boolean isReturnFromVisualizerActivity = false;

    private VisualizerView visualizerView;
    private PopupWindow visualizerPopupWindow;

    private AudioManager mAudioManager;
    /**
     * Last volume sent to or read from the service. The knob listener compares the new truncated
     * value with it, which skips redundant service calls and vibration.
     */
    float oldVolume;
    ArcProgressView volumeView;
    ArcProgressView volumeView_bg;

    /**
     * The FIRST code is used for the launch-time request and the settings retry, where a denial is
     * silent. The other code is used by taps on visualizer controls, where a denial shows an
     * explanation dialog.
     */
    private static int REQUEST_PERMISSION_RECORD_AUDIO = 44;
    private static int REQUEST_PERMISSION_RECORD_AUDIO_FIRST = 45;
    /**
     * Set when returning from app settings (request 108), so that onResume rechecks RECORD_AUDIO
     * and relinks the visualizer once it is granted.
     */
    private boolean isRequestPermission = false;

    // Volume
    Vibrator vb;

    boolean isExiting = false;
    View onClickView = null;

    /**
     * Called on the main thread after bindToService succeeds, so the views built in initView
     * already exist here.
     */
    private ServiceConnection osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            mService = IEqualizerService.Stub.asInterface(obj);
            if (mService != null) {
                EQService.is_First_start_Service = false;

                float volume;
                try {
                    volume = mService.getCurrentVolume();
                    // Maps volume linearly onto the knob with degree = volume / MAXVOLUME * Arc +
                    // minArc. Zero sits at minArc and MAXVOLUME at minArc + Arc; a volume of half
                    // MAXVOLUME lands at minArc plus half of Arc. Only a positive volume enables
                    // the knob.
                    if (volume > 0) {
                        volumeRotatView.setDegree(volume / EQService.MAXVOLUME
                                * volumeRotatView.Arc + volumeRotatView.minArc);
                        volumeRotatView.invalidate();
                        volumeView.setDegree(volume / EQService.MAXVOLUME
                                * volumeRotatView.Arc + volumeRotatView.minArc);
                        volumeRotatView.setEnabled(true);
                    } else {
                        // At zero the knob and arc are pinned to the start of the sweep.
                        volumeRotatView.setDegree(volumeRotatView.minArc);
                        volumeRotatView.invalidate();
                        volumeView.setDegree(volumeRotatView.minArc);
                    }
                    // The int cast drops any fraction, so the text shows whole volume steps.
                    volume_tv.setText((int) volume + "");
                    oldVolume = volume;

                    // Links the layout visualizer and applies the current renderer style now that
                    // the service is up.
                    visualizerView.link(0);
                    changeVisualizer(null);

                    // play is GONE only while music is active (see mIntentReceiver and onResume).
                    // In that case the overlay buttons are faded in and the hide timer is started.
                    if (play.getVisibility() == View.GONE) {
                        fullscreen.setVisibility(View.VISIBLE);
                        isFullBtnVisible = true;
                        Animation animation = AnimationUtils.loadAnimation(
                                AudioActivity.this, R.anim.full_btn_show);
                        fullscreen.startAnimation(animation);
                        moreVisualBtn.setVisibility(View.VISIBLE);
                        moreVisualBtn.startAnimation(animation);
                    }

                    // Removing any pending hide message first keeps a single countdown, so the
                    // buttons hide TIME ms after this point rather than after an older one.
                    cancelDelayHide();
                    hideControllerDelay();

                    // Asks the service to refresh its notification. Any exception in this try
                    // block is only logged, and isInit is still set afterwards.
                    mService.updatenotification(true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                isInit = true;

            } else
                Toast.makeText(AudioActivity.this,
                        "Connect to the service Erro, please try to restart the app.",
                        Toast.LENGTH_LONG).show();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Handles the service broadcasts registered in onCreate. UPDATE_UI_ACTION is in the filter but
     * matches neither branch, so it changes nothing here.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EQService.EXIT_ACTION)) {
                Toast.makeText(AudioActivity.this,
                        getString(R.string.toast_eq_stop), Toast.LENGTH_SHORT)
                        .show();
                // The service announced it is stopping, so this screen closes after a short toast.
                finish();
            } else if (intent.getAction().equals(EQService.SOUND_STATE_CHANGE_ACTION)) {

                // Same show-controls logic as onResume. While music plays, the play shortcut is
                // hidden and the overlay buttons show for TIME ms; otherwise the play button
                // returns so the user can open a music player.
                if (play != null) {

                    if (mAudioManager.isMusicActive()) {
                        play.setVisibility(View.GONE);

                        fullscreen.setVisibility(View.VISIBLE);
                        isFullBtnVisible = true;
                        Animation animation = AnimationUtils.loadAnimation(
                                AudioActivity.this, R.anim.full_btn_show);
                        fullscreen.startAnimation(animation);
                        moreVisualBtn.setVisibility(View.VISIBLE);
                        moreVisualBtn.startAnimation(animation);
                        cancelDelayHide();
                        hideControllerDelay();
                    } else {
                        play.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is started, not only bound, so it keeps running after onDestroy unbinds; the
        // static flag skips the start when it is already active.
        if (!EQService.IS_EQSERVICE_ACTIVE) {
            startService(new Intent(this, EQService.class));
        }

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(this);

        mIsVibration = settings.getBoolean("enable_vibration", true);
        mIsStartEqualizerFirst = settings.getBoolean("start_equalizer_first", false);
        mIsStartEqualizerFromNotification = settings.getBoolean("start_equalizer_from_notification", false);
        mIsAutostart = settings.getBoolean("auto_start_on_boot", false);
        mIsEnableColorfulVisualizer = settings.getBoolean("enable_colorful_visualizer", false);

        // From Lollipop on, content is laid out under transparent status and navigation bars; the
        // fullscreen button later turns them black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        SystemUtil.initSystemBar(this);

        setContentView(R.layout.audio_full_layout);


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(EQService.EXIT_ACTION);
        commandFilter.addAction(EQService.UPDATE_UI_ACTION);
        commandFilter.addAction(EQService.SOUND_STATE_CHANGE_ACTION);
        // Registered before binding so exit and sound-state broadcasts are caught from the start;
        // onDestroy unregisters it.
        registerReceiver(mIntentReceiver, commandFilter);

        // initView must run before bindToService so that osc and mIntentReceiver find every view
        // they touch.
        initView();
        // A null token means the bind failed, and the activity finishes without a service.
        mToken = EqualizerUtils.bindToService(this, osc);
        if (mToken == null)
            finish();

        // Only API 23 and later need a runtime RECORD_AUDIO grant. This launch-time request uses
        // the FIRST code, so a denial shows no dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSION_RECORD_AUDIO_FIRST);
            }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request can come back with no results, and then nothing is done.
        if (grantResults == null || grantResults.length <= 0)
            return;

        // For the launch-time or settings-retry code a denial is ignored; only a grant relinks the
        // visualizer. Any exception during the relink is swallowed.
        if (REQUEST_PERMISSION_RECORD_AUDIO_FIRST == requestCode) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (visualizerView != null) {
                        visualizerView.release();
                        visualizerView = null;
                    }

                    visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                    visualizerView.link(0);
                    changeVisualizer(null);

                    visualizerView.setOnClickListener(mVisualizerListener);
                    visualizerView.setOnTouchListener(mVisualizerTouchListener);
                } catch (Exception e) {
                }
            }

        } else if (REQUEST_PERMISSION_RECORD_AUDIO == requestCode) {
            // Same relink on grant as the FIRST branch: release, find, link, reapply the renderer,
            // reattach both listeners.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (visualizerView != null) {
                        visualizerView.release();
                        visualizerView = null;
                    }

                    visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                    visualizerView.link(0);
                    changeVisualizer(null);

                    visualizerView.setOnClickListener(mVisualizerListener);
                    visualizerView.setOnTouchListener(mVisualizerTouchListener);
                } catch (Exception e) {
                }
            } else {

                // Denied after a tap on a visualizer control: an explanation dialog offers a way
                // to grant it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.requestPermission);
                builder.setIcon(R.mipmap.icon);
                builder.setMessage(R.string.permission_sum);
                builder.setPositiveButton(R.string.dlg_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // shouldShowRequestPermissionRationale is false when the platform
                                // will not show the prompt again. In that case the app details
                                // screen opens with request 108, so onActivityResult arms the
                                // recheck in onResume. Otherwise the prompt is asked again under
                                // the FIRST code, so a second denial stays silent.
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(AudioActivity.this,
                                        Manifest.permission.RECORD_AUDIO)) {
                                    startActivityForResult(getAppDetailSettingsIntent(AudioActivity.this),
                                            108);
                                } else {
                                    ActivityCompat.requestPermissions(AudioActivity.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            REQUEST_PERMISSION_RECORD_AUDIO_FIRST);
                                }
                            }
                        });
                // Cancel only closes the dialog and leaves the permission state as it is.
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Builds the intent for this app's system details page, where RECORD_AUDIO can be granted by
     * hand. SDK levels at or above Gingerbread take the first branch and all older ones the
     * second, so the returned intent always carries an action and target.
     */
    private Intent getAppDetailSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Analytics session start, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        // Any exception or NoClassDefFoundError inside this block is ignored, so a failed relink
        // leaves the screen running without a working visualizer.
        try {
            // Music may have started or stopped while paused, so the play and overlay buttons are
            // re-synced the same way as in mIntentReceiver.
            if (play != null) {

                if (mAudioManager.isMusicActive()) {
                    play.setVisibility(View.GONE);
                    fullscreen.setVisibility(View.VISIBLE);
                    moreVisualBtn.setVisibility(View.VISIBLE);
                    isFullBtnVisible = true;
                    Animation animation = AnimationUtils.loadAnimation(AudioActivity.this, R.anim.full_btn_show);
                    fullscreen.startAnimation(animation);
                    moreVisualBtn.startAnimation(animation);
                    cancelDelayHide();
                    hideControllerDelay();
                } else {
                    play.setVisibility(View.VISIBLE);
                }
            }

            // moreVisualBtn released the visualizer before starting VisualizerActivity, so it must
            // be found and linked again, once, on return.
            if (isReturnFromVisualizerActivity) {
                isReturnFromVisualizerActivity = false;
                if (visualizerView != null) {
                    visualizerView.release();
                    visualizerView = null;
                }

                visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                visualizerView.link(0);
                changeVisualizer(null);
                visualizerView.setOnClickListener(mVisualizerListener);
                visualizerView.setOnTouchListener(mVisualizerTouchListener);
            }

            // Set by onActivityResult after the settings screen. If RECORD_AUDIO is now granted,
            // the visualizer is relinked. The flag is only cleared in onDestroy, so each later
            // resume repeats the relink while it stays set.
            if (isRequestPermission) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED) {

                    if (visualizerView != null) {
                        visualizerView.release();
                        visualizerView = null;
                    }

                    visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                    visualizerView.link(0);
                    changeVisualizer(null);
                    visualizerView.setOnClickListener(mVisualizerListener);
                    visualizerView.setOnTouchListener(mVisualizerTouchListener);
                }
            }

        } catch (Exception | NoClassDefFoundError e) {
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {

        // Teardown order matters. The popup is dismissed before the visualizer is released because
        // its dismiss listener relinks the layout visualizer, which the next block then releases.
        isInit = false;
        isRequestPermission = false;
        isReturnFromVisualizerActivity = false;
        settings.unregisterOnSharedPreferenceChangeListener(this);
        if (visualizerPopupWindow != null && visualizerPopupWindow.isShowing())
            visualizerPopupWindow.dismiss();

        if (visualizerView != null) {
            visualizerView.release();
            visualizerView = null;
        }

        // Unbinding ends only the binding; the service was started in onCreate and keeps running.
        if (mToken != null)
            EqualizerUtils.unbindFromService(mToken);

        if (mIntentReceiver != null)
            unregisterReceiver(mIntentReceiver);


        // PromotionSDK is torn down only when initView initialised it, and both depend on the same
        // unchanged mIsStartEqualizerFirst.
        if(!mIsStartEqualizerFirst){
            PromotionSDK.onDes();
        }

        super.onDestroy();
    }

    /**
     * One click handler for every view that registered this activity, told apart by identity. ok
     * and cancel belong to the dialog from createPayDlg, so dlg is set whenever they can be
     * clicked.
     */
    public void onClick(View view) {

        if (view == cancel) {
            dlg.cancel();
        } else if (view == ok) {
            dlg.cancel();
            String url = "market://details?id=music.bassbooster.equalizer.pay";
            try {
                Uri uri = Uri.parse(url);
                // getLaunchIntentForPackage returns null when the store app is absent. The
                // resulting NullPointerException, like any failure to start it, falls through to a
                // plain ACTION_VIEW on the same URL.
                Intent it = this.getPackageManager()
                        .getLaunchIntentForPackage("com.android.vending")
                        .setAction(Intent.ACTION_VIEW);
                it.setData(uri);
                startActivity(it);

            } catch (Exception e) {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }

        } else if (view == menu_btn) {
            // The menu button toggles the left drawer.
            if(drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerMenuLayout.closeDrawers();
            }else{
                drawerMenuLayout.openDrawer(Gravity.LEFT);
            }
        } else if (view == back_btn) {
            // back_btn is only visible in start-equalizer-first mode, where this screen gives way
            // to EqualizerActivity. eq_btn opens that activity on top without finishing this one.
            startActivity(new Intent(this, EqualizerActivity.class));
            finish();
        } else if (view == eq_btn) {
            startActivity(new Intent(this, EqualizerActivity.class));

        } else if (view == fullscreen) {
            // On API 23 and later without RECORD_AUDIO, the permission is requested and the click
            // ends. A grant relinks the visualizer in onRequestPermissionsResult, and a second tap
            // goes full screen.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION_RECORD_AUDIO);
                    return;
                }

            // The bars become opaque black behind the full-screen popup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SystemUtil.RedoSystemBar(this);
                Window window = AudioActivity.this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
                window.setNavigationBarColor(Color.BLACK);
            }
            // A new popup is built on every tap, moving the visualizer link into it, then shown
            // centred in the window that holds eq_btn.
            initVisualizerPopWindow();
            visualizerPopupWindow.showAtLocation(eq_btn, Gravity.CENTER, 0, 0);

        } else if (view == moreVisualBtn) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION_RECORD_AUDIO);
                    return;
                }

            // VisualizerActivity gets audio session 0 and runs its own visualizer, so this one is
            // released first. Request 101 makes onResume relink it on return.
            if (visualizerView != null) {
                visualizerView.release();
                visualizerView = null;
            }

            Intent intent = new Intent(this, VisualizerActivity.class);
            intent.putExtra("AUDIOSESSION_ID", 0);
            startActivityForResult(intent, 101);
        }else if(view == unFullscreen){
            // Dismissing runs the popup's dismiss listener, which moves the visualizer back to the
            // layout.
            if(visualizerPopupWindow.isShowing()){
                visualizerPopupWindow.dismiss();
                isUnFullBtnVisible = false;
            }
        } else if(view == play) {
            try {
                // Opens whatever handles the music-player action. If nothing does, the exception
                // is caught and a toast is shown.
                startActivity(new Intent("android.intent.action.MUSIC_PLAYER"));
            }catch(Exception e){
                Toast.makeText(this, R.string.can_not_open_musicplayer, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onBackPressed() {

        // Start-first mode goes back to EqualizerActivity. Otherwise an open drawer closes first,
        // and only the next back press reaches PromotionSDK.exitWithRate.
        if (mIsStartEqualizerFirst) {
            startActivity(new Intent(this, EqualizerActivity.class));
            finish();
        } else {

            if(drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerMenuLayout.closeDrawers();
            } else {
                PromotionSDK.exitWithRate();
            }
        }
    }

    /**
     * Looks up and wires the views, once, from onCreate before binding. In start-first mode there
     * is a back button with no drawer list or eq button. Otherwise the drawer list, menu and eq
     * buttons are set up and PromotionSDK is initialised.
     */
    public void initView() {

        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        play = (ImageView)findViewById(R.id.play);
        play.setOnClickListener(this);
        fullscreen = findViewById(R.id.full);
        fullscreen.setOnClickListener(this);
        moreVisualBtn = findViewById(R.id.moreVisualBtn);
        moreVisualBtn.setOnClickListener(this);

        // Taps on the container only request RECORD_AUDIO when it is missing and do nothing once
        // it is granted.
        findViewById(R.id.visualizer_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                    if (ActivityCompat.checkSelfPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AudioActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_PERMISSION_RECORD_AUDIO);
                    }
            }
        });

        eq_btn = findViewById(R.id.menu_eq_btn);
        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        left_drawerList = (ListView) findViewById(R.id.left_drawer);
        menu_btn = findViewById(R.id.menu_btn);
        back_btn = findViewById(R.id.back_btn);

        if (mIsStartEqualizerFirst) {
            drawerMenuLayout.setEnabled(false);
            menu_btn.setVisibility(View.GONE);
            back_btn.setVisibility(View.VISIBLE);
            back_btn.setOnClickListener(this);

            eq_btn.setVisibility(View.GONE);
        } else {
            eq_btn.setVisibility(View.VISIBLE);
            eq_btn.setOnClickListener(this);
            SimpleAdapter adapter = new SimpleAdapter(this, getData(),
                    R.layout.slidedrawer_list_item, new String[] { "title",
                    "img" }, new int[] { R.id.title, R.id.img });
            left_drawerList.setAdapter(adapter);
            left_drawerList.setOnItemClickListener(this);

            drawerMenuLayout.setEnabled(true);
            menu_btn.setVisibility(View.VISIBLE);
            back_btn.setVisibility(View.GONE);
            menu_btn.setOnClickListener(this);

            PromotionSDK.init(null, this, "mediagift.xml");
        }

        // In start-first mode any drawer state change closes the drawer again, so a swipe cannot
        // leave it open.
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int arg0) {
                if (mIsStartEqualizerFirst) {
                    drawerMenuLayout.closeDrawers();
                }
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
            }

            @Override
            public void onDrawerOpened(View arg0) {
            }

            @Override
            public void onDrawerClosed(View arg0) {
            }
        });

        // The layout visualizer. It is not linked until the service connects or a permission grant
        // relinks it.
        visualizerView = (VisualizerView) this.findViewById(R.id.visualizer);
        // Volume
        volume_tv = (TextView) findViewById(R.id.volume_tv);
        volumeRotatView = (RotatView) findViewById(R.id.myRotatView);
        // Sets the knob's sweep; Arc and minArc, used in the volume-to-degree formula elsewhere,
        // are RotatView fields.
        volumeRotatView.setArc(32);
        volumeRotatView
                .setOnChangeListener(new RotatView.OnChangeListener() {
                    @Override
                    public void onChange(float data_degree) {
                        try {
                            int now = (int) (volumeRotatView.getDeta_degree() * EQService.MAXVOLUME);
                            // With no service the volume is left alone, but the knob and arc below
                            // still follow the finger.
                            if (oldVolume != now && mService != null) {
                                mService.setVolume(now);
                                if (mIsVibration && isInit) {
                                    vb.vibrate(new long[] {
                                                    0, 15
                                            },
                                            -1);
                                }
                                volume_tv.setText(now + "");
                                oldVolume = now;
                            }

                            volumeView.setDegree(data_degree);
                            volumeRotatView.setDegree(data_degree);
                            volumeRotatView.invalidate();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // The click listener cycles renderers; the touch listener first reveals the overlay
        // buttons and decides whether the click fires.
        visualizerView.setOnClickListener(mVisualizerListener);
        visualizerView.setOnTouchListener(mVisualizerTouchListener);

        volumeView = (ArcProgressView) findViewById(R.id.volume_level);
        volumeView.setImageResource(R.drawable.full_volume_level);
        volumeView_bg = (ArcProgressView) findViewById(R.id.volume_level_bg);
        volumeView_bg.setImageResource(R.drawable.full_volume_level_defalt);
        // The background ring is drawn at a full 360 degrees, and volumeView shows the current
        // level over it.
        volumeView_bg.setDegree(360f);

    }

    /**
     * Moves the live visualizer from the layout into a freshly inflated popup. The old view is
     * released, the popup's view is linked with the current renderer, and unFullscreen is shown
     * for TIME ms. On dismiss the reverse runs, so the layout view is linked again.
     */
    private void initVisualizerPopWindow() {

        visualizerPopupWindow = null;

        View visualizerlayout = getLayoutInflater().inflate(R.layout.visualizer_popwindow, null);

        if (visualizerView != null) {
            visualizerView.release();
            visualizerView = null;
        }

        visualizerView = (VisualizerView) visualizerlayout.findViewById(R.id.visualizer);
        visualizerView.link(0);
        changeVisualizer(null);

        visualizerView.setOnClickListener(mVisualizerListener);
        visualizerView.setOnTouchListener(mVisualizerTouchListener);


        unFullscreen = visualizerlayout.findViewById(R.id.unfull);
        unFullscreen.setOnClickListener(this);
        unFullscreen.setVisibility(View.VISIBLE);
        isUnFullBtnVisible = true;
        Animation animation = AnimationUtils.loadAnimation(AudioActivity.this, R.anim.full_btn_show);
        unFullscreen.startAnimation(animation);
        cancelDelayHide();
        hideControllerDelay();

        // MATCH_PARENT in both directions covers the screen. Being focusable and outside-touchable
        // with a background set lets back presses and outside touches dismiss it, which runs the
        // listener below.
        visualizerPopupWindow = new PopupWindow(visualizerlayout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        visualizerPopupWindow.setOutsideTouchable(true);
        visualizerPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        visualizerPopupWindow.setFocusable(true);
        visualizerPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                if (visualizerView != null) {
                    visualizerView.release();
                    visualizerView = null;
                }

                visualizerView = (VisualizerView) findViewById(R.id.visualizer);
                visualizerView.link(0);
                changeVisualizer(null);

                visualizerView.setOnClickListener(mVisualizerListener);
                visualizerView.setOnTouchListener(mVisualizerTouchListener);

                isUnFullBtnVisible = false;
            }
        });
        visualizerPopupWindow.setAnimationStyle(R.style.popwin_anim_style1);
    }

    /**
     * Only records which result came back; onResume runs after this and does the work. It relinks
     * for 101 (VisualizerActivity) and rechecks the permission for 108 (app settings). The result
     * code is ignored, so a cancelled return is handled the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {

            isReturnFromVisualizerActivity = true;
        }

        if (requestCode == 108) {

            isRequestPermission = true;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only three keys are tracked. A colorful-visualizer change rebuilds the current renderer,
        // since each renderer takes the flag when it is constructed.
        if ("enable_vibration".equals(key)) {
            mIsVibration = settings.getBoolean("enable_vibration", true);
        } else if ("start_equalizer_from_notification".equals(key)) {
            mIsStartEqualizerFromNotification = settings.getBoolean("start_equalizer_from_notification", false);
        } else if ("enable_colorful_visualizer".equals(key)) {
            mIsEnableColorfulVisualizer = settings.getBoolean("enable_colorful_visualizer", false);
            changeVisualizer(null);
        }
    }

    /**
     * Shows a dialog with the get_pay layout. show() comes before setContentView on its window. ok
     * and cancel route to onClick, which cancels the dialog and, for ok, opens the store page.
     * Outside touches do not close it.
     */
    private void createPayDlg() {
        dlg = new Dialog(this);
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);

        Window window = dlg.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));

        View v = LayoutInflater.from(this).inflate(R.layout.get_pay, null);
        window.setContentView(v);

        cancel = v.findViewById(R.id.negativeButton);
        ok = v.findViewById(R.id.positiveButton);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
    }

    // a non-null view advances to the next of the four renderer styles
    public void changeVisualizer(View v) {

        // Without a visualizer nothing changes, not even the index. A null argument reapplies the
        // current style, and every relink uses it. A tap advances the index modulo 4, so 3 becomes
        // 0 and brings back the bar graph.
        if (visualizerView != null) {

            if (v != null)
                EQService.visualizer_index = (EQService.visualizer_index + 1) % 4;

            // Each case clears before adding, so only one style is drawn. The index lives in
            // EQService, so the choice survives relinks and new instances. An index outside 0 to 3
            // matches no case and keeps the old renderers.
            switch (EQService.visualizer_index) {
                case 0:
                    visualizerView.clearRenderers();
                    addBarGraphRenderers();
                    break;
                case 1:
                    visualizerView.clearRenderers();
                    addCircleBarRenderer();
                    break;
                case 2:
                    visualizerView.clearRenderers();
                    addLineRenderer();
                    break;
                case 3:
                    visualizerView.clearRenderers();
                    addCircleRenderer();
                    break;
            }
        }
    }

    /**
     * Bar graph with a 3 px anti-aliased blue stroke, plus the colorful flag as it stands now.
     */
    private void addBarGraphRenderers() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 184, 254));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(3,
                paint, true, mIsEnableColorfulVisualizer);
        visualizerView.addRenderer(barGraphRendererBottom);
    }

    private void addCircleBarRenderer() {

        Paint paint = new Paint();
        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        // LIGHTEN keeps the brighter of source and destination where the 8 px bars overlap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(Color.argb(255, 0, 184, 254));
        CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 32,
                mIsEnableColorfulVisualizer);
        visualizerView.addRenderer(circleBarRenderer);
    }

    private void addCircleRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 184, 254));
        CircleRenderer circleRenderer = new CircleRenderer(paint,
                mIsEnableColorfulVisualizer);
        visualizerView.addRenderer(circleRenderer);
    }

    private void addLineRenderer() {
        // Two paints: a translucent 1 px line (alpha 99 of 255) and an opaque 5 px one passed as
        // the renderer's flash paint.
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(99, 0, 184, 254));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(255, 0, 184, 254));

        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint,
                mIsEnableColorfulVisualizer);
        visualizerView.addRenderer(lineRenderer);
    }

    /**
     * Drops any pending hide. Callers pair it with hideControllerDelay to restart the countdown
     * rather than queue a second message.
     */
    public void cancelDelayHide() {
        hideControllerHandler.removeMessages(HIDE_CONTROLLER);
    }

    public void hideControllerDelay() {
        hideControllerHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, TIME);
    }

    /**
     * Runs from the handler TIME ms after the last restart. It fades out the fullscreen and
     * more-visualizer buttons if shown, and unFullscreen if the popup is up. It also clears the
     * matching flags, so the next touch reveals the buttons instead of cycling the renderer.
     */
    private void hideController() {

        if (fullscreen.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(AudioActivity.this, R.anim.full_btn_dismis);
            fullscreen.startAnimation(animation);
            fullscreen.setVisibility(View.GONE);
            moreVisualBtn.setVisibility(View.GONE);
            moreVisualBtn.startAnimation(animation);
            isFullBtnVisible = false;
        }

        if(visualizerPopupWindow != null && visualizerPopupWindow.isShowing()) {
            if(unFullscreen.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(AudioActivity.this, R.anim.full_btn_dismis);
                unFullscreen.startAnimation(animation);
                unFullscreen.setVisibility(View.GONE);
                isUnFullBtnVisible = false;
            }
        }
	}

    /**
     * Reads the current volume from the service rather than trusting oldVolume, steps it up by one
     * and stops at MAXVOLUME. Dividing by 1.0f first forces float division before the degree
     * formula. A RemoteException leaves the UI as it was.
     */
    private void upVolume() {
        int now;
        if (mService == null) return;
        try {
            now = mService.getCurrentVolume();
            if (now < EQService.MAXVOLUME) {
                now++;
                mService.setVolume(now);
                volumeRotatView
                        .setDegree(now / 1.0f / EQService.MAXVOLUME
                                * volumeRotatView.Arc
                                + volumeRotatView.minArc);
                volumeRotatView.invalidate();
                volumeView
                        .setDegree(now / 1.0f / EQService.MAXVOLUME
                                * volumeRotatView.Arc
                                + volumeRotatView.minArc);
                volume_tv.setText(now + "");
                oldVolume = now;
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Mirror of upVolume that stops at zero. At volume 0 nothing is sent and the knob stays at
     * minArc.
     */
    private void downVolume() {
        int now;
        if (mService == null) return;
        try {
            now = mService.getCurrentVolume();
            if (now > 0) {
                now--;
                mService.setVolume(now);
                volumeRotatView
                        .setDegree(now / 1.0f / EQService.MAXVOLUME
                                * volumeRotatView.Arc
                                + volumeRotatView.minArc);
                volumeRotatView.invalidate();
                volumeView
                        .setDegree(now / 1.0f / EQService.MAXVOLUME
                                * volumeRotatView.Arc
                                + volumeRotatView.minArc);
                volume_tv.setText(now + "");
                oldVolume = now;
            }
        } catch (RemoteException e) {
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys drive the service volume and return true, so the default key handling does
        // not also act on them. Other keys fall through to super.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                upVolume();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                downVolume();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;

        }

        return handled;
    }

    /**
     * Builds the four drawer rows in order. Their positions 0 to 3 are the cases in onItemClick,
     * so reordering rows here changes what each one does.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Resources res = getResources();

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("title", res.getString(R.string.equalizer));
        map2.put("img", R.drawable.side_icon01);
        list.add(map2);

        Map<String, Object> map4 = new HashMap<>();
        map4.put("title", getResources().getString(R.string.unfullscreen));
        map4.put("img", R.drawable.side_icon02);
        list.add(map4);

        Map<String, Object> map5 = new HashMap<>();
        map5.put("title", getResources().getString(R.string.settings));
        map5.put("img", R.drawable.side_icon03);
        list.add(map5);

        Map<String, Object> map6 = new HashMap<String, Object>();
        map6.put("title", getResources().getString(R.string.rate_for_us));
        map6.put("img", R.drawable.side_icon04);
        list.add(map6);

        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (position) {

            case 0:
                startActivity(new Intent(this, EqualizerActivity.class));
                // Reads the preference afresh instead of using mIsStartEqualizerFirst from
                // onCreate.
                if (settings.getBoolean("start_equalizer_first", false)) {
                    finish();
                }

                if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerMenuLayout.closeDrawers();
                }

                break;
            case 1: {
                {
                    // commit writes synchronously, so full_screen_model is already false when
                    // EQActivity starts with its two string extras, and this activity then
                    // finishes.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("full_screen_model", false)
                            .commit();

                    Intent intent = new Intent(this, EQActivity.class);
                    intent.putExtra("waitForVisualizer", "wait");
                    intent.putExtra("unfullscreen", "unfull");
                    startActivity(intent);
                    finish();
                }
            }
            break;
            case 2: {
                startActivity(new Intent(this, SettingsActivity.class));

                if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerMenuLayout.closeDrawers();
                }

                break;
            }

            case 3:
                PromotionSDK.goToRate();
                break;
            case 4: {
                startActivity(new Intent(this,GiftActivity.class));
                if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerMenuLayout.closeDrawers();
                }
                break;
            }
        }
    }

    /**
     * Tap on the visualizer. On API 23 and later without RECORD_AUDIO, it only requests the
     * permission. Otherwise it cycles the renderer only while the matching overlay button is
     * flagged visible: unFullscreen in the popup, or the fullscreen button while music plays. Taps
     * made while the buttons are hidden are consumed by the touch listener, so the first tap
     * reveals and the next one cycles.
     */
    private View.OnClickListener mVisualizerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                if (ActivityCompat.checkSelfPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AudioActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION_RECORD_AUDIO);
                    return;
                }

            if (visualizerPopupWindow != null) {
                if (visualizerPopupWindow.isShowing()) {
                    if (isUnFullBtnVisible)
                        changeVisualizer(v);
                } else {
                    if (play.getVisibility() == View.GONE) {
                        if (isFullBtnVisible)
                            changeVisualizer(v);
                    }
                }
            } else {
                if (play.getVisibility() == View.GONE) {
                    if (isFullBtnVisible)
                        changeVisualizer(v);
                }
            }
        }
    };

    /**
     * Decides whether a touch reaches the click listener. With an overlay button visible, it
     * restarts the hide timer and returns false, so the click fires. With both hidden, ACTION_DOWN
     * reveals the buttons and starts the timer, and every event returns true, consuming the
     * gesture so no click fires.
     */
    private View.OnTouchListener mVisualizerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean isDispatched = false;
            if (isUnFullBtnVisible) {
                cancelDelayHide();
                hideControllerDelay();

            } else if (isFullBtnVisible) {
                cancelDelayHide();
                hideControllerDelay();

            } else {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The fullscreen buttons return only while music plays; in the popup,
                    // unFullscreen is revealed as well.
                    if (play.getVisibility() == View.GONE && fullscreen.getVisibility() == View.GONE) {
                        fullscreen.setVisibility(View.VISIBLE);
                        isFullBtnVisible = true;
                        Animation animation = AnimationUtils.loadAnimation(AudioActivity.this, R.anim.full_btn_show);
                        fullscreen.startAnimation(animation);
                        moreVisualBtn.setVisibility(View.VISIBLE);
                        moreVisualBtn.startAnimation(animation);
                    }

                    if (visualizerPopupWindow != null && visualizerPopupWindow.isShowing()) {
                        if (unFullscreen.getVisibility() == View.GONE) {
                            unFullscreen.setVisibility(View.VISIBLE);
                            isUnFullBtnVisible = true;
                            Animation animation = AnimationUtils.loadAnimation(AudioActivity.this, R.anim.full_btn_show);
                            unFullscreen.startAnimation(animation);
                        }
                    }

                    cancelDelayHide();
                    hideControllerDelay();
                }
                isDispatched = true;
            }
            return isDispatched;
        }
    };


    /**
     * Created as a field on the main thread, so hide messages run on the UI thread; only
     * HIDE_CONTROLLER is acted on.
     */
    Handler hideControllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROLLER:
                    hideController();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
