/*
 * Loads the lock screen's preferences once, at construction, from a PreferenceStore into public
 * fields, so later preference edits are seen only by a new instance. Animation choices are stored
 * as option strings and turned into animator resource ids by getAnimationResource. getUnlockHint
 * picks a prompt from lockType and fingerPrint, and getLockMessage returns either that prompt or
 * the stored custom message.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Context;

import app.util.PreferenceStore;

import com.vnsolutions.fastappslocker.R;

import java.io.Serializable;

public class LockSettings implements Serializable {
    
	/**
	 * Compares the stored value with each option string in turn and returns the in animator when
	 * show is true, the out animator otherwise; for example the fade option with show false gives
	 * R.animator.fade_out. A null or unmatched value returns 0, meaning no animator.
	 */
	private static int getAnimationResource(Context context, String preferenceValue, boolean show) {
		
		if (preferenceValue != null) {
			
			if (preferenceValue.equals(context.getString(R.string.pref_val_anim_slide_left))) {
				return show ? R.animator.slide_in_left : R.animator.slide_out_left;
			} else if (preferenceValue.equals(context.getString(R.string.pref_val_anim_slide_right))) {
				return show ? R.animator.slide_in_right : R.animator.slide_out_right;
			} else if (preferenceValue.equals(context.getString(R.string.pref_val_anim_slide_up))) {
				return show ? R.animator.slide_in_up : R.animator.slide_out_up;
			} else if (preferenceValue.equals(context.getString(R.string.pref_val_anim_slide_down))) {
				return show ? R.animator.slide_in_down : R.animator.slide_out_down;
			} else if (preferenceValue.equals(context.getString(R.string.pref_val_anim_fade))) {
				return show ? R.animator.fade_in : R.animator.fade_out;
			} else if (preferenceValue.equals(context.getString(R.string.pref_val_anim_zoom))) {
				return show ? R.animator.zoom_in : R.animator.zoom_out;
			}
		} 
		
		return 0;
	}

    /**
     * Lock type read from the store; 2 selects the pattern prompts in getUnlockHint and any other
     * value selects the PIN prompts.
     */
    public int lockType;
    public boolean timePasswordKey;
    public String pattern;
    public boolean visiblePattern;
    public int selectorType;
    public String password;
    public String orientation;
    public boolean randomPasswordKey;
    public boolean passwordTransformation;
    /**
     * Boxed, and unboxed by getUnlockHint, so it must be loaded before that method is called.
     */
    public Boolean fingerPrint;
    public Boolean customMessage;
    public Boolean vibrate;
    /**
     * Animator resource ids from getAnimationResource, 0 when no option matched; the Millis fields
     * hold their durations as read from the store.
     */
    public int hideAnimation;
    public int showAnimation;
    public int hideAnimMillis;
    public int showAnimMillis;
    public int patternSize;
    public Boolean showAppName;
    public Boolean preventHideByRecent;
    public String background;
    public int backgroundAlpha;

      public LockSettings(Context context) {

        // One store serves every read below; each getter takes a key and, for most, a default
        // resource.
        PreferenceStore ps = new PreferenceStore(context);
        this.lockType = ps.getLockType();

        this.selectorType = ps.getInt(R.string.pref_key_selector_type,
                R.string.pref_def_selector_type);

        this.orientation = ps
                .getString(R.string.pref_key_orientation);
        this.vibrate = ps.getBoolean(R.string.pref_key_vibrate,
                R.bool.pref_def_vibrate);

        // lock type 2 is the pattern lock, 1 the PIN lock
        if (this.lockType == 2){
            ps.getString(R.string.pref_key_lock_message_pattern, R.string.lockview_draw_pattern_to_unlock);
        }else
        if (this.lockType == 1) {
            ps.getString(R.string.pref_key_lock_message,
                    R.string.pref_def_lock_message);
        }

        this.showAppName = ps.getBoolean(R.string.pref_key_show_app_name,
                R.bool.pref_def_show_app_name);

        this.preventHideByRecent = ps.getBoolean(
                R.string.pref_key_prevent_hide_locker_by_recent_key,
                R.bool.pref_def_prevent_hide_locker_by_recent_key);

        ps.getInt(R.string.pref_key_delay_time,
                R.string.pref_values_delay_lock_time_immediately);

        this.fingerPrint = ps.getBoolean(R.string.pref_key_finger_print,
                R.bool.pref_def_finger_print);


        this.customMessage = ps.getBoolean(
                R.string.pref_key_lock_message_customize,
                R.bool.pref_def_message_customize);

        if (!this.customMessage)
            getUnlockHint(context);
        else
            ps.getString(R.string.pref_key_lock_message);

        this.background = ps.getString(R.string.pref_key_background,
                R.string.pref_def_background);

        this.backgroundAlpha = ps.getInt(R.string.pref_key_background_black_alpha,
                R.string.pref_def_background_overlay);

        // The option string is read first and then mapped, so the field holds an animator id
        // rather than the stored text.
        String showAnimation = ps.getString(R.string.pref_key_anim_show_type, R.string.pref_def_anim_show_type);
        this.showAnimation = getAnimationResource(context, showAnimation, true);

        this.showAnimMillis = ps.getInt(R.string.pref_key_anim_show_millis, R.string.pref_def_anim_show_millis);

        String hideAnimation = ps.getString(R.string.pref_key_anim_hide_type, R.string.pref_def_anim_hide_type);
        this.hideAnimation = getAnimationResource(context, hideAnimation, false);

        this.hideAnimMillis = ps.getInt(R.string.pref_key_anim_hide_millis, R.string.pref_def_anim_hide_millis);

        // Password and pattern are read with no default resource.
        this.password = ps.getString(R.string.pref_key_password);

        this.randomPasswordKey = ps.getBoolean(R.string.pref_key_ramdom_password_key,
                R.bool.pref_def_random_password_key);

        this.passwordTransformation = ps.getBoolean(R.string.pref_key_password_transformation,
                R.bool.pref_def_password_transformation);

        this.timePasswordKey = ps.getBoolean(R.string.pref_key_time_password_key,
                R.bool.pref_def_time_password_key);

        this.pattern = ps.getString(R.string.pref_key_pattern);

        this.visiblePattern = ps.getBoolean(R.string.pref_key_visible_pattern,
                R.bool.pref_def_visible_pattern);

        this.patternSize = ps.getInt(R.string.pref_key_pattern_size,
                R.string.pref_def_pattern_size);

	}

    /**
     * Chooses one of four prompts: lockType 2 with fingerPrint true gives the
     * fingerprint-or-pattern text, while lockType 1 with fingerPrint false gives the PIN text;
     * both fields come from the constructor.
     */
    public String getUnlockHint(Context context)
    {
        if (this.lockType == 2){
            return this.fingerPrint
                    ? context.getResources().getString(R.string.lockview_use_fingerprint_or_draw_unlock_pattern)
                    : context.getResources().getString(R.string.lockview_draw_pattern_to_unlock);
        }else {
            return this.fingerPrint
                    ? context.getResources().getString(R.string.lockview_use_fingerprint_or_enter_pin_to_unlock)
                    : context.getResources().getString(R.string.lockview_enter_pin_to_unlock);
        }
    }

	/**
	 * Reads the custom message through a new PreferenceStore at call time instead of a cached
	 * field, so an edit made after construction is returned; customMsg false falls back to
	 * getUnlockHint.
	 */
	public String getLockMessage(Context ctx, boolean customMsg)  {

		if (!customMsg) {
			return getUnlockHint(ctx);
		} else {
			return new PreferenceStore(ctx).getString(R.string.pref_key_lock_message);
		}
	}
}
