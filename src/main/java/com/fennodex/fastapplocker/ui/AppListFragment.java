/*
 * Lists apps for locking and runs the usage-access and overlay permission flows. It holds a
 * SafeServiceConnection to AppLockService from onCreate to onDestroy and uses it to unlock
 * "com.android.settings" before opening a settings screen, then lock it again on resume and in
 * onActivityResult. AppListAdapter supplies the rows, is filtered by the search text, and starts
 * both permission flows through its listener. Each flow polls the permission every 200 ms on the
 * main thread, then reorders MainActivity to the front and passes the flow type. A local receiver,
 * registered only between onResume and onPause, refreshes the lock status 300 ms after each
 * broadcast it gets.
 */
package com.fennodex.fastapplocker.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.SafeServiceConnection;
import com.vnsolutions.fastappslocker.R;

import app.lock.applist.AppItem;
import app.lock.applist.AppListAdapter;
import app.util.DeviceUtils;
import app.util.PreferenceStore;
import app.core.storage.FlagStore;

/**
 * Lists apps for locking, keeps AppLockService bound for the fragment's lifetime, and runs
 * the usage-access and overlay permission flows.
 */
public class AppListFragment extends Fragment {

	private static final String TAG = AppListFragment.class.getSimpleName();

	private RecyclerView recyclerView;
	private AppListAdapter adapter;
	private ProgressBar progressBar;
	private RecyclerView.LayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefreshLayout;

	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	private PreferenceStore prefs;
	private FlagStore store;

	public static int REQUEST_CODE_USAGE_ACCESS = 600;
	public static int REQUEST_CODE_OVERLAY = 601;
	/**
	 * Passed as the type argument of the two settings flows and forwarded to MainActivity under
	 * EXTRA_GRANT_PERMISSION_MODE: 1 for usage access, 2 for overlay.
	 */
	public static int USAGE_ACCESS_TYPE = 1;
	public static int OVERLAY_TYPE = 2;

	private SearchView searchView;
	private SafeServiceConnection appLockConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment does not get onCreateOptionsMenu, so the search view and
		// share item would never be set up.
		setHasOptionsMenu(true);

		Log.d(TAG, "onCreate()");

		final Intent intent = new Intent(getActivity(),
				AppLockService.class);

		// The bind here is paired with the unbind in onDestroy. getService() can still be null
		// until the connection completes, which is why lockPackage and unlockPackage check it.
		appLockConnection = new SafeServiceConnection();
		appLockConnection.bind(getActivity(), intent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getActivity() == null)
			return;

		getActivity().getMenuInflater().inflate(R.menu.apps, menu);
		final MenuItem searchItem = menu.findItem(R.id.apps_menu_search);
		searchView = (SearchView) searchItem.getActionView();

