/*
 * Home-screen widget whose single image opens MainActivity. onUpdate attaches a broadcast
 * PendingIntent carrying toggleAction to the image. When that broadcast comes back to onReceive,
 * the receiver records that the widget was tried and launches the main activity in a new task.
 */
package com.fennodex.fastapplocker.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fennodex.fastapplocker.ui.MainActivity;
import com.vnsolutions.fastappslocker.R;

import app.util.PreferenceStore;

public class WidgetLaunchApp extends AppWidgetProvider {
    /**
     * Adding a suffix to the class name gives an action string that belongs to this provider
     * alone.
     */
    public static String toggleAction = WidgetLaunchApp.class.getName()+"toggle_button";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches standard widget broadcasts, such as updates, before the
        // toggle check.
        super.onReceive(context, intent);
        if(intent.getAction().equals(toggleAction)){
            PreferenceStore preferenceStore = new PreferenceStore(context);
            preferenceStore.put(R.string.pref_key_widget_had_tried, true);
            preferenceStore.apply();
            Intent mainIntent  = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context has no activity task to start into.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent intent = new Intent(context, WidgetLaunchApp.class);
        intent.setAction(toggleAction);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Request code 0 without FLAG_UPDATE_CURRENT returns any existing matching PendingIntent
        // unchanged, so it keeps its original extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.img_open_app, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);


    }

}
