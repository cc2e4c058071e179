/*
 * Runs the main equalizer screen: five band sliders, rotary knobs for bass, virtualizer and
 * volume, reverb and preset pickers, and an audio visualizer that can be shown inline or in a
 * full-screen popup. onCreate chooses a layout from the intent action and preferences, or hands
 * off to another activity and finishes when full-screen mode is stored. Otherwise it posts
 * layoutAndBindRunnable, which waits for the layout to be measured, sizes the sliders and binds to
 * the service. Once bound, osc.onServiceConnected copies the service state into the widgets and
 * sets isInit, after which slider and knob changes are forwarded to mService. Broadcasts from the
 * service and a delayed handler message keep the enabled look, the play button and the overlay
 * buttons in sync.
 */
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
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import coocent.view.animation.AnimationFactory;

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

import net.coocent.android.xmlparser.PromotionSDK;
import net.coocent.android.xmlparser.SystemUtil;
import net.coocent.tool.visualizer.VisualizerActivity;

 /**
  * Implements both the preference listener, which mirrors setting changes into fields, and the
  * click listener; onClick dispatches by comparing the clicked view with the stored view fields.
  */
 @SuppressLint("NewApi")
public class EQActivity extends Activity implements OnSharedPreferenceChangeListener, OnClickListener
{

	/**
	 * True when the current band levels match none of the stored presets; it decides whether the
	 * "save as preset" entry is visible in the preset popup.
	 */
	boolean isUser = false;
	/**
	 * Flipped by switchLayout between the audio pane and the equalizer pane.
	 */
	private ViewAnimator viewAnimator;
	/**
	 * Visible only while no music is active; other listeners read its GONE state as "music is
	 * playing".
	 */
	ImageView play;
	private View eq_btn, back_btn, settings_btn,
			fullscreen, moreVisualBtn,unFullscreen, close_btn,full_btn;

	/**
	 * Each bar's progress runs from 0 to 30 (set in onServiceConnected) and maps to band level
	 * progress - 15, so the range is -15 to 15.
	 */
	private SeekBar bar1, bar2, bar3, bar4, bar5;
	private View bar1_bg, bar2_bg, bar3_bg, bar4_bg, bar5_bg;
	RelativeLayout bar1_layout;
	/**
	 * tv1..tv5 show the numeric band levels; the save dialogs parse them back with
	 * Integer.parseInt, so they must hold plain integers.
	 */
	private TextView tv1, tv2, tv3, tv4, tv5, text1, text2, text3, text4, text5, preset_tv, preset_save_user,
			volume_tv, reverb_tv;
	private ListView preset_list;
	private AudioManager mAudioManager;
	/**
	 * presetPopupWindow is rebuilt on every open, reverbPopupWindow is built once, and
	 * visualizerPopupWindow is rebuilt each time full screen is entered.
	 */
	private PopupWindow presetPopupWindow, visualizerPopupWindow,reverbPopupWindow;
	private ImageView eq_off_on_btn;
	/**
	 * Rows loaded from DbMgr; reloaded when the preset popup opens and after a delete. Popup
	 * positions index straight into this list.
	 */
	private List<PresetEqualizer> presetEqualizers;
	/**
	 * Message code that hideControllerHandler answers with hideController.
	 */
	private static final int HIDE_CONTROLLER = 1;
    private static final int TIME = 3000;
	/**
	 * The _bg views are drawn at a fixed 360 degrees as tracks; the others follow their knobs.
	 */
	ArcProgressView volumeView, bassView, virtualizerView, volumeView_bg, bassView_bg, virtualizerView_bg;
	/**
	 * Last knob step in the range 0..12; the knob listeners vibrate only when the step changes.
	 */
	int oldBass, oldVirtualizer;
	private RotatView volumeRotatView, bassRotatView, virtualizerRotatView;
	/**
	 * The cancel and ok branches of onClick act on this dialog.
	 */
	private Dialog dlg;
	private View cancel, ok;
	private DBManager DbMgr;
	/**
	 * Only one instance is kept live: each reassignment releases the previous one first.
	 */
	private VisualizerView visualizerView;

	private View v;
	/**
	 * Static, so any code in the process sees the last value loaded here in onCreate or
	 * onSharedPreferenceChanged.
	 */
	public static boolean mIsEnableReverb = true, mIsEnableColorfulVisualizer = false, mIsAutostart = false;
	SharedPreferences settings;  
    /**
     * Reverb labels from resources. Reverb value 0 shows index 6 and a value k from 1 to 6 shows
     * index k - 1; the popup's item handler uses the inverse mapping.
     */
    private String[] reverb_names;
    private ListView reverb_list;
    Vibrator vb;
    // permission request code
    private static int REQUEST_PERMISSION_RECORD_AUDIO = 44,REQUEST_PERMISSION_RECORD_AUDIO_FIRST=45;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Starts EQService only when EQService.IS_EQSERVICE_ACTIVE is false. Binding happens
        // later in layoutAndBindRunnable.
        if (!EQService.IS_EQSERVICE_ACTIVE) {
            startService(new Intent(this, EQService.class));
        }

        // startService has already been issued at this point, so the service is started even on
        // the full-screen path below that finishes before any binding.
        super.onCreate(savedInstanceState);


		// Listener registration happens before the full-screen redirect, which is why onDestroy
		// unregisters it on every path.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
        mIsStartEqualizerFirst = settings.getBoolean("start_equalizer_first", false);
        settings.registerOnSharedPreferenceChangeListener(this);
		mIsStartEqualizerFromNotification = settings.getBoolean("start_equalizer_from_notification", false);
		mIsAutostart = settings.getBoolean("auto_start_on_boot", false);
		mIsEnableReverb = settings.getBoolean("enable_reverb", true);
		mIsEnableColorfulVisualizer = settings.getBoolean("enable_colorful_visualizer", false);

		Intent intent = getIntent();
		String action = intent.getAction();
		
		// In full-screen mode this activity only forwards to another screen and finishes. It
		// returns before the receiver is registered, so onDestroy reads the same preference to
		// skip unregistering.
		if (settings.getBoolean("full_screen_model", false))
		{
			// The notification action follows start_equalizer_from_notification; every other
			// launch follows start_equalizer_first.
			if ("music.bassbooster.equalizer.pay.EQActivity".equals(action))
			{
				if (mIsStartEqualizerFromNotification)
				{
					startActivity(new Intent(this, EqualizerActivity.class));
				}
				else
				{
					startActivity(new Intent(this, AudioActivity.class));
				}
			}
			else
			{
                if (mIsStartEqualizerFirst) {
                    startActivity(new Intent(this, EqualizerActivity.class));
                } else {
                    startActivity(new Intent(this, AudioActivity.class));
                }
			}
			this.finish();
			return;
		}

		// requestWindowFeature must come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

        // Tablets keep the default orientation; phones are locked to portrait.
        if (PromotionSDK.isTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		// Layout choice by action: the notification action follows
		// start_equalizer_from_notification, ".Volume" forces the audio layout, ".Bass" forces the
		// equalizer layout, and any other action follows start_equalizer_first.
		// mIsShowEqLayoutFirst records that the equalizer pane came first, which fixes the flip
		// direction used by switchLayout.
		if ("music.bassbooster.equalizer.pay.EQActivity".equals(action))
		{
			if (mIsStartEqualizerFromNotification)
			{
                if (PromotionSDK.isTablet(this)) {
                    setContentView(R.layout.tab_main_equalizer_layout);
                } else {
                    setContentView(R.layout.main_equalizer_layout);
                }
				mIsShowEqLayoutFirst = true;
			}
			else
			{
                if (PromotionSDK.isTablet(this)) {
                    setContentView(R.layout.tab_main_audio_layout);
                } else {
                    setContentView(R.layout.main_audio_layout);
                }
			}
		}
		else if ("music.bassbooster.equalizer.pay.EQActivity.Volume".equals(action))
		{
            if (PromotionSDK.isTablet(this)) {
                setContentView(R.layout.tab_main_audio_layout);
            } else {
                setContentView(R.layout.main_audio_layout);
            }
		}
		else if ("music.bassbooster.equalizer.pay.EQActivity.Bass".equals(action))
		{
            if (PromotionSDK.isTablet(this)) {
                setContentView(R.layout.tab_main_equalizer_layout);
            } else {
                setContentView(R.layout.main_equalizer_layout);
            }
			mIsShowEqLayoutFirst = true;
		}
		else
		{
            if (mIsStartEqualizerFirst)
			{
                if (PromotionSDK.isTablet(this)) {
                    setContentView(R.layout.tab_main_equalizer_layout);
                } else {
                    setContentView(R.layout.main_equalizer_layout);
                }
				mIsShowEqLayoutFirst = true;
			}
			else
			{
                if (PromotionSDK.isTablet(this)) {
                    setContentView(R.layout.tab_main_audio_layout);
                } else {
                    setContentView(R.layout.main_audio_layout);
                }
			}
		}

		SystemUtil.initSystemBar(this);
		// On Lollipop and later the translucent flags set above are cleared again, and transparent
		// bars are drawn behind the full-screen layout instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			final int FLAG_TRANSLUCENT = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			window.clearFlags(FLAG_TRANSLUCENT);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Presets are loaded before initView so that the slider listeners can match band levels
		// against them.
		DbMgr = new DBManager(this);
		presetEqualizers = DbMgr.query();
		

		// register receiver
		IntentFilter commandFilter = new IntentFilter();
		// Three service broadcasts: exit finishes this screen, update-UI refreshes the on/off
		// look, and sound-state toggles the play button.
		commandFilter.addAction(EQService.EXIT_ACTION);
		commandFilter.addAction(EQService.UPDATE_UI_ACTION);
		commandFilter.addAction(EQService.SOUND_STATE_CHANGE_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);

		// Views are not measured yet in onCreate, so the slider sizing and the service binding are
		// left to the posted runnable, which polls until the layout has a size.
		initView();
        mHandler.post(layoutAndBindRunnable);

		// SDK above LOLLIPOP_MR1 means runtime permissions apply. This first request uses the
		// FIRST code, whose denial is handled silently.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
				&& ActivityCompat.checkSelfPermission(EQActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(EQActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSION_RECORD_AUDIO_FIRST);
		}

        // Configures PromotionSDK with the activity and "mediagift.xml"; onBackPressed and
        // onDestroy call back into it.
        PromotionSDK.init(null, this, "mediagift.xml");

	}

