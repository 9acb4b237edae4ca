/*
 * Runs on the UI thread and shows the soft keyboard for the task's view with no flags, only when
 * the activity's context and the view are both non-null.
 */
package com.fennodex.fastapplocker.ui;

class ShowImeOnUiThread implements Runnable {
    final ShowImeTask task;

    ShowImeOnUiThread(ShowImeTask showImeTask) {
        task = showImeTask;
    }

    public void run() {
        if (task.activity.context != null) {
            if (task.view != null) {
                task.activity.inputMethodManager.showSoftInput(task.view, 0);
            }
        }
    }
};
