/*
 * Widget that shows whether app locking is on and lets the user turn it on. onUpdate draws every
 * instance with an on or off image based on the stored lock status, and wires the image to a
 * toggleAction broadcast. In onReceive, a toggle while AppLockService is running shows the lock
 * screen. When the service is not running, the toggle saves the lock status as true, starts the
 * service and shows a toast. Broadcasts with updateOnAction or updateOffAction only swap the
 * image.
 */
package com.fennodex.fastapplocker.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.ForegroundAppService;
import com.vnsolutions.fastappslocker.R;

import app.util.PreferenceStore;

public class WidgetStartStopService extends AppWidgetProvider {
    public static String toggleAction = WidgetStartStopService.class.getName()+"toggle_button";
    public static String updateOnAction = WidgetStartStopService.class.getName()+"update_widget_on";
    public static String updateOffAction = WidgetStartStopService.class.getName()+"update_widget_off";


    public WidgetStartStopService() {
        new Handler();
    }

    /**
     * Shows the lock for the widget-switch entry unless no password is set.
     */
    private void showLockerIfPasswordSet(Context context, boolean commitLocked){
        PreferenceStore preferenceStore = new PreferenceStore(context);
        if (!preferenceStore.needsPasswordSetup()) {
            LockService.startLock(context, "vnnewsolutions.android.widgetswitch");
            Log.d("MainActivity", "showLockerIfNotUnlocked(false)");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Alex", "Nhan receive stop service o widget delay");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout_service_on_off);
        if(intent.getAction().equals(toggleAction)){
            // A running service means locking is already on, so the toggle only asks for the
            // password through the lock screen; nothing here stops the service.
            if(ForegroundAppService.isServiceRunning(context, AppLockService.class)){
                showLockerIfPasswordSet(context,false);
            }else {
                // The new image only reaches the widget through the partial update at the end of
                // onReceive.
                remoteViews.setImageViewResource(R.id.img_open_app, R.drawable.ic_widget_on);
                // This writes the same preference file and key that onUpdate reads. commit() saves
                // synchronously, so the status is stored before AppLockService is started.
                SharedPreferences sharedPref = context.getSharedPreferences("com.fennodex.fastapplocker.prefs.default", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(context.getResources().getString(R.string.pref_key_lock_status), true);
                editor.commit();
                AppLockService.startWith(context, AppLockService.class);
                Toast.makeText(context, context.getResources().getString(R.string.application_name)+" "+context.getResources().getString(R.string.service_started), Toast.LENGTH_SHORT).show();
            }
        }
        // Every broadcast ends by pushing these views as a partial update, so only the image changes,
        // and only for a matched action; the click intent set in onUpdate stays.
        if(intent.getAction().equals(updateOffAction)){
            remoteViews.setImageViewResource(R.id.img_open_app, R.drawable.ic_widget_off);
        }
        if(intent.getAction().equals(updateOnAction)){
            remoteViews.setImageViewResource(R.id.img_open_app, R.drawable.ic_widget_on);
        }
        ComponentName thisWidget = new ComponentName(context, WidgetStartStopService.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds covers every placed instance of this provider, not only the ids in the
        // broadcast's extras.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        // The base class runs last, so an update broadcast reaches onUpdate after the partial
        // update, and onUpdate then redraws from the stored status.
        super.onReceive(context,intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.i("Alex", "wwidget turn on of update");

        ComponentName thisWidget = new ComponentName(context, WidgetStartStopService.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout_service_on_off);
            SharedPreferences sharedPref = context.getSharedPreferences("com.fennodex.fastapplocker.prefs.default", Context.MODE_PRIVATE);
            // Falls back to the boolean resource default when the key has never been written.
            boolean lockEnabled = sharedPref.getBoolean(context.getResources().getString(R.string.pref_key_lock_status), context.getResources().getBoolean(R.bool.pref_def_lock_status));

            remoteViews.setImageViewResource(R.id.img_open_app, lockEnabled ? R.drawable.ic_widget_on : R.drawable.ic_widget_off);

            // Register an onClickListener
            Intent intent = new Intent(context, WidgetStartStopService.class);
            intent.setAction(toggleAction);
            // The extras carry the ids passed to this update call, while the loop covers every
            // instance of the provider.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Every instance uses request code 0 and an equal intent, so all of them share one
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.img_open_app, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        }
    }
}
