/*
 * Closes the forgot-password dialog held by the shared DialogShowListener when its negative button
 * is tapped.
 */
package com.fennodex.fastapplocker.lock;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final DialogShowListener listener;

    CancelClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.dialog.dismiss();
    }
}
