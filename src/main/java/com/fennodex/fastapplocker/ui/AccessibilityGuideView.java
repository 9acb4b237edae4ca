/*
 * Full-screen guide view for accessibility setup. It inflates the accessibility guide layout and
 * puts the application name into its message. It reports completion to a listener registered
 * through setListener, either when the got-it button is clicked or when a key is pressed. Both
 * paths call the listener directly, so setListener must be called before the view is shown.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vnsolutions.fastappslocker.R;

public class AccessibilityGuideView extends RelativeLayout {
	private Context context;
	private OnCompleteListener listener;

	public AccessibilityGuideView(Context context) {
		super(context);

		setupViews();
	}

	private void setupViews() {
		context = getContext();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_guide_accessibility, this);
		TextView textView = findViewById(R.id.txtName);
		// The message resource is a format string whose placeholder receives the application name.
		textView.setText(String.format(
				getResources().getString(R.string.accessibility_dialog_message),
				getResources().getString(R.string.application_name)));
		LinearLayout rootView = findViewById(R.id.root_view);

		Button gotItButton = findViewById(R.id.btn_got_it);
		gotItButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onComplete();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event is consumed. Only the ACTION_DOWN half of a press reaches the listener,
		// so one press of a key such as Back completes the guide once rather than twice.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return true;
		}

		listener.onComplete();
		return true;
	}

	public void setListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	public interface OnCompleteListener {

		void onComplete();
	}
}
