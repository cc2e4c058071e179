/*
 * Runs the app's audio effects (Equalizer, BassBoost, Virtualizer and PresetReverb on audio
 * session 0) as an Android service that remembers their settings in shared preferences and serves
 * them to clients through the ServiceStub binder. onCreate loads the saved values, probes a
 * short-lived equalizer for its level range and band labels, starts a thread that polls whether
 * music is playing, registers mIntentReceiver and applies the saved on/off state. Switch and close
 * commands arrive as start intents, as broadcasts or as binder calls; each setter stores its value
 * first and then pushes it to the live effect if one exists. setSoundEffectEnabled creates or
 * releases the effects and refreshes the widgets, the foreground notification and any listening
 * UI. onDestroy saves everything through commit before the effects are released.
 */
package kx.com.app.equalizer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.bandelapps.bassboost.pay.R;

import java.lang.ref.WeakReference;

public class EQService extends Service implements View.OnClickListener,View.OnTouchListener,SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Used only for the short switch vibration in setSoundEffectEnabled, and only while
	 * mIsVibration is true.
	 */
	Vibrator vb;
	SharedPreferences settings;
	NotificationManager mNotificationManager;
	public static String PRESET_NAME = "";
    public static int MAXVOLUME; 
    public  static int visualizer_index = 3;
    /**
     * These static flags are shared across the process; IS_EQSERVICE_ACTIVE is true from the end
     * of onCreate until onDestroy.
     */
    public static boolean IS_EQSERVICE_ACTIVE = false;
    public static boolean IS_MUSIC_ON = false;
    public static boolean is_First_start_Service = true;
    
    /**
     * Replaced in onCreate by a value derived from the device's maximum band level; 30 is kept if
     * the probe equalizer fails.
     */
    public static int MAX_EQ_LEVEL = 30;  
    public static int MAX_BASS_LEVEL = 1000;
    public static int MAX_VIRTUALIZER_LEVEL = 1000;
	
    public static final String CMDNAME = "command";
	public static final String CLOSE_ACTION = "music.bassbooster.equalizer.pay.colse";
	public static final String UPDATE_UI_ACTION = "music.bassbooster.equalizer.pay.updateui";
	public static final String EXIT_ACTION = "music.bassbooster.equalizer.pay.exit";
	public static final String EQ_SWITCH_ACTION = "music.bassbooster.equalizer.pay.eq_switch";
	public static final String SERVICE_ACTION = "music.bassbooster.equalizer.pay.musicservice";
	public static final String SOUND_STATE_CHANGE_ACTION = "music.bassbooster.equalizer.pay.sound_state_change";
	public static final String STOP_SERVICE_ACTION = "coocent.equalizer.service.stop";
	
	private AudioManager mAudioManager;

	private PresetReverb reverb;
	private short reverb_value;
	/**
	 * Band gains in tenths of the millibel unit, one row for each non-zero reverb preset: preset p
	 * uses row p-1, and setReverb multiplies each entry by 100, so 15 becomes 1500.
	 */
	private int [][] EQ_reverb_values = {
			{-15, 15, 0, -15, -15},
			{-9, 1, 9, -6, -2},
			{15, 15, 15, -15, 15},
			{-4, 0, 15, 2, -15},
			{-3, 0, 15, 15, 15},
			{0, -15, -12, 7, -1}
	};
	
	
	/**
	 * In millibels, as returned by Equalizer.getBandLevelRange; both stay 0 if the probe in
	 * onCreate fails.
	 */
	private short maxEQLevel;
	private short minEQLevel;
	private short bassLevel;
	private short virtualizerLevel;
	
	private boolean is_Eq_on;
	private String[] EQ_Names;
	/**
	 * The user's band gains in millibels, always five entries, kept even while no Equalizer exists
	 * so they can be reapplied when the effects are switched on.
	 */
	private int EQ_Values[];
    /**
     * Null until createNotification first runs; setSoundEffectEnabled only refreshes the
     * notification's switch icon once it exists.
     */
    private Notification status;
    
    private EQAppWidgetProvider mEQAppWidgetProvider = EQAppWidgetProvider.getInstance();
    private EqSwitchAppWidgetProvider mEqSwitchAppWidgetProvider = EqSwitchAppWidgetProvider.getInstance();
    private EqSwitchAppWidgetProvider2 mEqSwitchAppWidgetProvider2 = EqSwitchAppWidgetProvider2.getInstance();
    private VisualizerAppWidgetProvider mVisualizerAppWidgetProvider = VisualizerAppWidgetProvider.getInstance();

    private boolean mIsVibration = true;
    
	private Equalizer mEqualizer;
	private Thread pollThread;
	private BassBoost mBassBoost;
	private Virtualizer mVirtualizer;
	/**
	 * Created once per service instance and returned to every client that binds.
	 */
	private final IBinder mBinder = new ServiceStub(this);
	
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
    public void onCreate()
    {
    	
		// Sent before mIntentReceiver is registered further down; a receiver for this action
		// releases its effects and stops its service, as mIntentReceiver does.
		sendBroadcast(new Intent(STOP_SERVICE_ACTION));

		vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    	mAudioManager =  (AudioManager) getSystemService(AUDIO_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Passed as-is to bound clients, which work in the music stream's volume index scale.
		MAXVOLUME = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
 	
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.registerOnSharedPreferenceChangeListener(this);
		
		mIsVibration = settings.getBoolean("enable_vibration", true);
		
		// The saved values are read before the equalizer, so they are served and kept even when
		// no equalizer can be created below.
		EQ_Values = new int[5];
		EQ_Names = new String[5];
		for(int i = 0; i < 5; i++)
			EQ_Values[i] = settings.getInt(getPackageName()+"eq_bar"+i, 0);
		is_Eq_on = settings.getBoolean(getPackageName()+"is_eq_on",true);
		bassLevel = (short) settings.getInt(getPackageName()+"bass", 500);
		virtualizerLevel = (short) settings.getInt(getPackageName()+"virturalizer", 500);
		reverb_value = (short) settings.getInt(getPackageName()+"reverb_value", 0);
		visualizer_index = settings.getInt(getPackageName()+"visualizer_index", 3);
		
	   	try {
    	// Priority 0 on session 0; this instance is only a probe for the range and labels and is
    	// released below, so setSoundEffectEnabled later creates the one that shapes the sound at
    	// priority Integer.MAX_VALUE.
    	mEqualizer = new Equalizer(0,0);

			minEQLevel = mEqualizer.getBandLevelRange()[0];
			maxEQLevel = mEqualizer.getBandLevelRange()[1];
			// For example, a maximum of 1500 mB gives 1500*2/100 = 30, which matches the default.
			MAX_EQ_LEVEL = (maxEQLevel*2/100);

	        for(int i = 0; i < 5; i++)
			{//read settings of last time
	           // When a saved gain exists it is kept; only on the first run does the band's
	           // current level become the default.
	           EQ_Values[i] = settings.getInt(getPackageName()+"eq_bar"+i, mEqualizer.getBandLevel((short) i));
		    // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; for example 60000
		    // gives 60.0, and 14000000 gives 14000.0, which goes to the kHz branch.
		    float EQ_Names_Value = (float) mEqualizer.getCenterFreq((short) i)/1000;
		    if(EQ_Names_Value<1000.f)
			{
				String label=EQ_Names_Value+"";
				if (label.indexOf(".")>0)
				{
					// Removes the trailing zeros of the decimal part and then a bare trailing
					// point, so "60.0" becomes "60." and then "60", giving "60Hz"; "14.0" from the
					// kHz branch gives "14kHz".
					label= label.replaceAll("0+?$", "");
					label= label.replaceAll("[.]$", "");
				}
		     	EQ_Names[i]=label+"Hz";
		    }
			else
			{
				EQ_Names_Value = EQ_Names_Value/1000;
				String label=EQ_Names_Value+"";
				if (label.indexOf(".")>0)
				{
					label= label.replaceAll("0+?$", "");
					label= label.replaceAll("[.]$", "");
				}
				 EQ_Names[i]=label+"kHz";
			}
	        }

		// Releasing the probe leaves mEqualizer null, which is the test setSoundEffectEnabled uses
		// to create the working equalizer.
		if (mEqualizer != null)
		{
			mEqualizer.release();
			mEqualizer = null;
		}

		
		
		} catch (Exception e) {
			// If the probe fails, the range stays 0, MAX_EQ_LEVEL stays 30 and the EQ_Names
			// entries stay null.
			Toast.makeText(this.getApplicationContext(), getString(R.string.toast_eq_occupied), Toast.LENGTH_SHORT).show();
		}
		
        // Seeds the polled state so that the thread below broadcasts only real changes, not the
        // state at start.
        IS_MUSIC_ON = mAudioManager.isMusicActive();
        
		// Polls every 500 ms until onDestroy interrupts it. This is the only sender of
		// SOUND_STATE_CHANGE_ACTION, which restarts the widget refresh loop.
		pollThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(true)
				{
					try {
						Thread.sleep(500);
						boolean is_music_on= mAudioManager.isMusicActive();
						if (is_music_on != IS_MUSIC_ON)
						{
							IS_MUSIC_ON = is_music_on;
							sendBroadcast(new Intent(EQService.SOUND_STATE_CHANGE_ACTION));
						}
					} catch (InterruptedException e) {
						return;
					}
		            
				}
			}
		});
		pollThread.start();
		
        IntentFilter commandFilter = new IntentFilter();
 		commandFilter.addAction(SERVICE_ACTION);
 		commandFilter.addAction(STOP_SERVICE_ACTION);
		commandFilter.addAction(EQ_SWITCH_ACTION);
		commandFilter.addAction(SOUND_STATE_CHANGE_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);
		
		// Applies the saved on/off state right away; turning on creates the effects and restores
		// all saved levels.
		setSoundEffectEnabled(is_Eq_on);
		// Makes the first switch command after a start always turn the effects on, whatever their
		// state; only later switches toggle.
		is_First_start_Service = true;

		IS_EQSERVICE_ACTIVE  = true;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Every start request, including the null intent a START_STICKY restart delivers, first
    	// refreshes all four widget types.
    	mEQAppWidgetProvider.notifyChange(this,null);
    	mEqSwitchAppWidgetProvider.notifyChange(this,null);
    	mEqSwitchAppWidgetProvider2.notifyChange(this,null);
    	mVisualizerAppWidgetProvider.notifyChange(this,null);
		if(intent != null)
		{
			String action = intent.getAction();
			// Sent by the close button of the notification built in createNotification.
			if(CLOSE_ACTION.equals(action))
			{
				getApplicationContext().sendBroadcast(new Intent(EXIT_ACTION));
				
		        releaseEffects();
				//stop the background service
		        stopSelf(); 
			}   
			else if(EQ_SWITCH_ACTION.equals(action))
			{
				if (is_First_start_Service)
				{
						setSoundEffectEnabled(true);
						is_First_start_Service = false;
				}
				else
				{
							if (is_Eq_on)
			                {
								setSoundEffectEnabled(false);
			                }
			                else
			                {
			                	setSoundEffectEnabled(true);
			                }
			        
				}
			}
		}
		// Asks the system to recreate the service after it is killed; the recreated call can get a
		// null intent, which is why the action is only read after the null check.
		return START_STICKY;
	}
    
    @Override
    public void onDestroy() 
    {
        // Saves before is_Eq_on is forced to false below, so the stored on/off state is the one
        // from before the service stopped.
        commit();
		//remove the broadcast receiver
		unregisterReceiver(mIntentReceiver);
		settings.unregisterOnSharedPreferenceChangeListener(this);
		pollThread.interrupt();
        releaseEffects();
		// Set only so that the widgets refreshed next show the effects as off.
		is_Eq_on = false;
    	mEqSwitchAppWidgetProvider.notifyChange(this,null);
    	mEqSwitchAppWidgetProvider2.notifyChange(this,null);
    	mEQAppWidgetProvider.notifyChange(this,null);
    	mVisualizerAppWidgetProvider.notifyChange(this,null);
		IS_EQSERVICE_ACTIVE  = false;
		super.onDestroy();
    }

    
    
    private void commit()
    {
    	try{
    	//save the change of slider,effect and settings
    	if(settings == null)
    		settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The keys and their package-name prefix must match the ones onCreate reads, including the
        // "virturalizer" spelling; any failure is swallowed and nothing is saved.
        SharedPreferences.Editor effect_ed = settings.edit();
        effect_ed.putBoolean(getPackageName()+"is_eq_on",is_Eq_on);
		
        for(int i = 0; i < 5; i++)
	      effect_ed.putInt(getPackageName()+"eq_bar"+i, EQ_Values[i]);
        effect_ed.putInt(getPackageName()+"reverb_value",reverb_value);
		effect_ed.putInt(getPackageName()+"bass", bassLevel);
		effect_ed.putInt(getPackageName()+"virturalizer", virtualizerLevel);
		effect_ed.putInt(getPackageName()+"visualizer_index", visualizer_index);
		// commit writes synchronously, so the values are on disk before onDestroy releases the
		// effects.
		effect_ed.commit();
		
    	}catch(Exception e){}
    }
    
    /**
     * Builds the notification from scratch on each call and puts the service in the foreground
     * with notification id 3; deleteNotification and setSoundEffectEnabled use the same id.
     */
    private void createNotification()
    {
    	 RemoteViews views = new RemoteViews(getPackageName(),
                 R.layout.notification);
    	 views.setImageViewResource(R.id.icon,R.mipmap.icon);
    	 
    	 views.setImageViewResource(R.id.eq_switch,is_Eq_on?R.drawable.desktop_1and1_button02_on:R.drawable.desktop_1and1_button02_off);
    	 
    	 // Strengths run from 0 to 1000, so dividing by 10 gives a percentage: a strength of 500
    	 // shows as 50%.
    	 views.setTextViewText(R.id.notification_context,"EQ:"+PRESET_NAME+"\nBass:"+bassLevel/10+"% - Virtual:"+virtualizerLevel/10+"%");
         
         Intent intent = new Intent(getApplicationContext(), EQService.class); 
     	 Intent intent_eq = new Intent(getApplicationContext(), EQService.class); 
         intent.setAction(CLOSE_ACTION); 
     	 intent_eq.setAction(EQ_SWITCH_ACTION); 
         // Both PendingIntents use request code 0, but their actions differ, so the system keeps
         // them apart and each button starts the service with its own action.
         PendingIntent close_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0); 
     	 PendingIntent eq_switch_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent_eq, 0); 
    	
     	 
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
         {
         	views.setViewVisibility(R.id.close, View.GONE);
         	views.setViewVisibility(R.id.eq_switch, View.GONE);
         	views.setTextColor(R.id.notification_context,Color.rgb(51, 181, 229));
         }
     	 views.setOnClickPendingIntent(R.id.close, close_pendingIntent);
     	views.setOnClickPendingIntent(R.id.eq_switch, eq_switch_pendingIntent);
     	 
     	 // Stored in status so that setSoundEffectEnabled can change the switch icon in place and
     	 // re-post it.
     	 status = new Notification();
     	 status.contentView = views;
     	 status.flags |= Notification.FLAG_ONGOING_EVENT;
     	 status.icon = R.drawable.state_notify;
     	 status.contentIntent = PendingIntent.getActivity(this, 0,new Intent("music.bassbooster.equalizer.pay.EQActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
     	 startForeground(3, status);
     	
    }
    
    
    private void deleteNotification()
    {
        mNotificationManager.cancel(3);
    	stopForeground(true);   
    }
    
    
    /**
     * Public entry for every switch path: onCreate, onStartCommand, mIntentReceiver and the binder
     * all come through here.
     */
    public void setSoundEffectEnabled(boolean effect_on) 
    {
		// Set before the effects are touched, so setReverb, which is called below, sees the new
		// state.
		is_Eq_on = effect_on;
    	mEQAppWidgetProvider.notifyChange(this,null);
    	mEqSwitchAppWidgetProvider.notifyChange(this,null);
    	mEqSwitchAppWidgetProvider2.notifyChange(this,null); 
    	if(effect_on)
        {//if the effect is turned on
    		try{
            if(mEqualizer == null)
            {
            	// Created at the highest priority on session 0 so that it takes control of the
            	// output mix; the band levels are applied right after.
            	mEqualizer = new Equalizer(Integer.MAX_VALUE,0);
            	mEqualizer.setEnabled(true); 
            }
            // Goes through setBandLevel, so each saved gain is clamped to the device range before
            // it is applied.
            for(int i = 0; i < 5; i++)
            {//restore the setting of last time
            	setBandLevel(i, EQ_Values[i]);
            }
           
            if(mBassBoost == null)
            {
            	mBassBoost = new BassBoost(Integer.MAX_VALUE,0);
            	mBassBoost.setEnabled(true); 
            }
            mBassBoost.setStrength(bassLevel);
            
            if(mVirtualizer == null)
            {
            	mVirtualizer = new Virtualizer(Integer.MAX_VALUE,0);
            	mVirtualizer.setEnabled(true); 
            }
            mVirtualizer.setStrength(virtualizerLevel);
        	// Runs after the bands are set, so a non-zero preset replaces them with its table row
        	// on the equalizer while EQ_Values keeps the user's gains.
        	setReverb(reverb_value);
    		}catch(Exception e){
				Toast.makeText(this.getApplicationContext(), getString(R.string.toast_eq_occupied), Toast.LENGTH_LONG).show();
				// Releases whatever was created before the failure; the outer call then carries
				// on, so the notification, broadcast and vibration below run a second time.
				setSoundEffectEnabled(false);
			}
        }
        else
        {//if the effect is turned off
        	releaseEffects();
        }
        if(status != null) {
			status.contentView.setImageViewResource(R.id.eq_switch,is_Eq_on?R.drawable.desktop_1and1_button02_on:R.drawable.desktop_1and1_button02_off);
			mNotificationManager.notify(3, status);
		}
        // Tells any listening UI to re-read the state through the binder.
        sendBroadcast(new Intent(UPDATE_UI_ACTION));
		if (mIsVibration)
			vb.vibrate(new long[]{0, 30}, -1);
		// Starts a widget refresh chain; widgetRefresher keeps it going only while the effects are
		// on and music plays.
		handler.post(widgetRefresher);
    }
    
    /**
     * Disables and releases every sound effect the service holds, so none keeps shaping the output.
     */
    private void releaseEffects()
    {
    		if(mEqualizer != null)
	        {
		    	mEqualizer.setEnabled(false);
		    	mEqualizer.release();
		    	mEqualizer = null;
	        }
	        if(mBassBoost != null) 
	        {
	        	mBassBoost.setEnabled(false);
	        	mBassBoost.release();
	        	mBassBoost = null;
			}
	        if(mVirtualizer != null)
	        {
	        	mVirtualizer.setEnabled(false);
	        	mVirtualizer.release();
	        	mVirtualizer = null;
	        }
	        if(reverb != null)
	        {
	        	reverb.setEnabled(false);
	        	reverb.release();
	 		   	reverb = null;
	        }
    }
    
    /**
     * Synchronized because binder calls run on binder threads while switch commands run on the
     * main thread. For example, with a range of -1500..1500, a level of 2000 is stored and applied
     * as 1500.
     */
    public void setBandLevel(int band, int level)
    {
		synchronized(this)
        {
			if(minEQLevel > level) 
				EQ_Values[band] = minEQLevel;
			else if(maxEQLevel < level) 
				EQ_Values[band] = maxEQLevel;
			else
			    EQ_Values[band] = level;
			
			// With no equalizer the clamped gain is only stored and is applied at the next
			// switch-on.
			if(mEqualizer != null)
	        	mEqualizer.setBandLevel((short)band, (short) EQ_Values[band]);
		}
    } 
    
	/**
	 * Preset 0 means no reverb; the values 1 to 6 pick both the PresetReverb preset and the
	 * matching row of EQ_reverb_values.
	 */
	public void setReverb(short preset)
	{
		synchronized(this)
        {
			// Stored before any effect work, so commit saves it even if applying it fails below.
			reverb_value = preset;
			if(reverb_value==0)
			{
				if(reverb != null)
				{
					reverb.setEnabled(false);
			 		reverb.release();
		 		   
		 		   	reverb = null;
				}
				
				// Turning the reverb off puts the user's own band gains back, since the preset
				// rows were written only to the equalizer, never to EQ_Values.
				for(int i = 0; i < 5; i++)
		            setBandLevel(i, EQ_Values[i]);
			}
			// With the effects off, the preset is only stored; setSoundEffectEnabled applies it on
			// the next switch-on.
			else if(is_Eq_on)
			{
				try{
					if(reverb == null)
						reverb = new PresetReverb(Integer.MAX_VALUE,0);
					reverb.setPreset(reverb_value);
					reverb.setEnabled(true);
					// For example, preset 3 uses row 2, {15,15,15,-15,15}, and sets the bands to
					// 1500, 1500, 1500, -1500 and 1500 mB; any failure in this block is swallowed.
					for(int i = 0; i < 5; i++)
			            mEqualizer.setBandLevel((short) i, (short) (EQ_reverb_values[reverb_value-1][i]*100));
				}catch(Exception e){}
			}
		}
	} 
	/**
	 * Made when the service object is built on the main thread, so widgetRefresher runs there.
	 */
	private Handler handler = new Handler();
	
	public void setBassLevel(int level)
    {
		synchronized(this)
        {
        	// Not clamped; the cast to short keeps only the low 16 bits of the level.
        	bassLevel = (short) level;
        	if(mBassBoost != null) 
        		mBassBoost.setStrength(bassLevel);
        	mEQAppWidgetProvider.notifyChange(this,null);
        	// Rebuilds and re-posts the foreground notification so that its bass percentage stays
        	// current.
        	createNotification();
         }
    }

    /**
     * Reposts itself every 88 ms while the effects are on and music is playing; once either stops,
     * it does one last refresh and ends.
     */
    private Runnable widgetRefresher = new Runnable() { 
        public void run() { 
        	// keep refreshing the widgets while the effect is on and music is playing
        	if(is_Eq_on && IS_MUSIC_ON)
        		handler.postDelayed(this,88);
        	mVisualizerAppWidgetProvider.notifyChange(EQService.this,null);
        	mEQAppWidgetProvider.notifyChange(EQService.this,null);
        } 
    };
        
    
	public boolean getIsEffectOn()
	{
		return is_Eq_on;
	}
	
    public void setVirtualizerLevel(int level)
    {
		synchronized(this)
		{
	    	virtualizerLevel = (short) level;
	    	if(mVirtualizer != null)
	    		mVirtualizer.setStrength(virtualizerLevel);
			
	    	createNotification();
		}
    }
    
    /**
     * The flag keeps the volume change silent and without vibration; afterwards the equalizer
     * widget is refreshed.
     */
    private void setVolume(int volumeindex)
    {
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeindex, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    	mEQAppWidgetProvider.notifyChange(this,null);
    }
    
	/**
	 * Holds the service only weakly, so a binder that clients still reference does not keep a
	 * destroyed service in memory; get() returns null once it has been collected.
	 */
	static class ServiceStub extends IEqualizerService.Stub
	{
		WeakReference<EQService> mService;

		ServiceStub(EQService service)
		{
			mService = new WeakReference<EQService>(service);
		}

		@Override
		public void setVolume(int volume) throws RemoteException {
	        mService.get().setVolume(volume);	//changed the value of volume
		}
		
		@Override
		public int getCurrentVolume() throws RemoteException {
			return mService.get().mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		
		
		@Override
		public int get_minEQLevel() throws RemoteException {//get the minimum gain of EQ
			return mService.get().minEQLevel;
		}
		@Override
		public int get_maxEQLevel() throws RemoteException {//get the maximum gain of EQ
			return mService.get().maxEQLevel;
		}

		@Override
		public int getBandLevel(int band) throws RemoteException {
			EQService service = mService.get();
			checkBand(service, band);
			// Integer division truncates toward zero, so -150 mB is reported as -1.
			return service.EQ_Values[band]/100;
		}

		@Override
		public void setBandLevel(int band, int level) throws RemoteException {
			EQService service = mService.get();
			checkBand(service, band);
			// For example, a level of 12 becomes 1200 mB, which the service then clamps to its
			// range.
			service.setBandLevel(band, level*100);	//changed the value of EQ gain
		}

		/**
		 * Throws IllegalArgumentException before any array access, so a bad index fails with that
		 * exception rather than an index error; the binder passes this exception type back to a
		 * remote caller.
		 */
		private static void checkBand(EQService service, int band) {
			if (band < 0 || band >= service.EQ_Values.length)
				throw new IllegalArgumentException("band " + band);
		}
		
		@Override
		public void setBassLevel(int level) throws RemoteException {
			mService.get().setBassLevel(level);	//changed the value of bass
		}
		
		@Override
		public int getBassLevel() throws RemoteException {
			return mService.get().bassLevel;
		}
		
		@Override
		public void setVirtualizer(int virtualizer) throws RemoteException 
		{
			mService.get().setVirtualizerLevel(virtualizer);	//changed the value of virtualizer
		}
		
		@Override
		public int getVirtualizer() throws RemoteException {
			return mService.get().virtualizerLevel;
		}
		
		@Override
		public boolean getIsEqOn() throws RemoteException {
			return mService.get().is_Eq_on;
		}
		
		@Override
		public void setEqualizer(boolean effect_on) throws RemoteException {
			mService.get().setSoundEffectEnabled(effect_on);	//turn on/off equalizer
		}
		
		/*
		 * update the notification 
		 */
		@Override
		public void updatenotification(boolean keepon) throws RemoteException {
			// With keepon true the notification is rebuilt and made foreground; with false it is
			// cancelled and the service leaves the foreground.
			if(keepon)
			{
				mService.get().mEQAppWidgetProvider.notifyChange(mService.get(), null);
				mService.get().createNotification();
			}
			else
			{
				mService.get().deleteNotification();
			}
		}
		
		/*
		 * get the name of the equalizer slider
		 */
		@Override
		public String[] getEqName() throws RemoteException {
			// Returns the service's own array; if the probe in onCreate failed, its entries are
			// null.
			return mService.get().EQ_Names;
		}
		
		@Override
		public void setReverb(int reverbValue) throws RemoteException {
			mService.get().setReverb((short)reverbValue);	//set the reverb preset
		}

		@Override
		public int getReverb() throws RemoteException {
			return mService.get().reverb_value;
		}
	}
	
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() 
    {
        
        public void onReceive(Context context, Intent intent) 
        {
             // The "command" extra is checked before the action, so an intent that carries both a
             // widget command and a switch action only updates the widget.
             String cmd = intent.getStringExtra(CMDNAME);
             if("EQappwidgetupdate".equals(cmd))
             {//update the widget of equalizers
                 int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                 mEQAppWidgetProvider.performUpdate(EQService.this, appWidgetIds);
             }
             else if("EqSwitchappwidgetupdate".equals(cmd))
             {//update the eq switch widget
                 int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                 mEqSwitchAppWidgetProvider.performUpdate(EQService.this, appWidgetIds);
             }
             else if("EqSwitchappwidgetupdate2".equals(cmd))
             {//update the second eq switch widget
                 int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                 mEqSwitchAppWidgetProvider2.performUpdate(EQService.this, appWidgetIds);
             }
             else if("visualizerappwidgetupdate".equals(cmd))
             {//update the visualizer widget
                 int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                 mVisualizerAppWidgetProvider.performUpdate(EQService.this, appWidgetIds);
             }
             else if(EQ_SWITCH_ACTION.equals(intent.getAction()))
     		{
                 // Same toggle rule as in onStartCommand: the first switch after onCreate always
                 // turns the effects on.
                 if (is_First_start_Service)
                 {
                 		setSoundEffectEnabled(true);
                 		is_First_start_Service = false;
                 }
                 else
                 {
         		if (is_Eq_on)
                 {
                 	setSoundEffectEnabled(false);
                 }
                 else
                 {
                 	setSoundEffectEnabled(true);
                 }
                 }
     		}
             else if(SOUND_STATE_CHANGE_ACTION.equals(intent.getAction()))
            {
            	 // Sent by the poll thread on each change of playback state; posting restarts the
            	 // refresh that widgetRefresher ended when music stopped.
            	 handler.post(widgetRefresher);
            }
             else if(STOP_SERVICE_ACTION.equals(intent.getAction()))
         	{
				// Same shutdown as CLOSE_ACTION in onStartCommand; onDestroy still runs commit
				// afterwards.
				getApplicationContext().sendBroadcast(new Intent(EXIT_ACTION));
				
		        releaseEffects();
				/*
				 * stop the background service
				 */
		        stopSelf(); 
         	}
        }
    };


	@Override
	public void onClick(View v) {
		
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}


	/**
	 * Registered in onCreate and removed in onDestroy; commit's own writes use package-prefixed
	 * keys, so they never match the two keys tested here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("enable_vibration".equals(key))
			mIsVibration = settings.getBoolean("enable_vibration", true);
		else if ("enable_notification".equals(key)){
			// When the key is absent the notification counts as enabled, so the foreground
			// notification is shown.
			if (settings.getBoolean("enable_notification", true))
				createNotification();
			else
				deleteNotification();
		}
	}
}
