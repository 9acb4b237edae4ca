/*
 * Posted by HideIconActivity.showIme after a delay; it moves the work to the UI thread by passing
 * itself to ShowImeOnUiThread, which reads its activity and view fields.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Activity;
import android.view.View;

class ShowImeTask implements Runnable {

    final HideIconActivity activity;
    final View view;

    ShowImeTask(HideIconActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void run() {
        ((Activity) activity.context).runOnUiThread(new ShowImeOnUiThread(this));
    }
};
