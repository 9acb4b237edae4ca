/*
 * Lets the user preview a background (a picked image, the system wallpaper, or neither) under an
 * overlay whose alpha follows a seek bar, then saves the choice. newInstance packs the image URI
 * and type into arguments that onCreate reads back. onCreateView needs the context kept in
 * onAttach, and it wires the seek bar and starts the preview. For an image, a 1/8-scale preview
 * from the private file "background2" is shown at once, and an AsyncTask then swaps in a
 * full-scale copy. OK writes the background and opacity preferences, dismisses the dialog, and
 * notifies the listener.
 */
package com.fennodex.fastapplocker.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.vnsolutions.fastappslocker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import animation.util.AnimationHelper;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.PreferenceStore;

public class BackgroundAlphaDialog extends DialogFragment {
	private Context context;
	private SeekBar opacitySeekBar;
	private TextView opacityValue;
	private Button cancelButton;
	private Button okButton;
	/**
	 * Saved as a string under the black-alpha key. It starts at 50, matching the overlay's initial
	 * alpha of 0.5.
	 */
	private int opacity = 50;
	/**
	 * 1 selects the system wallpaper and 2 transparent. Any other value, with no image, saves no
	 * background choice.
	 */
	private int backgroundType;
	private PreferenceStore prefs;
	private WindowManager windowManager;
	private Uri imageUri;
	private ImageView bitmapView;
	private Bitmap loadedBitmap, previewBitmap;
	private Handler handler;
	private OnBackgroundChangedListener listener;
	private ImageView overlayView;

	public static BackgroundAlphaDialog newInstance(Uri imageUri, int bgType) {
		BackgroundAlphaDialog f = new BackgroundAlphaDialog();
		Bundle args = new Bundle();
		args.putInt("mBGType", bgType);
		// The key is omitted for a null URI, so onCreate leaves imageUri null and the type alone
		// decides the result.
		if (imageUri != null)
			args.putString("imageUrl", imageUri.toString());
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onCreateView and clearBackground rely on this context. If onCreateView finds it null, it
		// returns the bare layout with nothing wired.
		this.context = context;
	}

