package com.fennodex.fastapplocker.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that MainActivity registers; enabling it keeps the app from being
 * uninstalled. It needs no callbacks of its own.
 */
public class DeviceAdminDemoReceiver extends DeviceAdminReceiver {
}
