/*
 * Background service that loads beacon experiences from the server, restores their last-trigger
 * times from SharedPreferences, and then ranges a beacon region for each experience. onCreate
 * starts the load. A non-empty result binds the AltBeacon manager, and its connect callback
 * installs the notifiers and starts ranging. Each ranged beacon is matched to an experience and
 * throttled by its minimum repeat interval. A match then shows a notification, saves the trigger
 * time, broadcasts the details and sends two server requests. The experience sets and the beacon
 * manager are static, so they are shared with the static methods and outlive any single service
 * instance.
 */
package com.zentaro.beacon;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.zentaro.datamodel.Experience;
import com.zentaro.datamodel.ExperienceSet;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.gcm.PushIntentService;
import com.zentaro.main.R;
import com.zentaro.main.RequestContextEnabled;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.SpiceService;
import com.zentaro.net.URLEngine;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.LanguageUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BackgroundScanService extends Service implements RequestContextEnabled, BeaconConsumer{

	protected static final String TAG = "BackgroundScan.Beacon";

	private static final double ACCEPT_DISTANCE = 1.5;

	/**
	 * Null until a load in initBeaconSystem parses successfully, and replaced on each successful
	 * load.
	 */
	public static ExperienceSet experienceSet = null;

	/**
	 * Holds experiences that have already triggered, so reactivateBeaconExperience can put one
	 * back into experienceSet.
	 */
	public static ExperienceSet experienceConsumedSet = new ExperienceSet();

	private SpiceManager spiceManager = new SpiceManager(SpiceService.class);

	/**
	 * Assigned by registerBeaconManager and read by onBeaconServiceConnect, startMonitoring and
	 * onDestroy.
	 */
	private static BeaconManager beaconManager;

	public static final int MESSAGE_START_SCAN = 0;

	public static final int MESSAGE_STOP_SCAN = 1;

	/**
	 * Evaluates to "com.zentaro.beacon.BackgroundScanService.BROADCAST".
	 */
	public static final String BROADCAST = String.format("%s.%s", BackgroundScanService.class.getName(), "BROADCAST");
	
	public static final int INFO_BEACON_APPEARED = 144;
	public static final int INFO_REGION_ABANDONED = 121;
	public static final int INFO_REGION_ENTERED = 100;
	public static final int INFO_SCAN_STARTED = 169;
	public static final int INFO_SCAN_STOPPED = 196;

	/**
	 * Collects the five info codes; add or remove on this list throws
	 * UnsupportedOperationException.
	 */
	public static final List<Integer> INFO_LIST = Collections.unmodifiableList(Arrays.asList(INFO_BEACON_APPEARED,INFO_REGION_ABANDONED,INFO_REGION_ENTERED,INFO_SCAN_STARTED,INFO_SCAN_STOPPED));

	/**
	 * onBind returns this Messenger's binder, so bound clients talk to the service through
	 * Messages handled by ServiceHandler.
	 */
	private final Messenger serviceMessenger = new Messenger(new ServiceHandler());

	@Override
	public SpiceManager getSpiceManager() {
		return this.spiceManager;
	}

	@Override
	public void onBeaconServiceConnect() {
		// Called on every ranging cycle, so the same beacon arrives many times;
		// doBeaconExperience's repeat interval stops repeated notifications.
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				for (Beacon beacon : beacons) {
					doBeaconExperience(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
				}
			}
		});

		// The monitor callbacks only log; the regions below are started with ranging, which
		// reports through the range notifier.
		beaconManager.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				Log.d(TAG, "I just saw an beacon for the first time!: " + region.getUniqueId() + "," + region.getId1() + "," + region.getId2() + "," + region.getId3());
			}

			@Override
			public void didExitRegion(Region region) {
				Log.d(TAG, "I no longer see an beacon for: " + region.getUniqueId());
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.d(TAG, "I have just switched from seeing/not seeing beacons: " + state);
			}
		});

		// Ranging can only start once the manager is connected, which is why it is called from
		// this callback.
		startMonitoring(null);
	}

	private void doBeaconExperience(String uuid, String major, String minor) {
		Experience experience = experienceSet.getExperienceById(uuid, major, minor);

		// An experience with no pages is treated like a missing one, because showNotification
		// reads page 0.
		if (experience != null && experience.getPageCount() > 0) {
			long current_time = System.currentTimeMillis();

			// The interval is in seconds. With an interval of 60, an experience activated 60000 ms
			// ago or less is ignored, and one activated 60001 ms ago fires again.
			if (experience.getLastActivated() != null && ((current_time - experience.getLastActivated()) <= experience.getMinRepeatInterval() * 1000L)) {
				Log.v(TAG, "Experience ignored for min_time: " + (current_time - experience.getLastActivated()) + "(ms) B: " + experience.getKey());
			}
			else {
				Log.d(TAG, "Launching Notification " + experience + " for beacon: " + experience.getKey());

				experience.setLastActivated(current_time);
				experienceConsumedSet.putExperience(experience);

				String lang = LanguageUtils.restoreLanguage((ZentaroApplication)getApplication());
				// Language 0 is used when none is stored; a stored value that is not numeric
				// throws NumberFormatException.
				int language = 0;
				if (lang!=null)
					language = Integer.parseInt(lang);
				showNotification(this, experience, language);

				// Confirm from server.
				Hashtable<String,String> replaceData = new Hashtable<String,String>();

				if (SpSession.singleton().getProfile().getId() != null) {
					replaceData.put("userID", SpSession.singleton().getProfile().getId());
				}

				replaceData.put("beaconUUID", uuid);
				replaceData.put("beaconMajor", major);
				replaceData.put("beaconMinor", minor);

				// Builds the URL from the same BeaconsGet template that initBeaconSystem uses,
				// filled with the user and beacon identifiers.
				final String url = URLEngine.parseURL(getBaseContext().getString(R.string.BeaconsGet), replaceData);		        

				final ConnectionRequest request = new ConnectionRequest(1, url, new ConnectionListener() {
					@Override
					public void connectionSucceeded(ConnectionResponse response) {
						Log.v(TAG, "Beacon Notified");
					}

					@Override
					public void connectionFailed(ConnectionResponse response) {
						Log.v(TAG, "Beacon Notified with error from Back End");
					}
				});          

				// Either reply only logs, so a failure does not undo the notification or the
				// recorded time.
				ServerRequestSolver.singleton().request(request, 0);
			}
		}
		else {
			Log.d(TAG, "Experience not found for beacon: " + (experience != null ? experience.getKey() : uuid + "," + major + "," + minor));
		}
	}

	private void scheduleBroadcast(Intent intent) {
		// An ordered broadcast delivers to receivers one at a time in priority order.
		this.sendOrderedBroadcast(intent, null);
	}

	private void registerBeaconManager(Application context) {
		beaconManager = BeaconManager.getInstanceForApplication(context);

		// iBeacon
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

		// Binding leads to onBeaconServiceConnect once the manager service is connected.
		beaconManager.bind((BeaconConsumer)this);
	}

	@Override
	public IBinder onBind (Intent intent) {
		return this.serviceMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		// Started here and stopped in onDestroy, to match the service lifecycle.
		this.spiceManager.start(this);

		// Scanning is set up only when the load yields experiences. A cancel only logs, which
		// leaves beaconManager unset and no regions ranged.
		BackgroundScanService.initBeaconSystem(this, new ActionListener() {
			@Override
			public void actionCanceled() {
				Log.e(TAG, "Error canceled.");
			}

			@Override
			public void actionPerformed() {
				registerBeaconManager(getApplication());
			}
		});
	}

	public static void initBeaconSystem(final Context context, final ActionListener listener) {
		Log.i(TAG, "initBeaconSystem");

		Hashtable<String,String> replaceData = new Hashtable<String,String>();
		replaceData.put("languageID", "0");

		final String url = URLEngine.parseURL(context.getString(R.string.BeaconsGet), replaceData);    
		GenericEntityProvider.getEntity(context, NoSQLDatabase.DB_TYPE_BEACON, "1", url, new EntityListener() {
                    @Override
                            public void loaded(EntityMap entityMap) {
                        try {
                            // The "result" entry must be a List. A parse error is printed and
                            // the listener is canceled.
                            BackgroundScanService.experienceSet = ExperienceSet.parse((List)entityMap.get("result"));

                            // Must follow the assignment above, because it looks up experiences in
                            // the new set.
                            BackgroundScanService.updateExperienceLastTimes(context);

			                // An empty or null parse result calls neither actionPerformed nor
			                // actionCanceled.
			                if (BackgroundScanService.experienceSet != null && BackgroundScanService.experienceSet.size() > 0 && listener != null) {
			                    listener.actionPerformed();
			                }   
			        
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.actionCanceled();
                            }
                        }
                    }

                    @Override
                    public void loadedFail(String error) {
                        if (listener != null) {
                            listener.actionCanceled();
                        }                        
                    }
                }, false);
	}

	public static void startMonitoring(org.altbeacon.beacon.startup.BootstrapNotifier listener) {
		try {
			// If experienceSet is null or an identifier fails to parse, the exception is logged
			// here, and regions started before it keep ranging.
			for (Map.Entry<String, Experience> entry: BackgroundScanService.experienceSet.entrySet()) {
				Log.i(TAG, "start Monitoring: " + entry.getValue());
				// The experience id becomes the region's unique id, and the UUID, major and minor
				// strings are parsed as the three identifiers.
				beaconManager.startRangingBeaconsInRegion(new Region(entry.getValue().getId(), Identifier.parse(entry.getValue().getUUID()),
						Identifier.parse(entry.getValue().getMajor()), 
						Identifier.parse(entry.getValue().getMinor())));
			}
		} catch (Exception e) {
			Log.e(TAG, "startRangingBeacons", e);
		}
	}

	private static void updateExperienceLastTimes(final Context context) {
		Log.d(TAG, "Updating Experience last times.");

		// Keys are Zentaro.PREF_EXPERIENCE_LAST_TIME_PREFIX plus the experience key, written by
		// showNotification. A non-Long value under that prefix throws ClassCastException.
		SharedPreferences settings = context.getSharedPreferences("EXPERIENCE_LAST_TIME", Context.MODE_PRIVATE);
		Map<String,?> preferences = settings.getAll();
		for (Map.Entry<String,?> entry: preferences.entrySet()) {
			Log.d(TAG, "Current Values: " + entry.getKey() + ": " + entry.getValue().toString());

			if (entry.getKey().startsWith(Zentaro.PREF_EXPERIENCE_LAST_TIME_PREFIX)) {
				// Strips the prefix, so a key made of the prefix plus "abc" looks up experience
				// "abc".
				String key = entry.getKey().substring(Zentaro.PREF_EXPERIENCE_LAST_TIME_PREFIX.length());
				Experience experience = BackgroundScanService.experienceSet.get(key);

				if (experience != null) {
					Log.d(TAG, "Update Time for: " + entry.getKey() + " with: " + entry.getValue().toString());
					// Restoring the time lets the repeat interval in doBeaconExperience hold
					// across service restarts.
					experience.setLastActivated((Long)entry.getValue());
				}
			}
		}
	}

	/**
	 * Create a notification.
	 */
	public void showNotification(Context context, Experience experience, int languageId) {

		// doBeaconExperience only calls this for experiences with at least one page.
		String title = experience.getPage(0).getTitle(languageId);

		// Create the notification 
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(PushIntentService.getNotificationIcon())
		.setColor(-1)
		.setContentTitle(title)
		.setAutoCancel(true);

		String packageName;
		try {
			packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package Name.", e);
			// When the package lookup fails, this fixed string is used as the action for both
			// intents.
			packageName = "com.zentaro.gcm.GOT_PUSH";
		}

		Intent intent = new Intent(context, Zentaro.class);
		intent.setAction(Intent.ACTION_MAIN);
		// This replaces ACTION_MAIN set on the line above, so the intent's action is packageName.
		intent.setAction(packageName);
		intent.putExtra(Zentaro.INTENT_EXTRA_TYPE, "experience");
		intent.putExtra(Zentaro.INTENT_EXTRA_ID, experience.getId());
		intent.putExtra("name", experience.getName(languageId));

		// A numeric id is added to the base; id "42" gives 66600042. A non-numeric id keeps
		// 66600000, so those experiences share one notification id and replace each other.
		int uniqueId = 66600000;
		try {
			uniqueId = uniqueId + Integer.parseInt(experience.getId());
		} catch (NumberFormatException e) {
			Log.d(TAG, "Error converting experienceId: " + experience.getId());
		}

		// The request code keeps each experience's PendingIntent separate. With flags 0, an
		// existing matching PendingIntent is reused with its original extras.
		PendingIntent pending = PendingIntent.getActivity(context,
				/* requestCode */ uniqueId, 
				/* intent */ intent,
				/* flags */ 0);
		notificationBuilder.setContentIntent(pending);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = notificationBuilder.build();

		try {
			nm.notify(uniqueId, notification);
		} catch (SecurityException ex) {
			// Retries once with defaults limited to sound and lights; a second SecurityException
			// propagates.
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			nm.notify(uniqueId, notification);
		}

		SharedPreferences settings = context.getSharedPreferences("EXPERIENCE_LAST_TIME", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		// updateExperienceLastTimes reads this value back on the next load. It is taken slightly
		// after the lastActivated time set by the caller.
		editor.putLong(Zentaro.PREF_EXPERIENCE_LAST_TIME_PREFIX + experience.getKey(), System.currentTimeMillis());

		// Commit the edits!
		editor.commit();

		Intent info = new Intent();
		info.setAction(packageName);
		// The broadcast carries the same action and extras as the notification intent: type, id
		// and name.
		info.putExtras(intent.getExtras());
		sendBroadcast(info);

		trackBeaconNotification(experience);
	}

	public void trackBeaconNotification(Experience experience) {
		try {
			Hashtable<String,String> replaceData = new Hashtable<String,String>();

			// userID is left out when there is no profile or no profile id.
			if ( SpSession.singleton().getProfile()!=null && SpSession.singleton().getProfile().getId() != null) {
				replaceData.put("userID", SpSession.singleton().getProfile().getId());
			}

			replaceData.put("beaconUUID", experience.getUUID());
			replaceData.put("beaconMajor", experience.getMajor());
			replaceData.put("beaconMinor", experience.getMinor());

			final String url = URLEngine.parseURL(getBaseContext().getString(R.string.BeaconsNotified), replaceData);

			final ConnectionRequest request = new ConnectionRequest(1, url, new ConnectionListener() {
				@Override
				public void connectionSucceeded(ConnectionResponse response) {
					Log.v(TAG, "Beacon Notification tracked");
				}

				@Override
				public void connectionFailed(ConnectionResponse response) {
					Log.v(TAG, "Beacon Notification tracked (without server confirmation)");
				}
			});          

			ServerRequestSolver.singleton().request(request, 0);
		} catch (Exception e) {
			Log.e(TAG, "Error Tracking Beacon detection", e);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when registerBeaconManager never ran, for example after a failed or empty load.
		if (beaconManager != null) {
			beaconManager.unbind(this);
		}
		this.spiceManager.shouldStop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	private class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Start and stop messages only log; any other code throws IllegalArgumentException
			// from the handler.
			switch (msg.what) {
			case MESSAGE_START_SCAN:
				Log.d(TAG, "Message Start");
				break;

			case MESSAGE_STOP_SCAN:
				Log.d(TAG, "Message Stop");
				break;


			default:
				throw new IllegalArgumentException("Unsupported message Id: " + msg.what);
			}
		}
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public BackgroundScanService getBeaconServiceInstance() {
			// Return this instance so clients can call public methods
			return BackgroundScanService.this;
		}
	}

	public static void reactivateBeaconExperience(String experienceKey) {
		// Only experiences that have already triggered can be restored; an unknown key is only
		// logged.
		Experience experience = BackgroundScanService.experienceConsumedSet.get(experienceKey);
		if (experience != null) {
			Log.d(TAG, "Reactivate experience: " + experienceKey);
			BackgroundScanService.experienceSet.putExperience(experience);
		}
		else {
			Log.d(TAG, "Experience not found: " + experienceKey);
		}
	}
}