	SeekBar.OnSeekBarChangeListener opacityListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			opacity = progress;
			opacityValue.setText(progress + "");
			// A progress of 30 gives the label "30" and an overlay alpha of 0.3.
			AnimationHelper.setAlpha(overlayView, progress / 100.0f);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			backgroundType = args.getInt("mBGType");
			String uri = args.getString("imageUrl");
			if (uri != null)
				imageUri = Uri.parse(uri);
		}

		setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View rootView = inflater.inflate(R.layout.fragment_bg_black_alpha, null);
		if (context == null)
			return rootView;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		prefs = new PreferenceStore(context);
		handler = new Handler();

		opacitySeekBar = rootView.findViewById(R.id.seekbar);
		opacitySeekBar.setOnSeekBarChangeListener(opacityListener);

		opacityValue = rootView.findViewById(R.id.opacity_value);

		cancelButton = rootView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearBackground();
			}
		});
		okButton = rootView.findViewById(R.id.btn_okay);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();

				// The picked image is copied to the private file "background", reloaded within a
				// square bound, turned by its EXIF rotation as the preview copy was, and re-encoded
				// over the same file in its original format. Any
				// failure is only logged, and the preference is still set to "saved_image".
				if (imageUri != null) {
					try {
						ContentResolver cr = context.getContentResolver();
						InputStream in = cr.openInputStream(imageUri);

						FileOutputStream out;
						out = context.openFileOutput("background", Context.MODE_PRIVATE);
						
						Log.d("Background", "Copying " + in);
						DeviceUtils.copyStream(in, out);

						Point size = DeviceUtils.getDisplaySize(windowManager.getDefaultDisplay());
						// For a 1080x1920 display, the larger side 1920 halves to 960, which is
						// capped at 720, so the image is bounded to 720x720.
						size.x = size.y = Math.min(Math.max(size.x, size.y) / 2, 720);
						File file = new File(context.getFilesDir(), "background");
						Bitmap bitmap = BitmapUtils.rotate(BitmapUtils.loadBitmap(file, size), BitmapUtils.getRotation(file));
						Log.d("BitmapUtil", "Saving image size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
						byte[] raw = BitmapUtils.encode(bitmap, BitmapUtils.getFormat(file));
						BitmapUtils.saveBitmap(raw, file);
						prefs.put(R.string.pref_key_background,
								"saved_image");
					} catch (Exception e) {
						Log.w("Background", "IOException:", e);
					}
				} else {
					// Without an image, only type 1 or 2 writes the background key.
					if (backgroundType == 1) {
						prefs.put(R.string.pref_key_background,
								getResources().getString(R.string.pref_val_bg_system));
					} else if (backgroundType == 2) {
						prefs.put(R.string.pref_key_background,
								getResources().getString(R.string.pref_val_bg_transparent));
					}
				}

				// Opacity is saved on every OK, even when copying the image failed.
				prefs.put(
						R.string.pref_key_background_black_alpha,
						String.valueOf(opacity));
				prefs.apply();
				
				clearBackground();
				
				// Notify change
				if (listener != null) {
					listener.onBackgroundChanged();
				}
			}
		});

		// Start background preview task
		bitmapView = rootView.findViewById(R.id.bitmapView);
		// An image URI takes priority. Otherwise type 1 shows the wallpaper and any other type
		// shows nothing.
		if (imageUri != null) {
			startPreviewTask();
		} else if (backgroundType == 1) {
			bitmapView.setImageDrawable(DeviceUtils
					.getWallpaper(context));
		}

		// Opacity (overlayView)
		overlayView = rootView.findViewById(R.id.overlayView);
		AnimationHelper.setAlpha(overlayView, 0.5f);

		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (prefs != null) prefs = null;

		// Only the full-scale bitmap is recycled here. Setting handler to null makes a task that
		// finishes later skip the swap.
		if (loadedBitmap != null) {
			loadedBitmap.recycle();
			loadedBitmap = null;
		}

		if (handler != null) handler = null;
		if (opacitySeekBar != null) opacitySeekBar = null;
	}

	private boolean startPreviewTask() {
		BackgroundLoadTask task = new BackgroundLoadTask();
		DeviceUtils.executeTask(task, null);

		// The full-size load starts in the background first. The 1/8-scale preview is then loaded
		// on the calling thread, and its result becomes the return value.
		return loadPreview(8);
	}

	private boolean loadPreview(int scale) {
		try {
			// At scale 8 on a 1080x1920 display, the bound is 135x240. false means no bitmap was
			// produced or the load threw.
			previewBitmap = loadScaledBackground(scale);
			if (previewBitmap == null) {
				return false;
			}

			bitmapView.setImageBitmap(previewBitmap);
		} catch (Exception e) { e.printStackTrace(); return false; }

		return true;
	}
	
	private class BackgroundLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadedBitmap = loadScaledBackground(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// handler is null once the dialog is destroyed.
			if (loadedBitmap != null && handler != null) {
				// The swap is posted to the handler, and the replaced preview is recycled only
				// after the full bitmap is on screen.
				handler.post(new Runnable() { public void run() {
					bitmapView.setImageBitmap(loadedBitmap);
					
					if (previewBitmap != null) {
						previewBitmap.recycle();
						previewBitmap = null;						
					}
				} });
			}
		}		
		
	}

	private void clearBackground() {
		// The file deleted here is the one the preview reads. This runs on cancel and after OK,
		// and then dismisses the dialog.
		File backgroundFile = new File(context.getFilesDir(), "background2");
		if (backgroundFile.exists()) {
			backgroundFile.delete();
		}

		backgroundFile = new File(context.getFilesDir(),
				getResources().getString(R.string.pref_val_bg_gallery));

		dismiss();
	}

	private Bitmap loadScaledBackground(int scale) {
		File background = new File(context.getFilesDir(), "background2");
		Point size = DeviceUtils.getDisplaySize(windowManager.getDefaultDisplay());

		// Scale the image down to fit window
		size.x /= scale;
		// Integer division: at scale 8 a width of 1080 becomes 135.
		size.y /= scale;

		return BitmapUtils.loadBitmap(background, size);
	}

	/**
	 * Sets a listener for the background change event
	 */
	public void setListener(OnBackgroundChangedListener l) {
		listener = l;
	}

	public interface OnBackgroundChangedListener {
		
		public void onBackgroundChanged();
	}
}