	/**
	 * On a grant with either request code, the visualizer is rebuilt. A denial of the FIRST code
	 * does nothing; a denial of REQUEST_PERMISSION_RECORD_AUDIO opens a dialog that either
	 * re-requests or sends the user to the app's settings page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults != null && grantResults.length > 0) {
			if(REQUEST_PERMISSION_RECORD_AUDIO_FIRST == requestCode) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {

						// Release before re-finding, so the old native link is not left running
						// alongside the new one.
						if (visualizerView!=null) {
							visualizerView.release();
							visualizerView = null;
						}

						visualizerView = (VisualizerView) findViewById(R.id.visualizer);
						// 0 is the same session id that the VisualizerActivity launch passes as
						// AUDIOSESSION_ID.
						visualizerView.link(0);
						// A null view reapplies the current renderer without advancing the shared
						// index.
						changeVisualizer(null);
						visualizerView.setOnClickListener(mVisualizerListener);
						visualizerView.setOnTouchListener(mVisualizerTouchListener);
					}
					catch (Exception e)
					{

					}
				}
			}else  if(REQUEST_PERMISSION_RECORD_AUDIO== requestCode)
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				try {

					if (visualizerView!=null) {
						visualizerView.release();
						visualizerView = null;
					}

					visualizerView = (VisualizerView) findViewById(R.id.visualizer);
					visualizerView.link(0);
					changeVisualizer(null);
					visualizerView.setOnClickListener(mVisualizerListener);
					visualizerView.setOnTouchListener(mVisualizerTouchListener);

				}
				catch (Exception e)
				{

				}
			}else {

				AlertDialog.Builder builder = new AlertDialog.Builder(EQActivity.this);
				builder.setTitle(R.string.requestPermission);
				builder.setIcon(R.mipmap.icon);
				builder.setMessage(R.string.permission_sum);
				builder.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						// When the rationale should no longer be shown, the system dialog would
						// not appear again, so the app settings page is opened with request 108;
						// onActivityResult then sets isRequestPermission so that onResume relinks
						// once the permission is granted.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(EQActivity.this, Manifest.permission.RECORD_AUDIO)) {
							Intent intent = getAppDetailSettingsIntent(EQActivity.this);
							startActivityForResult(intent, 108);
						} else {
							// Re-asks with the FIRST code, so a second denial ends quietly.
							ActivityCompat.requestPermissions(EQActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
									REQUEST_PERMISSION_RECORD_AUDIO_FIRST);
						}

					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				builder.create().show();


			}
		}
	}

	/**
	 * GINGERBREAD and later use the standard app-details action with a "package:" URI; FROYO and
	 * earlier use the settings app's InstalledAppDetails component with the package name as an
	 * extra. Together the two branches cover every SDK level.
	 */
	private Intent getAppDetailSettingsIntent(Context context){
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
  protected void onResume()
{
    super.onResume();
    // Analytics session tracking, paired with MobclickAgent.onPause.
    MobclickAgent.onResume(this);
	try
	{
		if (play != null)
		{
			// When music is playing, the play button gives way to the overlay buttons, which fade
			// in and are scheduled to hide after TIME ms. Cancelling first leaves only one hide
			// message pending.
			if (mAudioManager.isMusicActive())
			{
				play.setVisibility(View.GONE);
				fullscreen.setVisibility(View.VISIBLE);
				moreVisualBtn.setVisibility(View.VISIBLE);
				isFullBtnVisible = true;
				Animation a = AnimationUtils.loadAnimation(this, R.anim.full_btn_show);
				fullscreen.startAnimation(a);
				moreVisualBtn.startAnimation(a);
				cancelDelayHide();
				hideControllerDelay();
			}
			else
			{
				play.setVisibility(View.VISIBLE);
			}
		}

		// The return from VisualizerActivity relinks once; the permission flag stays set until
		// onDestroy, so every later resume also relinks. Exceptions and NoClassDefFoundError raised
		// here are swallowed.
		if(isReturnFromVisualizerActivity)
        {
			isReturnFromVisualizerActivity = false;
			if (visualizerView != null) {
				visualizerView.release();
				visualizerView = null;
			}
			visualizerView =(VisualizerView) findViewById(R.id.visualizer);
		    visualizerView.link(0);
		    changeVisualizer(null);
		    visualizerView.setOnClickListener(mVisualizerListener);
		    visualizerView.setOnTouchListener(mVisualizerTouchListener);
        }
		// isRequestPermission is set on return from the settings page (request 108). It stays true
		// until onDestroy, so each later resume with the permission granted rebuilds the view
		// again.
		if (isRequestPermission && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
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
	catch (Exception | NoClassDefFoundError e)
	{
		
	}
    
}

@Override
protected void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
}

	/**
	 * Teardown order: drop the receiver and promotion hooks unless in full-screen mode, clear the
	 * flags, release the visualizer, stop the listeners via isInit, unbind, and cancel the layout
	 * poll in case it never finished.
	 */
	@Override
	public void onDestroy() {
		// When full_screen_model is set, the receiver was either never registered (early return in
		// onCreate) or already unregistered by the full_btn branch, so unregistering again would
		// throw.
		if (!settings.getBoolean("full_screen_model", false)) {
			if (mIntentReceiver != null) {
				unregisterReceiver(mIntentReceiver);
			}
            PromotionSDK.onDes();
		}

		isRequestPermission = false;
		isReturnFromVisualizerActivity = false;
		settings.unregisterOnSharedPreferenceChangeListener(this);
		if (visualizerPopupWindow != null && visualizerPopupWindow.isShowing())
			visualizerPopupWindow.dismiss();

        if (visualizerView != null) {
            visualizerView.release();
            visualizerView = null;
        }
            // Clearing isInit stops the slider listeners from writing to the service while views
            // are torn down.
            isInit = false;
			if (mToken != null) {
				EqualizerUtils.unbindFromService(mToken);
			}
			mHandler.removeCallbacks(layoutAndBindRunnable);
		super.onDestroy();
	}
	 
	/**
	 * Both eq_btn and back_btn call this. The flip direction is fixed for the whole life of the
	 * activity by which pane was shown first.
	 */
	private void switchLayout()
	{
		if(mIsShowEqLayoutFirst){
			AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
		}
		else{
			AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
		} 
	}

	@Override
	public void onClick(View v)
	{
		// Dispatch compares the clicked view with the stored view references, so every view
		// handled here must have been assigned in initView or initVisualizerPopWindow.
		if (v == cancel)
		{
			dlg.cancel();
		}
		else if (v == ok)
		{
			dlg.cancel();
			String marketUrl = "market://details?id=music.bassbooster.equalizer.pay";
			// Reuses the store package's launch intent as a VIEW intent on the market URI. If that
			// package is absent, getLaunchIntentForPackage returns null, the chained call throws,
			// and the catch falls back to a plain VIEW intent.
			try
			{
				Uri uri = Uri.parse(marketUrl);
				Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.android.vending")
						.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Uri uri = Uri.parse(marketUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
		else if (v == eq_btn)
		{
            switchLayout();
        }
        else if (v == settings_btn)
		{

			startActivity(new Intent(this, SettingsActivity.class));

 			}
			else if(v == full_btn)
			{
				// commit() writes synchronously, so AudioActivity sees full-screen mode as soon as
				// it starts. The receiver is dropped here because onDestroy will now skip that
				// step.
				settings.edit().putBoolean("full_screen_model", true).commit();
				Intent i = new Intent(this, AudioActivity.class);
				i.putExtra("waitForVisualizer", "wait");
				startActivity(i);
				if (mIntentReceiver != null) {
					unregisterReceiver(mIntentReceiver);
				}
				finish();
			}
			else if (v == close_btn)
		{
			onBackPressed();
		}
		else if(v == fullscreen)
		{

			// Full screen needs RECORD_AUDIO first; once granted, the bars turn black and the
			// visualizer moves into a full-window popup anchored on close_btn.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
					&& ActivityCompat.checkSelfPermission(EQActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(EQActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
						REQUEST_PERMISSION_RECORD_AUDIO);
			}else {

					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						Window window = getWindow();
						SystemUtil.RedoSystemBar(this);
						final int FLAG_TRANSLUCENT =  WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
								| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
						window.clearFlags(FLAG_TRANSLUCENT);
						window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.setStatusBarColor(Color.BLACK);
						window.setNavigationBarColor(Color.BLACK);
					}
					initVisualizerPopWindow();
					visualizerPopupWindow.showAtLocation(close_btn, Gravity.CENTER, 0, 0);

			}
        }else if(v == moreVisualBtn){

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
					&& ActivityCompat.checkSelfPermission(EQActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(EQActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
						REQUEST_PERMISSION_RECORD_AUDIO);
			}else {

				// The inline visualizer is released before VisualizerActivity starts. Request 101
				// makes onActivityResult flag a relink for the next onResume.
				if (visualizerView != null) {
					visualizerView.release();
					visualizerView = null;
				}

				Intent intent = new Intent(this, VisualizerActivity.class);
				intent.putExtra("AUDIOSESSION_ID", 0);
				startActivityForResult(intent, 101);
			}

		}
		else if(v == unFullscreen)
		{
			// Dismissing runs the popup's OnDismissListener, which moves the visualizer back into
			// the activity layout.
			if(visualizerPopupWindow.isShowing()){
				visualizerPopupWindow.dismiss();
				isUnFullBtnVisible = false;
			}

		}
		else if (v == back_btn)
		{
			switchLayout();
		}
		else if (v == eq_off_on_btn)
		{
			try
			{
				if (mService == null) return;
				// Only the service state is flipped here; the enabled/disabled look is applied
				// when mIntentReceiver handles UPDATE_UI_ACTION.
				mService.setEqualizer(!mService.getIsEqOn());
			}
			catch (RemoteException e)
			{

				e.printStackTrace();
			}
		}
		else if (v == preset_tv)
		{
			
			// The popup is rebuilt on each open so that the list reflects the current database
			// contents.
			if (presetPopupWindow != null && presetPopupWindow.isShowing())
			{
				presetPopupWindow.dismiss();
			}
			else
			{
				initPresetPopupWindow();
				presetPopupWindow.showAsDropDown(v, 0, 0);
			}
		}
		else if(v == reverb_tv)
		{
			// initReverbPopupWindow runs on every tap, but the PopupWindow itself is created only
			// once, using reverb_tv's width at that time.
			initReverbPopupWindow();
				if (reverbPopupWindow.isShowing())
				{
					reverbPopupWindow.dismiss();
			}
			else
			{ 
				reverbPopupWindow.showAsDropDown(v, 0, 0);
			}
		}

		else if(v == play)
		{
			try
			{
				// Any failure to resolve a music player, such as no matching activity, ends in a
				// toast.
				Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(this, R.string.can_not_open_musicplayer, Toast.LENGTH_SHORT).show();
			}
        }

	}
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish the activity here; the exit
        // is left to PromotionSDK.exitWithRate.
        PromotionSDK.exitWithRate();
    }

	/**
	 * Must run after setContentView. It caches every widget and attaches the listeners, while the
	 * service-dependent values arrive later in onServiceConnected.
	 */
	public void initView()
	{

		vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		viewAnimator = (ViewAnimator) findViewById(R.id.viewFlipper);
		play = (ImageView) findViewById(R.id.play);
		play.setOnClickListener(this);
		eq_btn = findViewById(R.id.eq_btn);
		eq_btn.setOnClickListener(this);
		reverb_tv = (TextView) findViewById(R.id.reverb);
		reverb_tv.setOnClickListener(this);
		settings_btn = findViewById(R.id.settings_btn);
		settings_btn.setOnClickListener(this);
		full_btn = findViewById(R.id.full_btn);
		full_btn.setOnClickListener(this);
		fullscreen = findViewById(R.id.full);
		fullscreen.setOnClickListener(this);
		moreVisualBtn = findViewById(R.id.moreVisualBtn);
		moreVisualBtn.setOnClickListener(this);
		// A tap on the surrounding area only asks for the permission; it never starts the
		// visualizer itself.
		findViewById(R.id.visualizer_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
						&& ActivityCompat.checkSelfPermission(EQActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(EQActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
							REQUEST_PERMISSION_RECORD_AUDIO);
				}

			}
		});

		close_btn = findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);
		close_btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

					// A long press stops the service through the "colse" action and finishes the
					// activity. Returning true consumes it, so no click follows.
					startService(new Intent(EQActivity.this, EQService.class)
							.setAction(EQService.CLOSE_ACTION));
					if(mIsVibration)
						vb.vibrate(new long[]{0,30},-1);

					EQActivity.this.finish();

				// This toast shows even though the activity is already finishing.
				Toast.makeText(EQActivity.this, getString(R.string.toast_eq_stop), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		visualizerView =(VisualizerView) findViewById(R.id.visualizer);
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		preset_tv = (TextView) findViewById(R.id.preset_tv);
		preset_tv.setOnClickListener(this);

		volume_tv = (TextView) findViewById(R.id.volume_tv);

		eq_off_on_btn = (ImageView) findViewById(R.id.eq_off_on_btn);
		eq_off_on_btn.setOnClickListener(this);

		bassRotatView = (RotatView) findViewById(R.id.bassRotatView);
		// The bass listener quantises the knob to 12 steps for haptics and sends deta_degree *
		// MAX_BASS_LEVEL to the service. For example, a getDeta_degree of 0.5 gives step 6 and
		// half of MAX_BASS_LEVEL, truncated to an int.
		bassRotatView.setArc(45);
		bassRotatView.setOnChangeListener(new RotatView.OnChangeListener()
		{

			@Override
			public void onChange(float dataDegree)
			{
				try
				{
					int now=(int) (bassRotatView.getDeta_degree() * 12);
					if (oldBass != now)
					{
						if(mIsVibration&&isInit)
							vb.vibrate(new long[]{0,15},-1);
						oldBass = now;
					}
					if(mService!=null)
					mService.setBassLevel((int) (bassRotatView.getDeta_degree() * EQService.MAX_BASS_LEVEL));
					bassView.setDegree(bassRotatView.getDegree());

					// An extra tick fires whenever the integer degree is a multiple of 22,
					// independent of the step check above.
					if((int)bassRotatView.getDegree() % 22 ==0)
					{	if(mIsVibration&&isInit)
						vb.vibrate(new long[]{0,15},-1);
					}

					

				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		});

		volumeRotatView = (RotatView) findViewById(R.id.myRotatView);
		// Volume steps are deta_degree * MAXVOLUME. The service and the label change only when the
		// step differs from oldVolume and a service is bound, while both views redraw on every
		// call. Unlike bass, this write is not gated by isInit.
		volumeRotatView.setArc(32);
		volumeRotatView.setOnChangeListener(new RotatView.OnChangeListener()
		{

			@Override
			public void onChange(float dataDegree)
			{
				try
				{
					int now = (int) (volumeRotatView.getDeta_degree() * EQService.MAXVOLUME);
					if (oldVolume != now && mService != null)
					{
						mService.setVolume(now);
						if(mIsVibration&&isInit)
							vb.vibrate(new long[]{0,15},-1);
						volume_tv.setText("" + now);
						oldVolume = now;
					}
					volumeView.setDegree(dataDegree);
					volumeRotatView.setDegree(dataDegree);
					volumeRotatView.invalidate();

				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		});

		virtualizerRotatView = (RotatView) findViewById(R.id.virtualizerRotatView);
		virtualizerRotatView.setArc(45);
		virtualizerRotatView.setOnChangeListener(new RotatView.OnChangeListener()
		{

			@Override
			public void onChange(float dataDegree)
			{
				try
				{
					// Same scheme as the bass knob: 12 haptic steps, and deta_degree *
					// MAX_VIRTUALIZER_LEVEL sent to the service.
					int now=(int) (virtualizerRotatView.getDeta_degree() * 12);
					if (oldVirtualizer != now)
					{
						if(mIsVibration&&isInit)
							vb.vibrate(new long[]{0,15},-1);
						oldVirtualizer = now;
					}
					if(mService!=null)
					mService.setVirtualizer((int) (virtualizerRotatView.getDeta_degree() * EQService.MAX_VIRTUALIZER_LEVEL));
					virtualizerView.setDegree(virtualizerRotatView.getDegree());

					if((int)virtualizerRotatView.getDegree() % 22 ==0)
					{
						if(mIsVibration&&isInit)
							vb.vibrate(new long[]{0,15},-1);
					}


				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		// The click and touch listeners are reattached every time the visualizer view is recreated
		// elsewhere.
		visualizerView.setOnClickListener(mVisualizerListener);
		visualizerView.setOnTouchListener(mVisualizerTouchListener);

		volumeView = (ArcProgressView) findViewById(R.id.volume_level);
		volumeView.setImageResource(R.drawable.volume_level);

		volumeView_bg = (ArcProgressView) findViewById(R.id.volume_level_bg);
		// Background arcs are set to a full 360 degrees once and are not changed afterwards.
		volumeView_bg.setImageResource(R.drawable.volume_level_defalt);
		volumeView_bg.setDegree(360);

		bassView_bg = (ArcProgressView) findViewById(R.id.bassboot_level_bg);
		bassView_bg.setImageResource(R.drawable.progress_bar_bg);
		bassView_bg.setDegree(360);

		virtualizerView_bg = (ArcProgressView) findViewById(R.id.virtualizer_level_bg);
		virtualizerView_bg.setImageResource(R.drawable.progress_bar_bg);
		virtualizerView_bg.setDegree(360);

		bassView = (ArcProgressView) findViewById(R.id.bassboot_level);
		virtualizerView = (ArcProgressView) findViewById(R.id.virtualizer_level);

		bar1 = (SeekBar) findViewById(R.id.eq_bar1);
		bar2 = (SeekBar) findViewById(R.id.eq_bar2);
		bar3 = (SeekBar) findViewById(R.id.eq_bar3);
		bar4 = (SeekBar) findViewById(R.id.eq_bar4);
		bar5 = (SeekBar) findViewById(R.id.eq_bar5);

		bar1_bg = findViewById(R.id.bar1_bg);
		bar2_bg = findViewById(R.id.bar2_bg);
		bar3_bg = findViewById(R.id.bar3_bg);
		bar4_bg = findViewById(R.id.bar4_bg);
		bar5_bg = findViewById(R.id.bar5_bg);

		bar1_layout = (RelativeLayout) findViewById(R.id.bar1_layout);

		tv1 = (TextView) findViewById(R.id.bar1_bottom_tv);
		tv2 = (TextView) findViewById(R.id.bar2_bottom_tv);
		tv3 = (TextView) findViewById(R.id.bar3_bottom_tv);
		tv4 = (TextView) findViewById(R.id.bar4_bottom_tv);
		tv5 = (TextView) findViewById(R.id.bar5_bottom_tv);

		text1 = (TextView) findViewById(R.id.bar1_top_tv);
		text2 = (TextView) findViewById(R.id.bar2_top_tv);
		text3 = (TextView) findViewById(R.id.bar3_top_tv);
		text4 = (TextView) findViewById(R.id.bar4_top_tv);
		text5 = (TextView) findViewById(R.id.bar5_top_tv);

        reverb_names = getResources().getStringArray(R.array.reverb_valune);

		SeekBar[] eq_bars = { bar1, bar2, bar3, bar4, bar5 };
		TextView[] tvs = { tv1, tv2, tv3, tv4, tv5 };

		// n captures the band index for the closure, so bar k drives band k.
		for (int i = 0; i < eq_bars.length; i++)
		{
			final int n = i;
			eq_bars[i].setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
                    // Writes band level progress - 15 only when bound and isInit is set, so the
                    // initial setProgress calls in onServiceConnected do not echo back on the
                    // first connection. For example, progress 20 sends level 5.
                    try {
                        if (mService != null && isInit) {
                            mService.setBandLevel(n, progress - 15);
                            // Compares all five service band levels with each preset. The first
                            // full match names the preset and stops the loop; each mismatch seen
                            // before it sets the label to "user" for the moment. With an empty
                            // list, neither branch runs and the label is left as it was.
                            for (int j = 0; j < presetEqualizers.size(); j++) {
                                int n1 = j;
                                if (mService.getBandLevel(0) == presetEqualizers.get(n1).getArg1()
                                        && mService.getBandLevel(1) == presetEqualizers.get(n1).getArg2()
                                        && mService.getBandLevel(2) == presetEqualizers.get(n1).getArg3()
                                        && mService.getBandLevel(3) == presetEqualizers.get(n1).getArg4()
                                        && mService.getBandLevel(4) == presetEqualizers.get(n1).getArg5()) {
                                    preset_tv.setText(presetEqualizers.get(n1).getName());
									EQService.PRESET_NAME = presetEqualizers.get(n1).getName();
									if(mService!=null)
									mService.updatenotification(true);
                                    isUser = false;
                                    break;
                                } else {
                                    if (isInit) {
                                        preset_tv.setText(R.string.user);
										EQService.PRESET_NAME = getString(R.string.user);
										if(mService!=null)
										mService.updatenotification(true);
                                        isUser = true;
                                    }

                                }
                            }
                        }
                        // The numeric label updates even without a service; the save dialogs read
                        // these labels back.
                        tvs[n].setText("" + (progress - 15));
						if(mIsVibration&&isInit)
						vb.vibrate(new long[]{0,15},-1);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
				}
			});
		}

	}
	
    /**
     * Set in onActivityResult for request 101 and consumed by the next onResume.
     */
    boolean isReturnFromVisualizerActivity = false;
	/**
	 * A tap cycles the renderer only while the overlay buttons are visible. When they are hidden,
	 * mVisualizerTouchListener consumes the touch, so the first tap reveals the buttons and a
	 * later tap cycles.
	 */
	private OnClickListener mVisualizerListener = new OnClickListener(){

		@Override
		public void onClick(View v) {

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
					&& ActivityCompat.checkSelfPermission(EQActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(EQActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
						REQUEST_PERMISSION_RECORD_AUDIO);
			}else {
				// Inside the popup the unfull button must be visible; inline, music must be
				// playing and the full button visible.
				if (visualizerPopupWindow != null && visualizerPopupWindow.isShowing()) {
					if (isUnFullBtnVisible)
						changeVisualizer(v);
				} else if (play.getVisibility() == View.GONE && isFullBtnVisible) {
					changeVisualizer(v);
				}
			}

		}
		
	};

	/**
	 * Moves the visualizer into a freshly inflated full-window layout, shows the unfull button
	 * with its hide timer, and on dismiss moves the visualizer back to the activity's own
	 * R.id.visualizer.
	 */
	private void initVisualizerPopWindow()
	{

		// The popup is rebuilt on each entry, so any previous instance is discarded.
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
			Animation a = AnimationUtils.loadAnimation(this, R.anim.full_btn_show);
			unFullscreen.startAnimation(a);
			cancelDelayHide();
			hideControllerDelay();

			visualizerPopupWindow = new PopupWindow(visualizerlayout,
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			visualizerPopupWindow.setOutsideTouchable(true);
			// PopupWindow needs a non-null background drawable for outside touches and back
			// presses to dismiss it.
			visualizerPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			visualizerPopupWindow.setFocusable(true);
			visualizerPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					if (visualizerView != null) {
						visualizerView.release();
						visualizerView = null;
					}
					visualizerView =(VisualizerView) findViewById(R.id.visualizer);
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
	 * Returns false while an overlay button is visible, so the click listener still fires;
	 * otherwise it consumes the touch and, on ACTION_DOWN, reveals the buttons and restarts the 3
	 * s hide timer.
	 */
	private OnTouchListener mVisualizerTouchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			if(isUnFullBtnVisible)
			{
				cancelDelayHide();
				hideControllerDelay();
			}
			else if(isFullBtnVisible)
			{
				cancelDelayHide();
				hideControllerDelay();
			}

			else
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// The inline buttons are revealed only while music is playing, which is when
					// play is GONE.
					if (play.getVisibility() == View.GONE && fullscreen.getVisibility() ==View.GONE)
					{
						fullscreen.setVisibility(View.VISIBLE);
						isFullBtnVisible = true;
						Animation a = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
						fullscreen.startAnimation(a);
						moreVisualBtn.setVisibility(View.VISIBLE);
						moreVisualBtn.startAnimation(a);
					}

					if (visualizerPopupWindow != null && visualizerPopupWindow.isShowing()
							&& unFullscreen.getVisibility() == View.GONE)
					{
						unFullscreen.setVisibility(View.VISIBLE);
						isUnFullBtnVisible = true;
						Animation a = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
						unFullscreen.startAnimation(a);
					}

					cancelDelayHide();
					hideControllerDelay();
				}
				consumed = true;
			}
			return consumed;
		}
		
	};
	
	/**
	 * Wraps each reverb name in a one-entry map under "title", which is the shape that
	 * SimpleAdapter binds to R.id.preset_name.
	 */
	private List<Map<String, String>> getReverbData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < reverb_names.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", reverb_names[i]);
			list.add(map);
		}
		return list;
	}
	
	private void initReverbPopupWindow()
	{
		View reverbWindowView = getLayoutInflater().inflate(R.layout.preset_list_layout, null);
		reverb_list = (ListView) reverbWindowView.findViewById(R.id.preset_list);
		SimpleAdapter adapter = new SimpleAdapter(EQActivity.this, getReverbData(),
				R.layout.reverb_item, new String[] { "title" },
				new int[] { R.id.preset_name});
		reverb_list.setAdapter(adapter);

		// Positions 0..5 send reverb values 1..6 and position 6 sends 0. This is the inverse of
		// the label mapping in onServiceConnected and onSharedPreferenceChanged.
		reverb_list.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
                if(mIsVibration)
                vb.vibrate(new long[]{0,20},-1);

					reverb_tv.setText(reverb_names[position]);
				if (reverbPopupWindow.isShowing())
				{
					reverbPopupWindow.dismiss();
				}
				switch (position) {
				case 0:
                    try {
                        mService.setReverb(1);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        mService.setReverb(2);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        mService.setReverb(3);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        mService.setReverb(4);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        mService.setReverb(5);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        mService.setReverb(6);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        mService.setReverb(0);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }
                    break;

                }
			}
		});
		
		// Created once; later calls only rebuild the adapter and the listener on a newly inflated
		// list.
		if (reverbPopupWindow == null)
		{
			reverbPopupWindow = new PopupWindow(reverbWindowView, reverb_tv.getWidth(),
					LayoutParams.WRAP_CONTENT);
			reverbPopupWindow.setOutsideTouchable(true);
			reverbPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			reverbPopupWindow.setFocusable(true);
			reverbPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		}
	
	}

