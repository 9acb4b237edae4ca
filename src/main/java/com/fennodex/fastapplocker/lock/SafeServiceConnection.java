/*
 * Tracks a binding to AppLockService and hands out the service once its binder arrives. bind asks
 * the context to bind with no flags and marks the state BOUND straight away. onServiceConnected
 * stores the service taken from the LocalBinder. unbind releases the connection only when the
 * state is not NOT_BOUND, so a second unbind call does nothing.
 */
package com.fennodex.fastapplocker.lock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class SafeServiceConnection implements ServiceConnection {
    private AppLockService service;
    private ConnectionState state = ConnectionState.NOT_BOUND;

    private enum ConnectionState {
        NOT_BOUND,
        BINDING,
        BOUND,
        UNBINDING
    }

    private void bindService(Context context, Intent intent, int flags) {
        context.bindService(intent, this, flags);
    }

    public void unbind(Context context) {
        if (state != ConnectionState.NOT_BOUND) {
            context.unbindService(this);
            state = ConnectionState.NOT_BOUND;
        }
    }

    public void bind(Context context, Intent intent) {
        bindService(context, intent, 0);
        state = ConnectionState.BOUND;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        Log.d("SafeServiceConnection", "onServiceConnected");
        // The cast assumes the binder is AppLockService's LocalBinder; any other binder type
        // throws ClassCastException.
        service = ((AppLockService.LocalBinder) binder).getService();
        state = ConnectionState.BOUND;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        state = ConnectionState.UNBINDING;
    }

    /**
     * Stays null until onServiceConnected has stored the service.
     */
    public AppLockService getService() {
        return service;
    }
}
