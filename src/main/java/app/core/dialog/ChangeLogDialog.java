package app.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.vnsolutions.fastappslocker.R;

/**
 * Shows the change log from resources in a dialog.
 */
public class ChangeLogDialog {
    private final Context context;

    public ChangeLogDialog(Context context) {
        this.context = context;
    }

    /**
     * With force false the dialog shows only when this change log has not been shown before.
     */
    public void show(boolean force) {
        String text = context.getString(R.string.change_log_text);
        SharedPreferences prefs = context.getSharedPreferences("change_log", Context.MODE_PRIVATE);
        if (!force && text.equals(prefs.getString("shown_text", null))) {
            return;
        }
        prefs.edit().putString("shown_text", text).apply();
        new AlertDialog.Builder(context)
                .setTitle(R.string.change_log)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
