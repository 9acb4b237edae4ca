/*
 * Polls for the package of the app currently in the foreground and tells a subclass through
 * onForegroundChanged each time it changes. onCreate builds the Handler, the ForegroundPoller and
 * the system services, then registers a receiver whose screen-off and screen-on broadcasts cancel
 * and restart polling. Each poll asks getForegroundPackage, which picks a lookup by Android
 * version, compares the answer with currentPackage and re-posts itself 150 ms later. schedulePoll
 * and cancelPoll need the Handler made in onCreate, so they must not run before it.
 */
package com.fennodex.fastapplocker.lock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.util.DeviceUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class ForegroundAppService extends Service {


	/**
	 * Scans every running service the ActivityManager reports and matches by fully qualified class
	 * name, so the exact subclass passed in must be the one that is running.
	 */
	@SuppressWarnings("deprecation")
	 public static boolean isServiceRunning(Context context, Class<? extends ForegroundAppService> serviceClass)
	 {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
		{
			if (serviceClass.getName().equals(runningServiceInfo.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
	
	
	
	private final class ScreenStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				onScreenOn();
			}
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				onScreenOff();
			}
			
		}
	}
	
	public class LocalBinder extends Binder {
		
	}
	
	
	private ScreenStateReceiver screenReceiver;

	/**
	 * Last package reported to onForegroundChanged; null until the first change, or again after
	 * resetCurrentPackage.
	 */
	private String currentPackage = null;
	private Handler handler;
	private ForegroundPoller pollTask;
	private ActivityManager activityManager;
	/**
	 * Shared by both usage lookups: the window is 24 hours (86,400,000 ms) until an event query
	 * finds a foreground move, then 10,000 ms for every later query.
	 */
	private boolean lookBackDay = true;
	/**
	 * Single event object that getNextEvent fills in place on each step; it is created only on 5.1
	 * and above, and the event lookup returns null while it is unset.
	 */
	private UsageEvents.Event usageEvent;

	@SuppressLint("NewApi")
	private String getForegroundPackageByUsageStats() {
		UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
		SortedMap<Long, UsageStats> statsByLastUsed = new TreeMap<Long, UsageStats>();
		long endTime = System.currentTimeMillis();
		long beginTime = endTime - (lookBackDay ? (1000 * 60 * 60 * 24) : 10000);
		List<UsageStats> status = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime,
				endTime);

		if (status != null) {
			// Keys by last-used time so lastKey gives the most recently used package; two stats
			// with the same time keep the one later in the list.
			for (UsageStats usagestats : status) {
				statsByLastUsed.put(usagestats.getLastTimeUsed(), usagestats);
			}
			if (!statsByLastUsed.isEmpty())
				return statsByLastUsed.get(statsByLastUsed.lastKey()).getPackageName();			
		}
		return null;
	}
	
	@SuppressLint("NewApi")
	private String getForegroundPackageByEvents() {
		String currentApp = null;
		
		try {
			
			long endTime = System.currentTimeMillis();
			long beginTime = endTime - (lookBackDay ? (1000 * 60 * 60 * 24) : 10000);
			
			if (usageStatsManager != null && usageEvent != null) 
			{
			    // The end is pushed 10 s past now; each MOVE_TO_FOREGROUND overwrites currentApp,
			    // so the last one in the stream wins, and null comes back when none is found.
			    UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime + 10000);
			    while (usageEvents.hasNextEvent()) 
			    {
			        usageEvents.getNextEvent(usageEvent);
			
			        if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) 
			        {
			        	currentApp = usageEvent.getPackageName();
			        	lookBackDay = false;
			        }
			    }
			}				    
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return currentApp;
	}
	
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private String getForegroundPackage() 
	{

		String currentApp = null;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			//Android 4.4-
			try {
				currentApp = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				//Android 5.0
				if (!DeviceUtils.hasUsageStatsPermission(ForegroundAppService.this)) {
					List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
					for (ActivityManager.RunningAppProcessInfo process : processes) {
						// On 5.0 without usage access, takes the first foreground process that
						// holds exactly one package and has an unknown importance reason.
						if (process.pkgList.length == 1
								&& process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN
								&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							return process.pkgList[0];
						}
					}
				} else {
					currentApp = getForegroundPackageByUsageStats();
				}
			} else {
				//Android 5.1+
				currentApp = getForegroundPackageByEvents();
			}
		}
		
		return currentApp;
		
	}
	
	/**
	 * Forgets the last package, so the next poll reports the current foreground app as a change
	 * even if it has not moved.
	 */
	protected void resetCurrentPackage() {
		this.currentPackage = null;
	}
	
	/**
	 * Called on the handler's thread with the old package, null on the first report, before
	 * currentPackage takes the new value.
	 */
	protected abstract void onForegroundChanged(String previousPackage, String foregroundPackage);
	
	protected void onScreenOff() {
		cancelPoll();
	}
	
	protected void onScreenOn() {
		schedulePoll();
	}
	
	
	protected void notifyHelperService() {
		HelperService.start(this);
	}
	
	/**
	 * Runs the poller at once on the handler; from then on the poller keeps re-posting itself.
	 */
	protected final void schedulePoll() {
		this.handler.post(pollTask);
	}
	
	/**
	 * Removes pending poll runs, which stops the 150 ms loop until schedulePoll is called again.
	 */
	protected final void cancelPoll() {
		this.handler.removeCallbacks(pollTask);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder, which carries no methods.
		return new LocalBinder();
	}
	
    private UsageStatsManager usageStatsManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The Handler is bound to the thread running onCreate, so polls and onForegroundChanged
		// run on that thread.
		this.handler = new Handler();
		this.pollTask = new ForegroundPoller();
		this.activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			this.usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			this.usageEvent = new UsageEvents.Event();
		}		
		this.screenReceiver = new ScreenStateReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelPoll();
		unregisterReceiver(screenReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; the intent itself
		// is not read.
		return START_STICKY;
	}

	private class ForegroundPoller implements Runnable {

		@Override
		public void run() {
			String foregroundPackage = getForegroundPackage();

			// From M up to below P, our own package in front keeps the current app.
			if (DeviceUtils.isAtLeastM() && !DeviceUtils.isAtLeastP() && getPackageName().equals(foregroundPackage)) {
				foregroundPackage = currentPackage;
			}

			// A null lookup result never counts as a change, so the last known package stays
			// current.
			if (foregroundPackage != null && !foregroundPackage.equals(currentPackage)) {
				onForegroundChanged(currentPackage, foregroundPackage);
				currentPackage = foregroundPackage;
			}
			
			handler.postDelayed(pollTask, 150);
		}

	}
}
