// Stand-in for android.support.v4.preference.SwitchPreference (a support-v4 preference backport, not served here).
// It is the framework android.preference.SwitchPreference under the name the settings fragments use.
package android.support.v4.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {
    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
