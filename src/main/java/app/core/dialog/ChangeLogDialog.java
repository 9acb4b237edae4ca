/*
 * Shows the change-log text from string resources in a dialog with a single OK button.
 */
package app.core.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.vnsolutions.fastappslocker.R;

/**
 * Shows the change log from resources in a dialog.
 */
public class ChangeLogDialog {
    /**
     * AlertDialog needs a context that can show windows, such as an Activity.
     */
    private final Context context;

    public ChangeLogDialog(Context context) {
        this.context = context;
    }

    /**
     * Its one caller (About) passes true, to show the log on request.
     */
    public void show(boolean force) {
        // The null listener on OK just lets the button close the dialog. The force argument plays
        // no part in what is shown.
        new AlertDialog.Builder(context)
                .setTitle(R.string.change_log)
                .setMessage(R.string.change_log_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
