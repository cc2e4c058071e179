/*
 * Shows and drives the equalizer screen: five band sliders, bass and virtualizer knobs, a reverb
 * picker, an on/off button and a list of saved presets, all applied through the IEqualizerService
 * binder of EQService. onCreate starts the service when needed, reads preferences, builds the
 * views and posts layoutAndBindRunnable, which waits for layout, sizes the sliders and binds.
 * onServiceConnected then loads the service's current levels into the controls and sets isInit;
 * after that, slider moves are written back to the service. Presets come from DBManager and are
 * compared with the live band levels to decide whether the preset label shows a preset name or the
 * "user" label, which is also copied to EQService.PRESET_NAME and pushed to the notification. A
 * broadcast receiver follows service exit and on/off changes, and a preference listener follows
 * the vibration and reverb settings.
 */
package kx.com.app.equalizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import io.bandelapps.bassboost.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.coocent.android.xmlparser.GiftActivity;
import net.coocent.android.xmlparser.PromotionSDK;
import net.coocent.android.xmlparser.SystemUtil;

/**
 * 均衡调节
 */
@SuppressLint("NewApi")
public class EqualizerActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private boolean isNoAdVersion = false;
    private static final String IS_NOT_AD_VERSION = "EQ_BASS_NO_AD_VERSION";
    /**
     * Static, so every instance and any other class read one shared value; onCreate reloads these
     * three from the default preferences, and onSharedPreferenceChanged keeps mIsEnableReverb
     * current.
     */
    public static boolean mIsEnableReverb = true;
    public static boolean mIsEnableColorfulVisualizer = false;
    public static boolean mIsAutostart = false;
    SharedPreferences settings;
    private SeekBar bar1, bar2, bar3, bar4, bar5;
    private View bar1_bg, bar2_bg, bar3_bg, bar4_bg, bar5_bg;
    private RotatView virtualizerRotatView, bassRotatView;
    private TextView tv1, tv2, tv3, tv4, tv5;
    private TextView text1, text2, text3, text4, text5;
    ArcProgressView bassView_bg, virtualizerView_bg, bassView, virtualizerView;
    /**
     * Last step index of each knob on a 12-step scale (knob fraction times 12, truncated); the
     * knob listeners vibrate when the index changes, and onServiceConnected seeds both from the
     * service levels.
     */
    int oldBass, oldVirtualizer;
    /**
     * True while the live band levels match no stored preset, so the "user" label is shown;
     * initPresetPopupWindow shows the save-as-preset row only in that state.
     */
    boolean isUser = false;
    /**
     * Binder proxy to EQService; null until onServiceConnected runs and null again after
     * onServiceDisconnected.
     */
    private IEqualizerService mService = null;
    Vibrator vb;
    private ImageView eq_off_on_btn;
    private TextView reverb_tv;
    private TextView preset_tv;
    private PopupWindow presetPopupWindow;
    private PopupWindow reverbPopupWindow;
    private ListView preset_list;
    private ListView reverb_list;
    private TextView preset_save_user;
    private DBManager DbMgr;
    private List<PresetEqualizer> presetEqualizers;
    private String[] reverb_names;
    private DrawerLayout drawerMenuLayout;
    private ListView left_drawerList;
    private View menu_btn;
    private View back_btn;
    /**
     * When mIsStartEqualizerFirst is true the screen acts as the entry screen, with the menu
     * button and drawer; otherwise the back button is shown and leaving goes to AudioActivity.
     */
    private boolean mIsShowEqLayoutFirst = false;
    /**
     * Gates every tick vibration in this class; read in layoutAndBindRunnable and refreshed by
     * onSharedPreferenceChanged, so it stays false until the first layout has been measured.
     */
    private boolean mIsVibration = false;
    private boolean mIsStartEqualizerFromNotification = false;
    private boolean mIsStartEqualizerFirst = false;

    private Dialog dlg;
    private View v;
    private View cancel, ok;
    private AudioManager mAudioManager;

    RelativeLayout bar1_layout;
    boolean isExiting = false;
    View onClickView = null;
    /**
     * False until onServiceConnected has loaded the controls. The slider listeners write to the
     * service only when it is true, so the setProgress calls made while loading the service's own
     * levels are not written back; tick vibrations also wait for it.
     */
    private boolean isInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started before super.onCreate so the service is running before the binding made later in
        // layoutAndBindRunnable.
        if (!EQService.IS_EQSERVICE_ACTIVE) {
            startService(new Intent(this, EQService.class));
        }

        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(this);
        // These screen-mode flags are read once here; the preference listener later refreshes only
        // vibration, the notification flag and reverb.
        mIsStartEqualizerFirst = settings.getBoolean("start_equalizer_first", false);
        mIsStartEqualizerFromNotification = settings.getBoolean("start_equalizer_from_notification", false);
        mIsAutostart = settings.getBoolean("auto_start_on_boot", false);
        mIsEnableReverb = settings.getBoolean("enable_reverb", true);
        mIsEnableColorfulVisualizer = settings.getBoolean("enable_colorful_visualizer", false);

        // On API 21 and up the content is drawn behind transparent status and navigation bars: the
        // translucent flags are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added, because
        // setStatusBarColor and setNavigationBarColor take effect only under that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // These layout flags let the content extend under both bars while keeping the layout
            // stable when the bars show or hide.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        SystemUtil.initSystemBar(this);

        setContentView(R.layout.equalizer_full_layout);
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        DbMgr = new DBManager(this);
        // Initial preset list used by onServiceConnected and the slider listeners for name
        // matching; initPresetPopupWindow and the delete handler query it again so matching
        // follows the current database rows.
        presetEqualizers = DbMgr.query();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(EQService.EXIT_ACTION);
        commandFilter.addAction(EQService.UPDATE_UI_ACTION);
        commandFilter.addAction(EQService.SOUND_STATE_CHANGE_ACTION);
        // Registered here and unregistered in onDestroy; the receiver only reacts to EXIT_ACTION
        // and UPDATE_UI_ACTION.
        registerReceiver(mIntentReceiver, commandFilter);
        // initView must run before the posted runnable, because layoutAndBindRunnable and
        // onServiceConnected both use the view fields it assigns.
        initView();
        // Posting defers the sizing and binding until after the view hierarchy has had a layout
        // pass; the runnable keeps re-posting itself until the top layout has a size.
        mHandler.post(layoutAndBindRunnable);
    }

    /**
     * Builds an intent for this app's system details page: on API 9 and up through
     * ACTION_APPLICATION_DETAILS_SETTINGS with a package URI, on API 8 and below through an
     * explicit settings component that takes the package name as an extra; FLAG_ACTIVITY_NEW_TASK
     * allows starting it outside an activity task.
     */
    private Intent getAppDetailSettingsIntent(Context context) {
        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName",
                    getPackageName());
        }
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics agent sees each foreground period of
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // isInit is cleared first so slider callbacks during teardown stop writing to the service;
        // the lines after it undo, one by one, the binding, receiver, preference listener and
        // posted runnable set up in onCreate and layoutAndBindRunnable.
        isInit = false;
        // mToken stays null when destroy happens before layoutAndBindRunnable bound the service.
        if (mToken != null) EqualizerUtils.unbindFromService(mToken);
        if (mIntentReceiver != null) unregisterReceiver(mIntentReceiver);
        settings.unregisterOnSharedPreferenceChangeListener(this);
        // Drops the polling runnable in case the top layout was never measured before the activity
        // ends.
        mHandler.removeCallbacks(layoutAndBindRunnable);
        // Matches PromotionSDK.init, which initView calls only in start-first mode.
        if (mIsStartEqualizerFirst) PromotionSDK.onDes();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view by identity with a stored field.
        if (v == cancel)
            dlg.cancel();
        else if (v == ok) {
            // Tries the launch intent of the com.android.vending package, turned into ACTION_VIEW
            // on the market URI; when that package is absent getLaunchIntentForPackage returns
            // null, the resulting exception is caught, and a plain ACTION_VIEW on the same URI is
            // started instead.
            final String marketUrl = "market://details?id=music.bassbooster.equalizer.pay";
            dlg.cancel();
            try {
                Uri uri = Uri.parse(marketUrl);
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending").setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception ex) {
                Uri uri = Uri.parse(marketUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } else if (v == menu_btn) {
            if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerMenuLayout.closeDrawers();
            } else {
                drawerMenuLayout.openDrawer(Gravity.LEFT);
            }
        } else if (v == back_btn) {
            startActivity(new Intent(this, AudioActivity.class));
            finish();
        } else if (v == eq_off_on_btn) {

            try {
                // A click before binding is ignored. The toggle only flips the service state; in
                // this class the button image and enabled states are repainted by
                // onServiceConnected and the receiver's UPDATE_UI_ACTION branch.
                if (mService == null) return;

                mService.setEqualizer(!mService.getIsEqOn());

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (v == preset_tv) {
            // The preset popup is rebuilt on every opening so its list reflects the database and
            // the current isUser state.
            if (presetPopupWindow != null && presetPopupWindow.isShowing()) {
                presetPopupWindow.dismiss();
            } else {
                initPresetPopupWindow();
                presetPopupWindow.showAsDropDown(v, 0, 0);
            }
        } else if (v == reverb_tv) {

            // The reverb window itself is created only on the first call and reused afterwards, so
            // isShowing below refers to the one window the user sees.
            initReverbPopupWindow();
            if (reverbPopupWindow.isShowing()) {
                reverbPopupWindow.dismiss();
            } else {
                reverbPopupWindow.showAsDropDown(v, 0, 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Outside start-first mode back returns to AudioActivity and closes this screen; in
        // start-first mode it first closes an open drawer and otherwise calls
        // PromotionSDK.exitWithRate.
        if (!mIsStartEqualizerFirst) {
            startActivity(new Intent(this, AudioActivity.class));
            finish();
        } else {

            if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerMenuLayout.closeDrawers();
            } else {
                PromotionSDK.exitWithRate();
            }
        }
    }

    /**
     * Finds the views and attaches the listeners before the service is bound, so every listener
     * set here has to cope with mService still being null.
     */
    public void initView() {
        vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        reverb_tv = (TextView) findViewById(R.id.reverb);
        reverb_tv.setOnClickListener(this);

        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        left_drawerList = (ListView) findViewById(R.id.left_drawer);
        menu_btn = findViewById(R.id.menu_btn);
        back_btn = findViewById(R.id.back_btn);

        // Start-first mode shows the menu button and fills the drawer from getData, with clicks
        // handled by onItemClick; the other mode shows only the back button.
        if (mIsStartEqualizerFirst) {

            drawerMenuLayout.setEnabled(true);
            menu_btn.setVisibility(View.VISIBLE);
            back_btn.setVisibility(View.GONE);
            menu_btn.setOnClickListener(this);

            SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.slidedrawer_list_item, new String[]{"title", "img"},
                    new int[]{R.id.title, R.id.img});
            left_drawerList.setAdapter(adapter);
            left_drawerList.setOnItemClickListener(this);

            PromotionSDK.init(null, EqualizerActivity.this, "mediagift.xml");

        } else {
            drawerMenuLayout.setEnabled(true);
            menu_btn.setVisibility(View.GONE);
            back_btn.setVisibility(View.VISIBLE);
            back_btn.setOnClickListener(this);
        }

        // Outside start-first mode any drawer state change, such as an edge swipe, closes the
        // drawer at once, so it never stays open; in start-first mode the callbacks do nothing.
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int arg0) {
                if (!mIsStartEqualizerFirst) {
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


        preset_tv = (TextView) findViewById(R.id.preset_tv);
        preset_tv.setOnClickListener(this);
        eq_off_on_btn = (ImageView) findViewById(R.id.eq_off_on_btn);
        eq_off_on_btn.setOnClickListener(this);

        bassRotatView = (RotatView) findViewById(R.id.bassRotatView);
        bassRotatView.setArc(45);
        bassRotatView.setOnChangeListener(new RotatView.OnChangeListener() {

            @Override
            public void onChange(float DataDegree) {
                try {

                    // Step index on a 12-step scale; for example a knob fraction of 0.5 gives 6,
                    // and if oldBass was 5 one 15 ms tick fires and 6 is stored.
                    int now = (int) (bassRotatView.getDeta_degree() * 12);

                    if (oldBass != now) {
                        if (mIsVibration && isInit) {
                            vb.vibrate(new long[]{0, 15}, -1);
                        }
                        oldBass = now;

                    }

                    // The level sent is the knob fraction times EQService.MAX_BASS_LEVEL,
                    // truncated; unlike the sliders this write is not gated by isInit, only by the
                    // service being bound.
                    if (mService != null)
                        mService.setBassLevel((int) (bassRotatView.getDeta_degree() * EQService.MAX_BASS_LEVEL));

                    // The foreground arc follows the knob's raw degree, using the same degree that
                    // onServiceConnected sets on both views.
                    bassView.setDegree(bassRotatView.getDegree());

                    // An extra tick fires whenever the integer part of the degree is a multiple of
                    // 22 (0, 22, 44, ...), so one change can tick twice together with the step
                    // check above.
                    if ((int) bassRotatView.getDegree() % 22 == 0) {
                        if (mIsVibration && isInit) {
                            vb.vibrate(new long[]{0, 15}, -1);
                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });


        virtualizerRotatView = (RotatView) findViewById(R.id.virtualizerRotatView);
        virtualizerRotatView.setArc(45);
        virtualizerRotatView.setOnChangeListener(new RotatView.OnChangeListener() {
            @Override
            public void onChange(float DataDegree) {
                //增加震动
                try {

                    // Same 12-step tick scale as the bass knob, tracked in oldVirtualizer.
                    int now = (int) (virtualizerRotatView.getDeta_degree() * 12);

                    if (oldVirtualizer != now) {
                        if (mIsVibration && isInit) {
                            vb.vibrate(new long[]{0, 15}, -1);
                        }
                        oldVirtualizer = now;

                    }

                    // Level sent is the knob fraction times EQService.MAX_VIRTUALIZER_LEVEL,
                    // truncated, written whenever the service is bound.
                    if (mService != null)
                        mService.setVirtualizer((int) (virtualizerRotatView.getDeta_degree() * EQService.MAX_VIRTUALIZER_LEVEL));


                    // The virtualizer arc mirrors the knob degree, as the bass arc does for the
                    // bass knob.
                    virtualizerView.setDegree(virtualizerRotatView.getDegree());

                    if ((int) virtualizerRotatView.getDegree() % 22 == 0) {
                        if (mIsVibration && isInit) {
                            vb.vibrate(new long[]{0, 15}, -1);
                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

        });

        // The background arcs are drawn full circle as a fixed track; only bassView and
        // virtualizerView move with the knobs.
        bassView_bg = (ArcProgressView) findViewById(R.id.bassboot_level_bg);
        bassView_bg.setImageResource(R.drawable.full_progress_bar_bg);
        bassView_bg.setDegree(360);

        virtualizerView_bg = (ArcProgressView) findViewById(R.id.virtualizer_level_bg);
        virtualizerView_bg.setImageResource(R.drawable.full_progress_bar_bg);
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
        // Order matters: list positions 0 to 5 stand for reverb ids 1 to 6 and position 6 for id
        // 0, as the reverb popup and onServiceConnected map them.
        reverb_names = getResources().getStringArray(R.array.reverb_valune);

        // Arrays let one loop attach a listener per bar, with the loop index used as the band
        // number and as the label index.
        final SeekBar[] eq_bars = new SeekBar[]{bar1, bar2, bar3, bar4, bar5};
        final TextView[] tvs = new TextView[]{tv1, tv2, tv3, tv4, tv5};

        for (int i = 0; i < eq_bars.length; i++) {
            // Captured as final for the anonymous listener: bar i always writes band i and updates
            // label i.
            final int index = i;
            eq_bars[index].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar VerticalSeekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar VerticalSeekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar VerticalSeekBar,
                                              int progress, boolean fromUser) {

                    try {
                        // Writes only after isInit, so the loading setProgress calls in
                        // onServiceConnected are not echoed back. Band level is progress minus 15;
                        // with max 30 the range is -15 to 15, for example progress 18 sends level
                        // 3.
                        if (mService != null && isInit) {

                            mService.setBandLevel(index, progress - 15);

                            // After each write all five service levels are compared with each
                            // stored preset; the first full match shows its name, clears isUser
                            // and stops. A mismatching row sets the "user" label, which a later
                            // match overwrites: levels (3,0,0,0,0) against rows (0,0,0,0,0) then
                            // (3,0,0,0,0) end on the second row's name. With no presets the label
                            // is left unchanged.
                            for (int j = 0; j < presetEqualizers.size(); j++) {
                                final int index = j;
                                if (mService.getBandLevel(0) == presetEqualizers.get(index).getArg1()
                                        && mService.getBandLevel(1) == presetEqualizers.get(index).getArg2()
                                        && mService.getBandLevel(2) == presetEqualizers.get(index).getArg3()
                                        && mService.getBandLevel(3) == presetEqualizers.get(index).getArg4()
                                        && mService.getBandLevel(4) == presetEqualizers.get(index).getArg5()) {

                                    preset_tv.setText(presetEqualizers.get(index).getName());
                                    EQService.PRESET_NAME = presetEqualizers.get(index).getName();
                                    if (mService != null)
                                        mService.updatenotification(true);
                                    isUser = false;
                                    break;
                                } else if (isInit) {
                                    preset_tv.setText(R.string.user);
                                    EQService.PRESET_NAME = getString(R.string.user);
                                    if (mService != null)
                                        mService.updatenotification(true);
                                    isUser = true;
                                }
                            }


                        }
                        // Labels hold the plain band level, because the save-preset dialog parses
                        // these texts back into integers with Integer.parseInt.
                        tvs[index].setText("" + (progress - 15));

                        if (mIsVibration && isInit) {
                            vb.vibrate(new long[]{0, 15}, -1);
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Wraps each reverb name in a map under "title", the key the SimpleAdapter in
     * initReverbPopupWindow binds to the row text view.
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

    /**
     * Rebuilds the reverb list and its click handler on each call; the popup window is created
     * around that list only when it does not exist yet.
     */
    private void initReverbPopupWindow() {
        View reverbWindowView = this.getLayoutInflater().inflate(R.layout.preset_list_layout, null);
        reverb_list = (ListView) reverbWindowView.findViewById(R.id.preset_list);

        SimpleAdapter adapter = new SimpleAdapter(this, getReverbData(),
                R.layout.reverb_item, new String[]{"title"},
                new int[]{R.id.preset_name});
        reverb_list.setAdapter(adapter);
        reverb_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A 20 ms tick, gated only by the vibration preference, since the popup can only
                // open after layout.
                if (mIsVibration) {
                    vb.vibrate(new long[]{0, 20}, -1);
                }
                reverb_tv.setText(reverb_names[position]);
                if (reverbPopupWindow.isShowing())
                    reverbPopupWindow.dismiss();
                // Position to reverb id: positions 0 to 5 send ids 1 to 6 and position 6 sends 0;
                // onServiceConnected and onSharedPreferenceChanged apply the inverse, so picking
                // position 2 sends 3, which is later shown as reverb_names[2].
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

        // Sized to the current width of reverb_tv; outside-touchable plus a background drawable
        // plus focusable lets a touch outside or the back key dismiss the window.
        if (reverbPopupWindow == null) {
            reverbPopupWindow = new PopupWindow(reverbWindowView, reverb_tv.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            reverbPopupWindow.setOutsideTouchable(true);
            reverbPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            reverbPopupWindow.setFocusable(true);
            reverbPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
        }

    }

    /**
     * Builds a new preset popup on every opening, first querying the database again so positions
     * in the handlers below index the same list the adapter shows.
     */
    private void initPresetPopupWindow() {
        presetPopupWindow = null;
        presetEqualizers = DbMgr.query();
        View presetWindowView = this.getLayoutInflater().inflate(R.layout.preset_list_layout, null);
        preset_list = (ListView) presetWindowView.findViewById(R.id.preset_list);
        preset_save_user = (TextView) presetWindowView.findViewById(R.id.save_user);
        // The save-as-preset row closes the popup and opens a name dialog that stores the current
        // band levels under the entered name.
        preset_save_user.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (presetPopupWindow.isShowing()) presetPopupWindow.dismiss();

                final Dialog dlg = new Dialog(EqualizerActivity.this);
                dlg.show();
                dlg.setCanceledOnTouchOutside(false);
                Window window = dlg.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                View saveDialogView = LayoutInflater.from(EqualizerActivity.this).inflate(R.layout.save_preset, null);
                window.setContentView(saveDialogView);
                final EditText etv = (EditText) saveDialogView.findViewById(R.id.rename_etv);
                etv.requestFocus();
                // Forces the soft keyboard up for the name field; the save, overwrite and cancel
                // handlers each hide it again before dismissing.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etv, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                saveDialogView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty name only shows a hint toast and keeps the dialog open. The
                        // five levels come from the bar labels tv1 to tv5, which hold plain
                        // integers.
                        if (!etv.getText().toString().equals("")) {
                            final PresetEqualizer p = new PresetEqualizer();

                            p.setName(etv.getText().toString());
                            p.setArg1(Integer.parseInt(tv1.getText().toString()));
                            p.setArg2(Integer.parseInt(tv2.getText().toString()));
                            p.setArg3(Integer.parseInt(tv3.getText().toString()));
                            p.setArg4(Integer.parseInt(tv4.getText().toString()));
                            p.setArg5(Integer.parseInt(tv5.getText().toString()));
                            try {
                                // DbMgr.add throws on a duplicate name; the catch below detects
                                // that case by a message starting with "UNIQUE", and
                                // String.valueOf turns a null message into "null" so startsWith
                                // cannot throw.
                                DbMgr.add(p);
                                preset_tv.setText(etv.getText().toString());
                                EQService.PRESET_NAME = etv.getText().toString();
                                if (mService != null) mService.updatenotification(true);
                                isUser = false;
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(
                                            etv.getWindowToken(), 0);
                                }
                                dlg.dismiss();

                            } catch (Exception e) {
                                // On a duplicate a second dialog asks to overwrite. Overwrite
                                // stores the current levels under the entered name and closes both
                                // dialogs; cancel closes only the second dialog, leaving the name
                                // dialog open for another name. Exceptions with any other message
                                // leave the name dialog open without a message.
                                if (String.valueOf(e.getMessage()).startsWith("UNIQUE")) {
                                    final Dialog dlg1 = new Dialog(EqualizerActivity.this);
                                    dlg1.show();
                                    dlg1.setCanceledOnTouchOutside(false);

                                    Window window = dlg1.getWindow();
                                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                    View replaceDialogView = LayoutInflater.from(EqualizerActivity.this).inflate(R.layout.replace_preset, null);
                                    window.setContentView(replaceDialogView);
                                    final View overwrite = replaceDialogView.findViewById(R.id.replace);
                                    overwrite.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            PresetEqualizer p = new PresetEqualizer();

                                            p.setName(etv.getText().toString());
                                            p.setArg1(Integer.parseInt(tv1.getText().toString()));
                                            p.setArg2(Integer.parseInt(tv2.getText().toString()));
                                            p.setArg3(Integer.parseInt(tv3.getText().toString()));
                                            p.setArg4(Integer.parseInt(tv4.getText().toString()));
                                            p.setArg5(Integer.parseInt(tv5.getText().toString()));
                                            // Rebuilds the preset from the current labels and
                                            // passes it with the entered name to DbMgr.update,
                                            // then shows that name as the active preset.
                                            DbMgr.update(p, etv.getText().toString());
                                            preset_tv.setText(etv.getText().toString());
                                            EQService.PRESET_NAME = etv.getText().toString();

                                            try {
                                                if (mService != null) mService.updatenotification(true);
                                            } catch (RemoteException e1) {

                                            }

                                            isUser = false;

                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            if (imm.isActive()) {
                                                imm.hideSoftInputFromWindow(
                                                        overwrite.getWindowToken(), 0);
                                            }
                                            dlg1.dismiss();
                                            dlg.dismiss();
                                        }
                                    });

                                    replaceDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dlg1.cancel();
                                        }
                                    });
                                }
                            }
                        } else
                            Toast.makeText(EqualizerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                    }
                });
                saveDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(
                                    etv.getWindowToken(), 0);
                        }
                        dlg.dismiss();
                    }
                });
            }
        });

        // The save row is shown only when the current levels match no stored preset.
        if (isUser) {
            preset_save_user.setVisibility(View.VISIBLE);
        } else {
            preset_save_user.setVisibility(View.GONE);
        }

        // The adapter and the click handlers share presetEqualizers, so a list position selects
        // the same row in both.
        presetListAdapter adapter = new presetListAdapter(this, presetEqualizers);

        preset_list.setAdapter(adapter);
        preset_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The name and isUser are set first; the setProgress calls below then fire the bar
                // listeners, which write each band to the service and rerun the name matching. A
                // bar already at the target value fires no callback.
                preset_tv.setText(presetEqualizers.get(position).getName());
                EQService.PRESET_NAME = presetEqualizers.get(position).getName();
                isUser = false;
                if (presetPopupWindow.isShowing()) presetPopupWindow.dismiss();
                try {
                    if (mService != null) mService.updatenotification(true);
                    final SeekBar[] bar = new SeekBar[]{bar1, bar2, bar3, bar4, bar5};

                    // Level plus 15 gives slider progress; for example a stored level of -4
                    // becomes progress 11.
                    bar[0].setProgress(presetEqualizers.get(position).getArg1() + 15);
                    bar[1].setProgress(presetEqualizers.get(position).getArg2() + 15);
                    bar[2].setProgress(presetEqualizers.get(position).getArg3() + 15);
                    bar[3].setProgress(presetEqualizers.get(position).getArg4() + 15);
                    bar[4].setProgress(presetEqualizers.get(position).getArg5() + 15);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // A long press opens an edit dialog that renames or deletes the pressed preset.
        preset_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mIsVibration) {
                    vb.vibrate(new long[]{0, 30}, -1);
                }
                if (presetPopupWindow.isShowing()) presetPopupWindow.dismiss();

                final int i = position;
                final Dialog dlg = new Dialog(EqualizerActivity.this);
                dlg.show();
                dlg.setCanceledOnTouchOutside(false);
                Window window = dlg.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                View editDialogView = LayoutInflater.from(EqualizerActivity.this).inflate(R.layout.edit_preset, null);
                window.setContentView(editDialogView);
                final EditText etv = (EditText) editDialogView.findViewById(R.id.rename_etv);
                etv.setText(presetEqualizers.get(position).getName());
                etv.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etv, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                editDialogView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Deletes the row; when it was the shown preset the label falls back to
                        // "user" and isUser is set, then the list is queried again. The open popup
                        // is gone by now, and the next opening builds a fresh one.
                        DbMgr.delete(presetEqualizers.get(i));

                        if (preset_tv.getText().equals(presetEqualizers.get(i).getName())) {
                            preset_tv.setText(R.string.user);
                            EQService.PRESET_NAME = getString(R.string.user);

                            if (mService != null) {
                                try {
                                    mService.updatenotification(true);
                                } catch (RemoteException e) {

                                }
                            }
                            isUser = true;
                        }
                        presetEqualizers = DbMgr.query();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(
                                    etv.getWindowToken(), 0);
                        }
                        dlg.dismiss();
                    }
                });
                editDialogView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (!etv.getText().toString().equals("")) {
                            try {
                                // Renames the pressed preset to the entered name; when it was the
                                // shown preset the label and PRESET_NAME follow. A duplicate name
                                // shows a toast and keeps the dialog open.
                                DbMgr.update(presetEqualizers.get(i), etv.getText().toString());
                                if (preset_tv.getText().equals(presetEqualizers.get(i).getName())) {
                                    preset_tv.setText(etv.getText().toString());
                                    EQService.PRESET_NAME = etv.getText().toString();
                                    if (mService != null) mService.updatenotification(true);
                                    isUser = false;
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(
                                            etv.getWindowToken(), 0);
                                }
                                dlg.dismiss();

                            } catch (Exception e) {
                                if (String.valueOf(e.getMessage()).startsWith("UNIQUE")) {
                                    Toast.makeText(EqualizerActivity.this, getString(R.string.toast_isHavePreset), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else
                            Toast.makeText(EqualizerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                    }
                });

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // A new window per call, sized to the current width of preset_tv and dismissed by an
        // outside touch or the back key in the same way as the reverb window.
        presetPopupWindow = new PopupWindow(presetWindowView, preset_tv.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        presetPopupWindow.setOutsideTouchable(true);
        presetPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        presetPopupWindow.setFocusable(true);
        presetPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
    }


    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    Handler mHandler = new Handler();


    /**
     * Token from EqualizerUtils.bindToService; null means binding failed and the activity
     * finishes, and onDestroy unbinds with it.
     */
    private EqualizerUtils.ServiceToken mToken;
    /**
     * Connection callbacks for the binding made in layoutAndBindRunnable; the controls are filled
     * from the service here.
     */
    private ServiceConnection osc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // Wraps the binder so the controls can call the service through the AIDL interface.
            mService = IEqualizerService.Stub.asInterface(obj);
            if (mService != null) {
                EQService.is_First_start_Service = false;
                try {

                    // Max 30 gives 31 slider positions, which the offset of 15 maps to band levels
                    // -15 to 15.
                    bar1.setMax(30);
                    bar2.setMax(30);
                    bar3.setMax(30);
                    bar4.setMax(30);
                    bar5.setMax(30);

                    // Reverse of the bar listener's mapping: a band level of -3 becomes progress 12.
                    bar1.setProgress(mService.getBandLevel(0) + 15);
                    bar2.setProgress(mService.getBandLevel(1) + 15);
                    bar3.setProgress(mService.getBandLevel(2) + 15);
                    bar4.setProgress(mService.getBandLevel(3) + 15);
                    bar5.setProgress(mService.getBandLevel(4) + 15);

                    // Band names from the service label the five bars; only the first five entries
                    // are read.
                    String Eqnames[] = mService.getEqName();
                    text1.setText(Eqnames[0]);
                    text2.setText(Eqnames[1]);
                    text3.setText(Eqnames[2]);
                    text4.setText(Eqnames[3]);
                    text5.setText(Eqnames[4]);

                    // Same matching as the slider listener, run once on connect to choose between
                    // a preset name and the "user" label.
                    for (int j = 0; j < presetEqualizers.size(); j++) {
                        final int index = j;
                        if (mService.getBandLevel(0) == presetEqualizers.get(index).getArg1()
                                && mService.getBandLevel(1) == presetEqualizers.get(index).getArg2()
                                && mService.getBandLevel(2) == presetEqualizers.get(index).getArg3()
                                && mService.getBandLevel(3) == presetEqualizers.get(index).getArg4()
                                && mService.getBandLevel(4) == presetEqualizers.get(index).getArg5()) {

                            preset_tv.setText(presetEqualizers.get(index).getName());
                            EQService.PRESET_NAME = presetEqualizers.get(index).getName();
                            if (mService != null) mService.updatenotification(true);

                            isUser = false;
                            break;
                        } else {
                            preset_tv.setText(R.string.user);
                            EQService.PRESET_NAME = getString(R.string.user);
                            if (mService != null) mService.updatenotification(true);

                            isUser = true;
                        }
                    }
                    // Inverse of the reverb popup mapping: id 0 shows reverb_names[6] and id n
                    // from 1 to 6 shows reverb_names[n-1]; any other id leaves the text unchanged.
                    switch (mService.getReverb()) {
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

                    // Float division keeps the fraction: the level over its maximum, times the
                    // knob's Arc, plus minArc gives the degree; a bass at a quarter of
                    // MAX_BASS_LEVEL lands at minArc plus Arc/4.
                    float bass = mService.getBassLevel();

                    bassRotatView.setDegree(bass / EQService.MAX_BASS_LEVEL * bassRotatView.Arc + bassRotatView.minArc);

                    bassView.setDegree(bass / EQService.MAX_BASS_LEVEL * bassRotatView.Arc + bassRotatView.minArc);

                    // Seeded on the knob listener's 12-step scale so the first knob move compares
                    // against the current position; a bass at half the maximum gives 6.
                    oldBass = (int) (bass / EQService.MAX_BASS_LEVEL * 12);

                    float vir = mService.getVirtualizer();

                    virtualizerRotatView.setDegree(vir / EQService.MAX_VIRTUALIZER_LEVEL * virtualizerRotatView.Arc + virtualizerRotatView.minArc);

                    virtualizerView.setDegree(vir / EQService.MAX_VIRTUALIZER_LEVEL * virtualizerRotatView.Arc + virtualizerRotatView.minArc);

                    oldVirtualizer = (int) (vir / EQService.MAX_VIRTUALIZER_LEVEL * 12);

                    // With the equalizer off, bars, knobs and both pickers are disabled, their
                    // text turns grey (82,82,82), and the button and arc drawables switch to their
                    // off images.
                    if (!mService.getIsEqOn()) {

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
                        bassView.setImageResource(R.drawable.full_progress_bar_bg_off);
                        virtualizerView.setImageResource(R.drawable.full_progress_bar_bg_off);
                    } else {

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

                        bassView.setImageResource(R.drawable.full_progress_bar_bg_on);
                        virtualizerView.setImageResource(R.drawable.full_progress_bar_bg_on);
                    }

                    // Shows or hides the reverb row according to the static flag loaded in
                    // onCreate.
                    if (mIsEnableReverb) {
                        findViewById(R.id.reverb_tv_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.reverb_tv_layout).setVisibility(View.GONE);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                isInit = true;
            } else {
                // A null interface leaves mService null and isInit false, so the sliders never
                // write to the service.
                Toast.makeText(EqualizerActivity.this, "Connect to the service Erro, please try to restart the app.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes the listeners that check mService skip their service calls
            // until a new connection.
            mService = null;
        }
    };


    /**
     * Listens for the service's broadcasts registered in onCreate.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service's exit broadcast closes this screen after a toast.
            if (intent.getAction().equals(EQService.EXIT_ACTION)) {
                Toast.makeText(EqualizerActivity.this, getString(R.string.toast_eq_stop), Toast.LENGTH_SHORT).show();
                finish();
            } else if (intent.getAction().equals(EQService.UPDATE_UI_ACTION)) {
                if (mService != null) {
                    try {
                        if (!mService.getIsEqOn()) {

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
                            bassView.setImageResource(R.drawable.full_progress_bar_bg_off);
                            virtualizerView.setImageResource(R.drawable.full_progress_bar_bg_off);
                            tv1.setTextColor(Color.rgb(82, 82, 82));
                            tv2.setTextColor(Color.rgb(82, 82, 82));
                            tv3.setTextColor(Color.rgb(82, 82, 82));
                            tv4.setTextColor(Color.rgb(82, 82, 82));
                            tv5.setTextColor(Color.rgb(82, 82, 82));

                        } else {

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
                            virtualizerView.setImageResource(R.drawable.full_progress_bar_bg_on);
                            bassView.setImageResource(R.drawable.full_progress_bar_bg_on);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    /**
     * Waits until the top layout is measured, then lays out the equalizer bars and binds to the service.
     */
    Runnable layoutAndBindRunnable = new Runnable() {
        @Override
        public void run() {
            View view = findViewById(R.id.equalizer_top_layout);
            // Thumb bounds read below are only set after the bars have been laid out, so this
            // polls every 50 ms until the top layout has a nonzero size.
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                mHandler.postDelayed(this, 50);
                return;
            }
            // Removes any other queued copy so the sizing and binding run once.
            mHandler.removeCallbacks(this);

            // Vibration is read here, so ticks stay off until the first measured layout.
            mIsVibration = settings.getBoolean("enable_vibration", true);
            int padding;
            // Padding is 27% of the thumb width, or 20 dp in pixels when the thumb has no width or
            // the API predates getThumb. A 60 px thumb gives 16 (16.2 truncated); at density 2.0
            // the fallback is 40 (40.5 truncated).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                padding = (int) (bar1.getThumb().getBounds().width() * 0.27);
                if (padding == 0) {
                    padding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
                }
            } else {
                padding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
            }
            if (padding == 0)
                padding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);

            // One LayoutParams object taken from bar1_bg gets the vertical margins and is assigned
            // to all five backgrounds, so they share size and margins and a change to one affects
            // all.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bar1_bg.getLayoutParams();

            params.setMargins(0, padding, 0, padding);

            // Thumb offset and horizontal padding use the same value as the background margins, so
            // the thumb's travel lines up with the drawn track.
            bar1.setThumbOffset(padding);

            bar1.setPadding(padding, 0, padding, 0);
            bar1_bg.setLayoutParams(params);

            bar2.setThumbOffset(padding);
            bar2.setPadding(padding, 0, padding, 0);
            bar2_bg.setLayoutParams(params);

            bar3.setThumbOffset(padding);
            bar3.setPadding(padding, 0, padding, 0);
            bar3_bg.setLayoutParams(params);

            bar4.setThumbOffset(padding);
            bar4.setPadding(padding, 0, padding, 0);
            bar4_bg.setLayoutParams(params);

            bar5.setThumbOffset(padding);
            bar5.setPadding(padding, 0, padding, 0);
            bar5_bg.setLayoutParams(params);

            // Binding happens only after sizing; a null token ends the activity, and
            // onServiceConnected continues the setup.
            mToken = EqualizerUtils.bindToService(EqualizerActivity.this, osc);
            if (mToken == null) {
                finish();
            }
        }
    };

    /**
     * Builds four drawer entries in the order visualizer, leave full screen, settings and rate,
     * with "title" and "img" keys matching the adapter in initView; onItemClick positions follow
     * this order.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Resources r = getResources();

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("title", r.getString(R.string.visualizer));
        map2.put("img", R.drawable.side_icon06);
        list.add(map2);

        Map<String, Object> map3 = new HashMap<String, Object>();
        map3.put("title", r.getString(R.string.unfullscreen));
        map3.put("img", R.drawable.side_icon02);
        list.add(map3);

        Map<String, Object> map4 = new HashMap<String, Object>();
        map4.put("title", r.getString(R.string.settings));
        map4.put("img", R.drawable.side_icon03);
        list.add(map4);

        Map<String, Object> map5 = new HashMap<String, Object>();
        map5.put("title", r.getString(R.string.rate_for_us));
        map5.put("img", R.drawable.side_icon04);
        list.add(map5);

        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                // Opens AudioActivity and closes this screen only when the current
                // start_equalizer_first preference is false; it reads the stored value, not the
                // cached field.
                startActivity(new Intent(this, AudioActivity.class));
                if (!settings.getBoolean("start_equalizer_first", false))
                    finish();

                if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT))
                    drawerMenuLayout.closeDrawers();
                break;
            case 1:
                // commit stores the full-screen flag as false before EQActivity is started with
                // its two extras and this screen closes.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("full_screen_model", false).commit();
                Intent i = new Intent(this, EQActivity.class);

                i.putExtra("waitForVisualizer", "wait");

                i.putExtra("unfullscreen", "unfull");

                startActivity(i);
                finish();
                break;
            case 2:
                // Settings keep this screen open underneath, so its preference changes reach
                // onSharedPreferenceChanged here.
                startActivity(new Intent(this, SettingsActivity.class));
                if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT))
                    drawerMenuLayout.closeDrawers();
                break;
            case 3:
                // Position 3, the last entry built by getData, hands off to PromotionSDK.goToRate.
                PromotionSDK.goToRate();
                break;
            case 4:
                startActivity(new Intent(this, GiftActivity.class));
                if (drawerMenuLayout.isDrawerOpen(Gravity.LEFT))
                    drawerMenuLayout.closeDrawers();
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("enable_vibration".equals(key)) {
            mIsVibration = settings.getBoolean("enable_vibration", true);
        } else if ("start_equalizer_from_notification".equals(key)) {
            mIsStartEqualizerFromNotification = settings.getBoolean("start_equalizer_from_notification", false);
        } else if ("enable_reverb".equals(key)) {
            // Turning reverb on shows the row, re-applies the stored id under the
            // package-name-prefixed key and shows its name; turning it off hides the row and sends
            // reverb 0. A null mService throws inside the try, so the failure is only logged.
            mIsEnableReverb = settings.getBoolean("enable_reverb", false);
            try {
                if (mIsEnableReverb) {
                    findViewById(R.id.reverb_tv_layout).setVisibility(View.VISIBLE);
                    reverb_tv.setVisibility(View.VISIBLE);
                    // The stored reverb id defaults to 0 (none), as in EQService; the same
                    // id-to-name mapping as onServiceConnected follows.
                    int i = settings.getInt(this.getPackageName() + "reverb_value", 0);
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
                } else {
                    findViewById(R.id.reverb_tv_layout).setVisibility(View.GONE);
                    reverb_tv.setVisibility(View.GONE);
                    mService.setReverb(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
