// Stand-in for android.support.v4.preference.PreferenceFragment (a support-v4 preference backport, not served here).
// A small working replacement on androidx.fragment.app.Fragment: it inflates an android.preference screen from xml
// and shows it in a ListView with id android.R.id.list. PreferenceManager's constructor, setPreferences,
// getPreferenceScreen and dispatchActivityDestroy are hidden, so they are reached by reflection.
package android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        getPreferenceScreen().bind(list);
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Unlike android.preference.PreferenceFragment, which binds its list again when a new screen
     * is set, this stub only stores the screen; the list is bound once in onCreateView, where a
     * null screen (nothing added yet) throws.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        Object screen = invoke("inflateFromResource", new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