		SearchView.SearchAutoComplete searchTextView = searchView
				.findViewById(R.id.search_src_text);
		searchTextView.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.locker_head_text_color));
		ImageView searchBtn = searchView
				.findViewById(R.id.search_button);
		searchBtn.setImageResource(2131230891);

		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					if (adapter != null) {
						// Each text change re-filters through the adapter's Filter. Returning
						// false lets SearchView apply its default handling as well.
						adapter.getFilter().filter(query);
					}
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning true marks the submit as handled, because filtering has already
					// followed every keystroke.
					return true;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_applist, container,
				false);

		// These are created here, not in onCreate. onResume and onPause rely on them, so they
		// depend on the view having been created first.
		prefs = new PreferenceStore(getActivity());
		store = new FlagStore(getActivity());
		receiver = new ActionReceiver();
		intentFilter = new IntentFilter();

		swipeRefreshLayout = rootView
				.findViewById(R.id.swipeContainer);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					// Pull-to-refresh only re-sorts the adapter's current items. A failure is
					// logged, and the spinner is still stopped on the next line.
					adapter.sortItems();
				} catch (Exception e) {
					e.printStackTrace();
				}

				swipeRefreshLayout.setRefreshing(false);
			}
		});

		swipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
		recyclerView = rootView
				.findViewById(R.id.my_recycler_view);
		progressBar = rootView.findViewById(R.id.processingView);

		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		// The helper is attached and also handed to the adapter. With the callback below, it
		// performs no user drag or swipe on its own.
		final ItemTouchHelper touchHelper = new ItemTouchHelper(
				itemTouchCallback);
		touchHelper.attachToRecyclerView(recyclerView);

		// initiate adapter
		adapter = new AppListAdapter(getActivity(), recyclerView,
				touchHelper);
		recyclerView.setAdapter(adapter);
		adapter.setListener(new AppListAdapter.AppListListener() {
			@Override
			public void onChanged(boolean value) {
			}

			@Override
			public void onOverlayRequested() {
				openOverlaySettings(OVERLAY_TYPE);
			}

			@Override
			public void onPermitRequested() {
				openUsageAccessSettings(USAGE_ACCESS_TYPE);
			}

			@Override
			public void onLoaded() {
				// The check matters because onDestroy sets progressBar to null while the adapter
				// may still report loading finished.
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		});

		return rootView;
	}

	/**
	 * Drag directions are 0 and swipe directions are left and right. isItemViewSwipeEnabled
	 * returns false, so a gesture never swipes a row, and onMove returning false rejects every
	 * move.
	 */
	ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
			0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

		@Override
		public boolean onMove(RecyclerView rv,
				RecyclerView.ViewHolder vh, RecyclerView.ViewHolder tgt) {
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}
	};

	/**
	 * Unbinding runs first, while getActivity() still returns the host. The adapter is then asked
	 * to release its resources before every reference is dropped. The whole body,
	 * super.onDestroy() included, sits inside one try, so any exception is only logged.
	 */
	@Override
	public void onDestroy() {
		try {
			if (appLockConnection != null) {
				Log.d(TAG, "onDestroy()");
				appLockConnection.unbind(getActivity());
				appLockConnection = null;
			}

			if (adapter != null) {
				adapter.releaseResources();
				adapter = null;
			}

			if (recyclerView != null) {
				recyclerView = null;
			}

			if (swipeRefreshLayout != null) {
				swipeRefreshLayout = null;
			}

			if (layoutManager != null) {
				layoutManager = null;
			}

			if (progressBar != null) {
				progressBar = null;
			}

			if (store != null) {
				store = null;
			}

			if (intentFilter != null) {
				intentFilter = null;
			}

			if (searchView != null) {
				searchView = null;
			}

			if (receiver != null) {
				receiver = null;
			}

			if (prefs != null) {
				prefs = null;
			}

			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Shares a plain-text store listing URL built from this app's package name through a
		// chooser. The request code 500 matches no branch in onActivityResult.
		case R.id.action_share:
			try {
				final String packageName = getActivity().getPackageName();
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id="
								+ packageName);
				startActivityForResult(
						Intent.createChooser(
								share,
								getString(R.string.fragment_more_share)), 500);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		// super is called even after sharing, so the item also reaches the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// This undoes the registration made in onResume. adapter.restartMonitor() then runs on
		// every pause.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(receiver);
		adapter.restartMonitor();

		Log.d(TAG, "onPause()");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult");

		// Code 500 covers the phone-state request. An empty grantResults counts as a denial. On a
		// grant, the adapter's pending toggle is applied.
		if (requestCode == 500) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				adapter.applyPendingToggle();
			} else {
				// Permission denied
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					// Permission disabled - open settings
					Snackbar snackBar = Snackbar.make(recyclerView,
							R.string.app_permission_denied,
							Snackbar.LENGTH_LONG);

					snackBar.setAction(R.string.action_settings,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri
												.fromParts(
														"package",
														getActivity()
																.getPackageName(),
														null);
										intent.setData(uri);
										startActivityForResult(intent, 500);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					snackBar.show();
				} else {
					Snackbar snackbar = Snackbar.make(recyclerView,
							"Incomming call needs access to your Phone State permission for work",
							Snackbar.LENGTH_LONG);
					snackbar.setAction("OK",
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									adapter.checkPhoneStatePermission();
								}
							});
					snackbar.show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration pairs with the unregister in onPause. The checks follow in a fixed order.
		// Locking the settings package last re-locks it when the user comes back from a settings
		// screen opened by either flow.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(receiver, intentFilter);

		checkUsageStatsPermission();
		updateLockStatus();
		checkOverlayPermission();
		checkPendingPermissions();

		lockPackage("com.android.settings");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Giang", "onActivityResult = " + requestCode + ", result code = , " + resultCode);

		// After the usage-access screen the settings package is locked again. If access is now
		// held, the selected item's lock state is saved, and the important-app dialog appears
		// unless settings is already locked. If not, the selected item is toggled.
		if (requestCode == REQUEST_CODE_USAGE_ACCESS) {
			lockPackage("com.android.settings");

			AppItem selectedItem = adapter.getSelectedItem();
			if (DeviceUtils.hasUsageStatsPermission(getActivity())) {
				if (selectedItem != null) {
					adapter.saveLockState(selectedItem.locked,
							selectedItem.packageName);
					adapter.saveChanges();
				}

				if (!adapter.isSettingsLocked()) {
					Dialog dialog = createImportantAppDialog(getActivity());
					dialog.show();
				}
			} else {
				adapter.toggleSelectedItem();
			}
		}

		if (requestCode == REQUEST_CODE_OVERLAY) {
			lockPackage("com.android.settings");
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Lollipop nothing is checked. When access is held, the flag "had_turn_on_usage_stats"
	 * is recorded. Otherwise the guide is shown only if access was held before and the settings
	 * screen was not found missing. On a first run with no access the flag is false, so no guide
	 * appears.
	 */
	private void checkUsageStatsPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		if (DeviceUtils.hasUsageStatsPermission(getActivity())) {
			store.putFlag("had_turn_on_usage_stats", true);
			return;
		}

		if (!store.getFlag("had_turn_on_usage_stats"))
			return;

		if (store.getFlag("usage_stats_activity_not_found"))
			return;

		if (!DeviceUtils.hasUsageStatsPermission(getActivity())) {
			prefs.showGuide();
		}
	}

	private void checkPendingPermissions() {
	}

	/**
	 * prefs.showGuide() is called whenever the overlay permission is absent. Any exception is only
	 * logged.
	 */
	private void checkOverlayPermission() {
		try {
			if (!DeviceUtils
					.canDrawOverlays(getActivity())) {
				prefs.showGuide();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The status comes from the lock-status preference, with its default taken from a bool
	 * resource. If the host is not MainActivity, the cast throws and the exception is only logged.
	 */
	private void updateLockStatus() {
		if (prefs == null)
			return;

		try {
			final boolean serviceStatus = prefs.getBoolean(
					R.string.pref_key_lock_status,
					R.bool.pref_def_lock_status);

			MainActivity activity = (MainActivity) getActivity();
			activity.setServiceStatusText(serviceStatus);

			// Because of short-circuiting, prefs.showGuide() is evaluated only when the status is
			// off, and its result is discarded.
			if (!serviceStatus && !prefs.showGuide()) {
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The settings package is unlocked first so the usage-access screen can open. The guide
	 * overlay is shown 500 ms later; it returns early if the fragment has detached by then.
	 */
	public void openUsageAccessSettings(int type) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		final Intent intent = new Intent(
				Settings.ACTION_USAGE_ACCESS_SETTINGS);

		try {
			unlockPackage("com.android.settings");
			startActivity(intent);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showUsageGuideOverlay(getActivity());
				}
			}, 500);

			// Poll until access is granted, then bring the app back to front
			final Handler handler = new Handler();
			// pollCount is one field shared with the overlay flow. Starting either flow resets the
			// count for any poll still running.
			pollCount = 0;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checks every 200 ms and gives up after 180000 checks, about 10 hours (180000
					// × 200 ms = 36000 s), and stops once the fragment is detached. MainActivity is
					// brought to the front unless the fragment is detached.
					if (++pollCount > 180000 || getActivity() == null
							|| DeviceUtils.hasUsageStatsPermission(getActivity())) {
						if (getActivity() != null) {
							Intent intent = new Intent(
									getActivity(),
									MainActivity.class);
							intent.putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false);
							// type tells MainActivity which permission was being granted.
							intent.putExtra(MainActivity.EXTRA_GRANT_PERMISSION_MODE, type);
							// REORDER_TO_FRONT raises the existing MainActivity task entry rather
							// than stacking a new instance.
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
						handler.removeCallbacks(this);
					} else {
						handler.postDelayed(this, 200);
					}
				}
			}, 200);
		} catch (ActivityNotFoundException e) {
			// This flag makes checkUsageStatsPermission stop showing the guide on later resumes.
			store.putFlag("usage_stats_activity_not_found", true);

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openOverlaySettings(int type) {
		try {
			unlockPackage("com.android.settings");
			// The package: URI opens the overlay page for this app only. Unlike the usage flow,
			// there is no API-level guard, and a missing screen sets no flag.
			final Intent intent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getActivity().getPackageName()));
			startActivity(intent);

			// Poll until the permission is granted, then bring the app back to front
			final Handler handler = new Handler();
			pollCount = 0;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// This is the same polling rule as the usage-access flow, but it tests
					// canDrawOverlays and shares the same pollCount.
					if (++pollCount > 180000 || getActivity() == null ||
							DeviceUtils.canDrawOverlays(getActivity())) {
						if (getActivity() != null) {
							Intent intent = new Intent(getActivity(),
									MainActivity.class);
							intent.putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false);
							intent.putExtra(MainActivity.EXTRA_GRANT_PERMISSION_MODE, type);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
						handler.removeCallbacks(this);
					} else {
						handler.postDelayed(this, 200);
					}
				}
			}, 200);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			Log.d(TAG, "Received broadcast (action=" + intent.getAction());

			// The refresh is posted 300 ms after the broadcast arrives, on a Handler created on
			// the receiving thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateLockStatus();
				}
			}, 300);

		}
	}

	/**
	 * Counts 200 ms ticks for whichever permission poll started last.
	 */
	int pollCount = 0;

	private void showUsageGuideOverlay(Activity activity) {
		// Shows the guide in an overlay window above the usage-access screen until it completes.
		if (activity == null || !DeviceUtils.canDrawOverlays(activity))
			return;
		// Nothing is added without overlay permission. The window type is TYPE_APPLICATION_OVERLAY
		// on Android O and later and TYPE_PHONE before that. It is full screen, translucent, and
		// has no flags. It is removed only on completion, and the isAttachedToWindow check keeps
		// removeView from running on a detached view.
		final WindowManager windowManager = (WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		final UsageStatsGuideView guideView = new UsageStatsGuideView(activity);
		guideView.setListener(new UsageStatsGuideView.UsageStatsCompleteListener() {
			@Override
			public void onComplete() {
				if (guideView.isAttachedToWindow())
					windowManager.removeView(guideView);
			}
		});
		windowManager.addView(guideView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				0, PixelFormat.TRANSLUCENT));
	}

	/**
	 * Returns true only when an expanded search was collapsed, so a caller can treat the event as
	 * consumed. It returns false when there is no search view or it is already iconified.
	 */
	public boolean collapseSearch() {
		if (searchView != null && !searchView.isIconified()) {
			searchView.setIconified(true);
			searchView.onActionViewCollapsed();

			return true;
		}

		return false;
	}

	public Dialog createImportantAppDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				R.layout.dialog_simple_text_view_uninstalled_lollipop, null);
		builder.setView(layout);

		TextView title = layout
				.findViewById(R.id.tv_title);
		title.setText(R.string.lock_important_app);
		TextView message = layout
				.findViewById(R.id.tv_android_id);
		message.setText(R.string.lock_important_app_message);

		builder.setPositiveButton(R.string.okay,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Confirming marks settings as locked in the adapter. From then on,
						// onActivityResult stops showing this dialog.
						adapter.setSettingsLocked(true);
					}
				});

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		// setCancelable(false) runs last, so neither back nor an outside tap closes the dialog;
		// only the positive button does.
		dialog.setCancelable(false);
		return dialog;
	}

	private void unlockPackage(String packageName) {
		// Both helpers do nothing until the service connection has delivered the service.
		if (appLockConnection.getService() != null) {
			appLockConnection.getService().unlockApp(packageName);
		}
	}

	public void lockPackage(String packageName) {
		if (appLockConnection.getService() != null) {
			appLockConnection.getService().lockApp(packageName);
		}
	}

	public AppListAdapter getAdapter() {
		// Returns null after onDestroy.
		return adapter;
	}
}