	/**
	 * Rebuilds the preset list from the database each time. The save entry is shown only when
	 * isUser is set, and the item handlers select, rename or delete presets.
	 */
	private void initPresetPopupWindow()
	{
		presetPopupWindow = null;
		presetEqualizers = DbMgr.query();
		View presetWindowView = getLayoutInflater().inflate(R.layout.preset_list_layout, null);
		preset_list = (ListView) presetWindowView.findViewById(R.id.preset_list);
		preset_save_user = (TextView) presetWindowView.findViewById(R.id.save_user);
		// Saving reads the five level labels, inserts a row, and on a failure whose message starts
		// with "UNIQUE" offers to overwrite the existing row of that name. Other failures leave
		// the dialog open with no message.
		preset_save_user.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (presetPopupWindow.isShowing())
				{
					presetPopupWindow.dismiss();
				}
				final Dialog dlg = new Dialog(EQActivity.this);
				dlg.show();
				dlg.setCanceledOnTouchOutside(false);
				Window window = dlg.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				final View saveDialogView = LayoutInflater.from(EQActivity.this).inflate(R.layout.save_preset, null);
				window.setContentView(saveDialogView);

				final EditText etv = (EditText) saveDialogView.findViewById(R.id.rename_etv);
				etv.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open for the name field; every exit path hides it
				// again.
				imm.showSoftInput(etv, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				saveDialogView.findViewById(R.id.save).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// An empty name is refused with a toast and nothing is written.
						if (!etv.getText().toString().equals(""))
						{
							PresetEqualizer p = new PresetEqualizer();
							p.setName(etv.getText().toString());
							p.setArg1(Integer.parseInt(tv1.getText().toString()));
							p.setArg2(Integer.parseInt(tv2.getText().toString()));
							p.setArg3(Integer.parseInt(tv3.getText().toString()));
							p.setArg4(Integer.parseInt(tv4.getText().toString()));
							p.setArg5(Integer.parseInt(tv5.getText().toString()));
							try
							{
								DbMgr.add(p);
								preset_tv.setText(etv.getText().toString());
								EQService.PRESET_NAME = etv.getText().toString();
								if(mService!=null)
								mService.updatenotification(true);
								isUser = false;
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								if (imm.isActive())
								{
									imm.hideSoftInputFromWindow(etv.getWindowToken(), 0);
								}
								dlg.dismiss();
							}
							catch (Exception e)
							{
								// String.valueOf keeps a null message from throwing here; a null
								// message becomes "null" and so skips the overwrite path.
								if (String.valueOf(e.getMessage()).startsWith("UNIQUE"))
								{
									final Dialog dlg1 = new Dialog(EQActivity.this);
									dlg1.show();
									dlg1.setCanceledOnTouchOutside(false);
									Window window = dlg1.getWindow();
									window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
									View replaceDialogView = LayoutInflater.from(EQActivity.this)
											.inflate(R.layout.replace_preset, null);
									window.setContentView(replaceDialogView);
									final View overwrite = replaceDialogView.findViewById(R.id.replace);
									overwrite.setOnClickListener(new OnClickListener()
									{

										@Override
										public void onClick(View v)
										{
											PresetEqualizer p = new PresetEqualizer();
											p.setName(etv.getText().toString());
											p.setArg1(Integer.parseInt(tv1.getText().toString()));
											p.setArg2(Integer.parseInt(tv2.getText().toString()));
											p.setArg3(Integer.parseInt(tv3.getText().toString()));
											p.setArg4(Integer.parseInt(tv4.getText().toString()));
											p.setArg5(Integer.parseInt(tv5.getText().toString()));
											// Overwrites the stored row by name with the current
											// levels, then closes both dialogs.
											DbMgr.update(p, etv.getText().toString());
											preset_tv.setText(etv.getText().toString());
											EQService.PRESET_NAME = etv.getText().toString();
											try {
												if(mService!=null)
												mService.updatenotification(true);
											} catch (RemoteException e1) {

											}
											isUser = false;
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											if (imm.isActive())
											{
												imm.hideSoftInputFromWindow(overwrite.getWindowToken(), 0);
											}
											dlg1.dismiss();
											dlg.dismiss();
										}
									});

									replaceDialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
									{

										@Override
										public void onClick(View v)
										{

											dlg1.cancel();
										}
									});
								}
							}
						}
						else
						{
							Toast.makeText(EQActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
						}
					}
				});
				saveDialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (imm.isActive())
						{
							imm.hideSoftInputFromWindow(etv.getWindowToken(), 0);
						}
						dlg.dismiss();
					}
				});
			}
		});
		if (isUser)
		{
			preset_save_user.setVisibility(View.VISIBLE);
		}
		else
		{
			preset_save_user.setVisibility(View.GONE);
		}
		presetListAdapter adapter = new presetListAdapter(this, presetEqualizers);
		preset_list.setAdapter(adapter);

		preset_list.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Selecting a preset sets the label and then moves the bars to level + 15. Each
				// setProgress fires the slider listener, which writes the band to the service and
				// re-runs the preset match. For example, a stored level of -3 sets progress 12.
				preset_tv.setText(presetEqualizers.get(position).getName());
				EQService.PRESET_NAME = presetEqualizers.get(position).getName();
				isUser = false;
				if (presetPopupWindow.isShowing())
				{
					presetPopupWindow.dismiss();
				}

				try {
					if(mService!=null)
					mService.updatenotification(true);
				} catch (RemoteException e) {

					e.printStackTrace();
                }
				SeekBar[] bar = { bar1, bar2, bar3, bar4, bar5 };
				bar[0].setProgress(presetEqualizers.get(position).getArg1() + 15);
				bar[1].setProgress(presetEqualizers.get(position).getArg2() + 15);
				bar[2].setProgress(presetEqualizers.get(position).getArg3() + 15);
				bar[3].setProgress(presetEqualizers.get(position).getArg4() + 15);
				bar[4].setProgress(presetEqualizers.get(position).getArg5() + 15);
			
			}
		});

		preset_list.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int i, long id)
			{
				// Long press opens an edit dialog for row i, offering delete and rename.
				if(mIsVibration)
				vb.vibrate(new long[]{0,30},-1);
				if (presetPopupWindow.isShowing())
				{
					presetPopupWindow.dismiss();
				}

				final Dialog dlg = new Dialog(EQActivity.this);
				dlg.show();
				dlg.setCanceledOnTouchOutside(false);
				Window window = dlg.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				View editDialogView = LayoutInflater.from(EQActivity.this).inflate(R.layout.edit_preset, null);
				window.setContentView(editDialogView);

				final EditText etv = (EditText) editDialogView.findViewById(R.id.rename_etv);
				etv.setText(presetEqualizers.get(i).getName());
				etv.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(etv, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				editDialogView.findViewById(R.id.delete).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						DbMgr.delete(presetEqualizers.get(i));
						// If the deleted preset was the one shown, the label falls back to "user"
						// and isUser is set so that the save entry appears next time.
						if (preset_tv.getText().equals(presetEqualizers.get(i).getName()))
						{
							preset_tv.setText(R.string.user);
							EQService.PRESET_NAME = getString(R.string.user);
							if(mService!=null)
							{
								try {
									mService.updatenotification(true);
								} catch (RemoteException e) {

								}
							}
							isUser = true;
						}
						// Reloaded so that later popup positions index the remaining rows.
						presetEqualizers = DbMgr.query();

						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (imm.isActive())
						{
							imm.hideSoftInputFromWindow(etv.getWindowToken(), 0);
						}
						dlg.dismiss();

					}
				});

				editDialogView.findViewById(R.id.save).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (!etv.getText().toString().equals(""))
						{
							try
							{
								// Renames the row; a "UNIQUE" failure means the name is already
								// taken and only a toast is shown.
								DbMgr.update(presetEqualizers.get(i), etv.getText().toString());
								if (preset_tv.getText().equals(presetEqualizers.get(i).getName()))
								{
									preset_tv.setText(etv.getText().toString());
									EQService.PRESET_NAME = etv.getText().toString();
									if(mService!=null)
									{
											mService.updatenotification(true);
									}
									isUser = false;
								}
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								if (imm.isActive())
								{
									imm.hideSoftInputFromWindow(etv.getWindowToken(), 0);
								}
								dlg.dismiss();

							}
							catch (Exception e)
							{

								if (String.valueOf(e.getMessage()).startsWith("UNIQUE"))
								{
									Toast.makeText(EQActivity.this, getString(R.string.toast_isHavePreset),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
						else
						{
							Toast.makeText(EQActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
						}

					}
				});
				return false;
			}
		});
		// Width follows preset_tv as currently measured, so the drop-down lines up under it.
		presetPopupWindow = new PopupWindow(presetWindowView, preset_tv.getWidth(),
				LayoutParams.WRAP_CONTENT);
		presetPopupWindow.setOutsideTouchable(true);
		presetPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		presetPopupWindow.setFocusable(true);
		presetPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both flags are read in onResume, which runs after this callback when the activity
		// returns to the front.
		if (requestCode == 101) 
		{
			isReturnFromVisualizerActivity = true;
		}
		if (requestCode == 108)
        {
			isRequestPermission = true;
		}

	}

	private boolean mIsStartEqualizerFromNotification = false, mIsStartEqualizerFirst = false;
	/**
	 * isInit becomes true at the end of onServiceConnected and false in onDestroy. It gates slider
	 * writes and knob vibration.
	 */
	private boolean mIsShowEqLayoutFirst = false, mIsVibration = false, isInit;
	private boolean isRequestPermission = false;
	/**
	 * Null until the binding connects and again after a disconnect; every use first checks it for
	 * null or runs inside a catch.
	 */
	private IEqualizerService mService = null;
	/**
	 * Returned by EqualizerUtils.bindToService and passed back to unbindFromService in onDestroy.
	 */
	private EqualizerUtils.ServiceToken mToken;
	/**
	 * Mirrors changed preferences into fields. For the colourful visualizer and reverb keys it
	 * also reapplies their effect at once.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("enable_vibration".equals(key))
		{
			// Vibration defaults to true when unset, the same default that layoutAndBindRunnable
			// uses.
			mIsVibration = settings.getBoolean("enable_vibration", true);
			
		}else if ("start_equalizer_from_notification".equals(key))
        {
			mIsStartEqualizerFromNotification = settings.getBoolean("start_equalizer_from_notification", false);
		}
        else if("start_equalizer_first".equals(key))
        {
			mIsStartEqualizerFirst = settings.getBoolean("start_equalizer_first", false);
		}
        else if("auto_start_on_boot".equals(key))
        {
			mIsAutostart = settings.getBoolean("auto_start_on_boot", false);
		}
        else if("enable_colorful_visualizer".equals(key))
        {
			mIsEnableColorfulVisualizer = settings.getBoolean("enable_colorful_visualizer", false);
			// The renderers take the colourful flag at construction time, so they are rebuilt to
			// pick up the change.
			changeVisualizer(null);
		}
        else if("enable_reverb".equals(key))
        {
			// Showing reverb restores the stored value in the service; hiding it sends 0.
			// Failures, including an unbound mService, are caught and printed.
			mIsEnableReverb = settings.getBoolean("enable_reverb", false);
			try
			{
				if(mIsEnableReverb){
					findViewById(R.id.reverb_tv_layout).setVisibility(View.VISIBLE);
					reverb_tv.setVisibility(View.VISIBLE);
						// The stored reverb value is keyed by package name plus "reverb_value" and
						// defaults to 0 (none), as in EQService.
						int i = settings.getInt(getPackageName()+"reverb_value", 0);
						mService.setReverb(i);

						switch (i) {
							case 0:
								reverb_tv.setText(reverb_names[6]);
								break;
							case 1:
								reverb_tv.setText(reverb_names[0]);
								break;
							case 2:
								reverb_tv.setText(reverb_names[1]);
								break;
							case 3:
								reverb_tv.setText(reverb_names[2]);
								break;
							case 4:
								reverb_tv.setText(reverb_names[3]);
								break;
							case 5:
								reverb_tv.setText(reverb_names[4]);
								break;
							case 6:
								reverb_tv.setText(reverb_names[5]);
								break;
						}
				}
				else {
					findViewById(R.id.reverb_tv_layout).setVisibility(View.GONE);
					reverb_tv.setVisibility(View.GONE);
					mService.setReverb(0);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

    /**
     * Handles the service binding. On connect it fills every widget from the service and sets
     * isInit only at the end; on disconnect it clears mService.
     */
    private ServiceConnection osc = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj)
		{
			mService = IEqualizerService.Stub.asInterface(obj);
			if (mService != null)
			{
				// Clears the service's static first-start flag once a binding succeeds.
				EQService.is_First_start_Service =false;
				try
				{
                    // On the first connection isInit is still false, so these setProgress calls
                    // update the labels without writing back to the service. For example, band
                    // level -4 becomes progress 11.
                    bar1.setMax(30);
                    bar2.setMax(30);
                    bar3.setMax(30);
                    bar4.setMax(30);
                    bar5.setMax(30);
                    bar1.setProgress(mService.getBandLevel(0) + 15);
                    bar2.setProgress(mService.getBandLevel(1) + 15);
                    bar3.setProgress(mService.getBandLevel(2) + 15);
                    bar4.setProgress(mService.getBandLevel(3) + 15);
                    bar5.setProgress(mService.getBandLevel(4) + 15);

                    // Takes the first five entries as band captions, one per slider.
                    String[] Eqnames = mService.getEqName();
                    text1.setText(Eqnames[0]);
                    text2.setText(Eqnames[1]);
                    text3.setText(Eqnames[2]);
                    text4.setText(Eqnames[3]);
                    text5.setText(Eqnames[4]);

                    // Same matching rule as the slider listener: the first preset whose five
                    // levels all equal the service's wins, and otherwise the label reads "user".
                    for (int i = 0; i < presetEqualizers.size(); i++) {
                        final int n = i;
                        if (mService.getBandLevel(0) == presetEqualizers.get(n)
                                .getArg1()
                                && mService.getBandLevel(1) == presetEqualizers
                                .get(n).getArg2()
                                && mService.getBandLevel(2) == presetEqualizers
                                .get(n).getArg3()
                                && mService.getBandLevel(3) == presetEqualizers
                                .get(n).getArg4()
                                && mService.getBandLevel(4) == presetEqualizers
                                .get(n).getArg5()) {
                            preset_tv.setText(presetEqualizers.get(n).getName());
							EQService.PRESET_NAME = presetEqualizers.get(n).getName();
							if(mService!=null)
							mService.updatenotification(true);
                            isUser = false;
                            break;
                        } else {
                            preset_tv.setText(R.string.user);
							EQService.PRESET_NAME = getString(R.string.user);
							if(mService!=null)
							mService.updatenotification(true);
                            isUser = true;
                        }
                    }

                    // Reverb value 0 shows the last name; values 1..6 show names 0..5.
                    int i = mService.getReverb();
					switch (i) {
						case 0:
							reverb_tv.setText(reverb_names[6]);
							break;
						case 1:
							reverb_tv.setText(reverb_names[0]);
							break;
						case 2:
							reverb_tv.setText(reverb_names[1]);
							break;
						case 3:
							reverb_tv.setText(reverb_names[2]);
							break;
						case 4:
							reverb_tv.setText(reverb_names[3]);
							break;
						case 5:
							reverb_tv.setText(reverb_names[4]);
							break;
						case 6:
							reverb_tv.setText(reverb_names[5]);
							break;
					}
					// The angle is minArc + (volume / MAXVOLUME) * Arc. Half of MAXVOLUME, for
					// example, gives minArc + Arc / 2, and zero gives minArc.
					float currentVolume = mService.getCurrentVolume();
					if(currentVolume>0){
						volumeRotatView.setDegree(currentVolume / (float) EQService.MAXVOLUME
								* volumeRotatView.Arc + volumeRotatView.minArc);
						volumeRotatView.invalidate();
						volumeView.setDegree(currentVolume / (float) EQService.MAXVOLUME
								* volumeRotatView.Arc + volumeRotatView.minArc);
						volumeRotatView.setEnabled(true);
					}
					else {

						volumeRotatView.setDegree(volumeRotatView.minArc);
						volumeRotatView.invalidate();
						volumeView.setDegree(volumeRotatView.minArc);
					}

                    volume_tv.setText("" + (int) currentVolume);
                    oldVolume = currentVolume;

					float bass = mService.getBassLevel();
					bassRotatView.setDegree(bass / (float) EQService.MAX_BASS_LEVEL
                            * bassRotatView.Arc + bassRotatView.minArc);
                    bassView.setDegree(bass / (float) EQService.MAX_BASS_LEVEL
                            * bassRotatView.Arc + bassRotatView.minArc);
                    // Seeds the 12-step haptic counter so the first knob move does not vibrate on
                    // an unchanged step.
                    oldBass=(int) (bass / EQService.MAX_BASS_LEVEL*12);

					float vir = mService.getVirtualizer();
					virtualizerRotatView.setDegree(vir / (float) EQService.MAX_VIRTUALIZER_LEVEL
                            * virtualizerRotatView.Arc + virtualizerRotatView.minArc);
                    virtualizerView.setDegree(vir / (float) EQService.MAX_VIRTUALIZER_LEVEL
                            * virtualizerRotatView.Arc + virtualizerRotatView.minArc);
                    oldVirtualizer=(int) (vir / EQService.MAX_VIRTUALIZER_LEVEL*12);

					// EQ off greys out and disables every equalizer control. The on branch here
					// does not re-enable the five bars; mIntentReceiver does that on
					// UPDATE_UI_ACTION.
					if (!mService.getIsEqOn())
					{
						bar1.setEnabled(false);
						bar2.setEnabled(false);
						bar3.setEnabled(false);
						bar4.setEnabled(false);
						bar5.setEnabled(false);

						preset_tv.setEnabled(false);

						eq_off_on_btn.setImageResource(R.drawable.eq_off);

						virtualizerRotatView.setEnabled(false);
						bassRotatView.setEnabled(false);
						reverb_tv.setEnabled(false);
						reverb_tv.setTextColor(Color.rgb(82, 82, 82));
						tv1.setTextColor(Color.rgb(82, 82, 82));
						tv2.setTextColor(Color.rgb(82, 82, 82));
						tv3.setTextColor(Color.rgb(82, 82, 82));
						tv4.setTextColor(Color.rgb(82, 82, 82));
						tv5.setTextColor(Color.rgb(82, 82, 82));
						preset_tv.setTextColor(Color.rgb(82, 82, 82));

						bassView.setImageResource(R.drawable.progress_bar_bg_off);
						virtualizerView.setImageResource(R.drawable.progress_bar_bg_off);
						}
					else
					{
						preset_tv.setEnabled(true);
						eq_off_on_btn.setImageResource(R.drawable.eq_on);
						virtualizerRotatView.setEnabled(true);
						bassRotatView.setEnabled(true);
						reverb_tv.setEnabled(true);
						reverb_tv.setTextColor(Color.rgb(209, 209, 209));
						preset_tv.setTextColor(Color.rgb(209, 209, 209));

						tv1.setTextColor(Color.rgb(255, 255, 255));
						tv2.setTextColor(Color.rgb(255, 255, 255));
						tv3.setTextColor(Color.rgb(255, 255, 255));
						tv4.setTextColor(Color.rgb(255, 255, 255));
						tv5.setTextColor(Color.rgb(255, 255, 255));

						bassView.setImageResource(R.drawable.progress_bar_bg_on);
						virtualizerView.setImageResource(R.drawable.progress_bar_bg_on);
						}

                    if (mIsEnableReverb) {
                        findViewById(R.id.reverb_tv_layout).setVisibility(View.VISIBLE);
                        reverb_tv.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.reverb_tv_layout).setVisibility(View.GONE);
                        reverb_tv.setVisibility(View.GONE);
                    }

                    // Links the inline visualizer once the service is known to be running.
                    visualizerView.link(0);

                    changeVisualizer(null);

					// music is playing: show the fullscreen and more-visualizer buttons
					if (play.getVisibility() == View.GONE)
					{
                        fullscreen.setVisibility(View.VISIBLE);
                        isFullBtnVisible = true;
                        Animation a = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
                        fullscreen.startAnimation(a);
                        moreVisualBtn.setVisibility(View.VISIBLE);
                        moreVisualBtn.startAnimation(a);
					}

					cancelDelayHide();
					hideControllerDelay();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set even when the try block threw, so later slider moves still write to the
				// service.
				isInit = true;
			} else {
                // Reached when asInterface returns null for the binder.
                Toast.makeText(EQActivity.this, "Connect to the service Erro, please try to restart the app.", Toast.LENGTH_LONG).show();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName classname)
		{
			mService = null;
		}
	};


	/** 广播 **/
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		// On a sound-state change, music playing hides play and reveals the overlay buttons with a
		// fresh hide timer; music stopped shows play again.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			/* 如果收到退出的广播,就将此Activity关闭 */
			if (intent.getAction().equals(EQService.EXIT_ACTION))
			{ 
				Toast.makeText(EQActivity.this, getString(R.string.toast_eq_stop), Toast.LENGTH_SHORT).show();
				EQActivity.this.finish();
			}
			else if (intent.getAction().equals(EQService.SOUND_STATE_CHANGE_ACTION))
			{
				if (play != null)
				{
					if (mAudioManager.isMusicActive())
					{
						play.setVisibility(View.GONE);
						fullscreen.setVisibility(View.VISIBLE);
						isFullBtnVisible = true;
						Animation a = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_show);
						fullscreen.startAnimation(a);

						moreVisualBtn.setVisibility(View.VISIBLE);
						moreVisualBtn.startAnimation(a);

						cancelDelayHide();
						hideControllerDelay();
					}
					else
					{
						play.setVisibility(View.VISIBLE);
					}

				}
			}
			else if (intent.getAction().equals(EQService.UPDATE_UI_ACTION))
			{
				// Update-UI applies the service's EQ on/off state to every control; it is skipped
				// while unbound.
				if (mService != null)
				{

					try
					{
						if (!mService.getIsEqOn())
						{
							bar1.setEnabled(false);
							bar2.setEnabled(false);
							bar3.setEnabled(false);
							bar4.setEnabled(false);
							bar5.setEnabled(false);
							preset_tv.setEnabled(false);
							preset_tv.setTextColor(Color.rgb(82, 82, 82));
							reverb_tv.setEnabled(false);
							reverb_tv.setTextColor(Color.rgb(82, 82, 82));
							eq_off_on_btn.setImageResource(R.drawable.eq_off);
							virtualizerRotatView.setEnabled(false);
							bassRotatView.setEnabled(false);
							bassView.setImageResource(R.drawable.progress_bar_bg_off);
							virtualizerView.setImageResource(R.drawable.progress_bar_bg_off);
							tv1.setTextColor(Color.rgb(82, 82, 82));
							tv2.setTextColor(Color.rgb(82, 82, 82));
							tv3.setTextColor(Color.rgb(82, 82, 82));
							tv4.setTextColor(Color.rgb(82, 82, 82));
							tv5.setTextColor(Color.rgb(82, 82, 82));
						}
						else
						{
							bar1.setEnabled(true);
							bar2.setEnabled(true);
							bar3.setEnabled(true);
							bar4.setEnabled(true);
							bar5.setEnabled(true);
							preset_tv.setEnabled(true);
							preset_tv.setTextColor(Color.rgb(209, 209, 209));
							reverb_tv.setEnabled(true);
							reverb_tv.setTextColor(Color.rgb(209, 209, 209));
							tv1.setTextColor(Color.rgb(255, 255, 255));
							tv2.setTextColor(Color.rgb(255, 255, 255));
							tv3.setTextColor(Color.rgb(255, 255, 255));
							tv4.setTextColor(Color.rgb(255, 255, 255));
							tv5.setTextColor(Color.rgb(255, 255, 255));
							eq_off_on_btn.setImageResource(R.drawable.eq_on);
							virtualizerRotatView.setEnabled(true);
							bassRotatView.setEnabled(true);
							virtualizerView.setImageResource(R.drawable.progress_bar_bg_on);
							bassView.setImageResource(R.drawable.progress_bar_bg_on);
						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * A non-null v advances the shared EQService.visualizer_index through 0..3 and wraps: index 3
	 * becomes 4 % 4 = 0. A null v reapplies the current index. Renderers are cleared first so that
	 * exactly one is drawn. With no visualizer view, nothing changes, not even the index.
	 */
	public void changeVisualizer(View v)
	{
        if (visualizerView != null) {
            if (v != null)
                EQService.visualizer_index = ++EQService.visualizer_index % 4;

            switch (EQService.visualizer_index) {
                case 0: {
                    visualizerView.clearRenderers();
                    addBarGraphRenderers();
                    break;
                }
                case 1: {
                    visualizerView.clearRenderers();
                    addCircleBarRenderer();
                    break;
                }
                case 2: {
                    visualizerView.clearRenderers();
                    addLineRenderer();
                    break;
                }
                case 3: {
                    visualizerView.clearRenderers();
                    addCircleRenderer();
                    break;
                }
            }
        }
	}

	/**
	 * Index 0: bar graph in solid blue with a 3 px stroke.
	 */
	private void addBarGraphRenderers()
	{
		Paint paint = new Paint();
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(0, 184, 254));
		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(3, paint, true, mIsEnableColorfulVisualizer);
		visualizerView.addRenderer(barGraphRendererBottom);

	}
	
	private void addCircleBarRenderer()
	{
		Paint paint = new Paint();  
		paint.setStrokeWidth(8f);
		paint.setAntiAlias(true);
		// LIGHTEN blending keeps the brighter pixel where the 32 bars overlap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		paint.setColor(Color.argb(255, 0, 184, 254));
		CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 32, mIsEnableColorfulVisualizer);
		visualizerView.addRenderer(circleBarRenderer);

	}
	
	private void addCircleRenderer()
	{
		Paint paint = new Paint();
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 0, 184, 254));
		CircleRenderer circleRenderer = new CircleRenderer(paint, mIsEnableColorfulVisualizer);
		visualizerView.addRenderer(circleRenderer);

	}
	
	/**
	 * Index 2 pairs a faint 1 px line (alpha 99) with an opaque 5 px flash paint.
	 */
	private void addLineRenderer()
	{

		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(99, 0, 184, 254));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(255, 0, 184, 254));
		LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, mIsEnableColorfulVisualizer);
		visualizerView.addRenderer(lineRenderer);
	}

	/**
	 * Drops any pending hide. Callers follow it with hideControllerDelay so that only the most
	 * recent 3 s timer fires.
	 */
	public void cancelDelayHide() {
        hideControllerHandler.removeMessages(HIDE_CONTROLLER);
    }

    /**
     * Posts HIDE_CONTROLLER after TIME milliseconds (3000).
     */
    public void hideControllerDelay() {
        hideControllerHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, TIME);
    }

    /**
     * Fades out the inline full-screen and more-visualizer buttons, and the popup's unfull button
     * if the popup is showing. It clears the flags that the touch and click listeners read.
     */
    private void hideController() {
		if (fullscreen.getVisibility() == View.VISIBLE)
		{
			Animation a = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_dismis);
			fullscreen.startAnimation(a);
			fullscreen.setVisibility(View.GONE);
			moreVisualBtn.setVisibility(View.GONE);
			moreVisualBtn.startAnimation(a);
			isFullBtnVisible = false;
		}
		if (visualizerPopupWindow != null && visualizerPopupWindow.isShowing()
				&& unFullscreen.getVisibility() == View.VISIBLE)
		{
			Animation a = AnimationUtils.loadAnimation(EQActivity.this, R.anim.full_btn_dismis);
			unFullscreen.startAnimation(a);
			unFullscreen.setVisibility(View.GONE);
			isUnFullBtnVisible = false;
		}

    }
    /**
     * Read by mVisualizerTouchListener and mVisualizerListener to decide whether a tap reveals the
     * buttons or cycles the renderer.
     */
    private boolean isFullBtnVisible = false, isUnFullBtnVisible = false;
    	/**
    	 * Created on the activity's construction thread, so hideController runs on the UI thread.
    	 */
    	Handler hideControllerHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			case HIDE_CONTROLLER:
    				hideController();
    				break;
    			default:
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	};

    	/**
    	 * Last volume step sent to the service. The volume knob compares its int step with it to
    	 * skip repeated writes.
    	 */
    	float oldVolume ; 
    	/**
    	 * Raises the service volume by one step, up to MAXVOLUME, and moves the knob with the same
    	 * formula as onServiceConnected. At MAXVOLUME nothing changes.
    	 */
    	private void upVolume() {
    		if (mService == null) return;
    		try {
    			int now = mService.getCurrentVolume();
    			if (now < EQService.MAXVOLUME) {
    				now++;
    				mService.setVolume(now);
					volumeRotatView.setDegree((float) now * 1 / (float) EQService.MAXVOLUME
							* volumeRotatView.Arc + volumeRotatView.minArc);
					volumeRotatView.invalidate();
					volumeView.setDegree((float) now * 1 / (float) EQService.MAXVOLUME * volumeRotatView.Arc
							+ volumeRotatView.minArc);
					volume_tv.setText("" + now);
					oldVolume = now;
				}
			} catch (RemoteException e) {

			}
		}

		private void downVolume() {
    		if (mService == null) return;
    		try {
    			int now = mService.getCurrentVolume();
    			// Stops at 0, so the volume never goes below zero from the keys.
    			if (now > 0) {
    				now--;
    				mService.setVolume(now);

					volumeRotatView.setDegree((float) now * 1 / (float) EQService.MAXVOLUME * volumeRotatView.Arc
							+ volumeRotatView.minArc);
					volumeRotatView.invalidate();
					volumeView.setDegree((float) now * 1 / (float) EQService.MAXVOLUME * volumeRotatView.Arc
							+ volumeRotatView.minArc);
					volume_tv.setText("" + now);
	    			oldVolume = now;
				}
			} catch (RemoteException e) {

			}
		}

		/**
		 * Volume keys are consumed and routed to the service volume instead of the system stream;
		 * every other key goes to the default handling.
		 */
		@Override
    	public boolean onKeyDown(int keyCode, KeyEvent event) {
    		boolean consumed = true;
    		switch (keyCode) {
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			upVolume();
    			break;
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    			 downVolume();
    			break;

    		default:
    			consumed = super.onKeyDown(keyCode, event);
    			break;
    		}
    		return consumed;
    	}

    Handler mHandler = new Handler();
    /**
     * Polls every 50 ms until viewFlipper has a non-zero size. Then it sizes the slider padding,
     * thumb offset and background margins from the thumb width, and binds to the service.
     */
    Runnable layoutAndBindRunnable = new Runnable() {

        @Override
        @SuppressWarnings("deprecation")
		public void run() {
            View view = findViewById(R.id.viewFlipper);
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {

				// Removes any duplicate posting so the setup and bind run once.
				mHandler.removeCallbacks(this);
				mIsVibration =  settings.getBoolean("enable_vibration", true);
                int newH;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // getThumb needs JELLY_BEAN. The inset is 30% of the thumb width, for example
                    // a 60 px thumb gives 18 px. When that yields 0, it falls back to 15 dp
                    // rounded, for example 30 px at density 2.0.
                    newH = (int) (0.3 * bar1.getThumb().getBounds().width() + 0);

                    if (newH == 0)
                        newH = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
                } else {
                    newH = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
                }
                if (newH == 0)
                    newH = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);

                // All five background views get this single LayoutParams object, so they share the
                // same margins.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bar1_bg.getLayoutParams();
                params.setMargins(0, newH, 0, newH);
                bar1.setThumbOffset(newH);
                bar1.setPadding(newH, 0, newH, 0);
                bar1_bg.setLayoutParams(params);
                bar2.setThumbOffset(newH);
                bar2.setPadding(newH, 0, newH, 0);
                bar2_bg.setLayoutParams(params);
                bar3.setThumbOffset(newH);
                bar3.setPadding(newH, 0, newH, 0);
                bar3_bg.setLayoutParams(params);
                bar4.setThumbOffset(newH);
                bar4.setPadding(newH, 0, newH, 0);
                bar4_bg.setLayoutParams(params);
                bar5.setThumbOffset(newH);
                bar5.setPadding(newH, 0, newH, 0);
                bar5_bg.setLayoutParams(params);

				// A null token means the bind failed, and the screen closes instead of running
				// without a service.
				mToken = EqualizerUtils.bindToService(EQActivity.this, osc);
                if (mToken == null) {
                    finish();
                }
			} else {
                mHandler.postDelayed(this, 50);
            }
        }
    };

}
