/*
 * Builds an untitled promotion dialog meant to be shown from MainActivity. Tapping the content
 * area or the install button dismisses it. If the target package has a launch intent, it then
 * starts a custom intent action; otherwise it opens a store details page when some activity can
 * handle that URI. The install button gets its handler in an OnShowListener because getButton
 * returns the button only once the dialog is shown. Exceptions in both paths are caught and
 * printed, so none reach the caller.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vnsolutions.fastappslocker.R;

import app.util.DeviceUtils;

import java.util.List;

public class PromoteDialog {
    /**
     * The context is cast to MainActivity without a check, so passing any other context throws
     * ClassCastException when create runs.
     */
    public static Dialog create(final Context context) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context,
                R.style.AppBaseTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null listener here only creates the button; its real handler is attached in onShow.
        // Cancel with a null listener simply closes the dialog.
        builder.setPositiveButton(R.string.install, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final View v = inflater.inflate(R.layout.ads_promote_dialog, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        final MainActivity mainActivity = (MainActivity) context;
        ((TextView) v.findViewById(R.id.tv_title)).setText(context.getString(R.string.cool_app));
        v.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    // Launches the promoted app through its custom action when it is installed,
                    // requesting a result with code 500 from MainActivity.
                    if (DeviceUtils.hasLaunchIntent(mainActivity, "com.vnnewsolutions.vault")) {
                        try {
                            Intent i = new Intent();
                            i.setAction("com.vnnewsolutions.intent.action.OPEN_PHOTO_VIDEO_LOCKER");
                            mainActivity.startActivityForResult(i, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("market://details?id=com.vnnewsolutions.vault"));
                        List<ResolveInfo> resInfoList = mainActivity.getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        // Checks that some activity resolves the store URI first, so a device
                        // without a store app does nothing.
                        if (resInfoList.size() >= 1) {
                            mainActivity.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Replacing the button's click listener stops the default automatic dismiss, so
                // dialog.dismiss is called explicitly below.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {
                            if (DeviceUtils.hasLaunchIntent(mainActivity, "com.vnnewsolutions.vault")) {
                                try {
                                    Intent i = new Intent();
                                    i.setAction("com.vnnewsolutions.intent.action.OPEN_PHOTO_VIDEO_LOCKER");
                                    mainActivity.startActivityForResult(i, 500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("market://details?id=com.vnnewsolutions.vault"));
                                List<ResolveInfo> resInfoList = mainActivity.getPackageManager()
                                        .queryIntentActivities(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY);
                                if (resInfoList.size() >= 1) {
                                    mainActivity.startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
