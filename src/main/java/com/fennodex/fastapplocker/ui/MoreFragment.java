/*
 * Builds the app's More screen. onCreateView inflates the layout, fills the version label and
 * registers the fragment as the click listener for every tappable row, link and button, so onClick
 * alone dispatches all taps by view id. Most branches build an Intent in a local variable and
 * leave it for one shared launch at the end. The store-page branches instead check that some
 * activity can open the market link and launch it themselves. The context field is set in
 * onCreateView and read by onClick, so clicks depend on the view having been created first.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.DeviceUtils;
import app.core.dialog.ChangeLogDialog;
import com.vnsolutions.fastappslocker.R;

public class MoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView. onClick uses it for the change-log dialog and the explicit activity
     * intents, so it is null until the view exists.
     */
    private Context context;
    private TextView versionText;
    private RelativeLayout updateAppVersionLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout facebookLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout localizationLayout;
    private RelativeLayout changeLogLayout;
    private TextView openSourceText;
    private TextView privacyPolicyText;
    private Button removeAdsButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_more, container, false);
        context = getActivity();
        getActivity().setTitle("More");
        versionText = v.findViewById(R.id.tv_version_name);
        versionText.setText("V 7.0.2");

        updateAppVersionLayout = v.findViewById(R.id.layout_update_app_version);
        updateAppVersionLayout.setOnClickListener(this);

        emailLayout = v.findViewById(R.id.layout_email);
        emailLayout.setOnClickListener(this);

        facebookLayout = v.findViewById(R.id.layout_facebook);
        facebookLayout.setOnClickListener(this);

        rateLayout = v.findViewById(R.id.layout_rate);
        rateLayout.setOnClickListener(this);

        localizationLayout = v.findViewById(R.id.layout_localization);
        localizationLayout.setOnClickListener(this);

        changeLogLayout = v.findViewById(R.id.layout_change_log);
        changeLogLayout.setOnClickListener(this);

        openSourceText = v.findViewById(R.id.txt_open_source);
        openSourceText.setOnClickListener(this);

        privacyPolicyText = v.findViewById(R.id.txt_privacy_policy);
        privacyPolicyText.setOnClickListener(this);

        removeAdsButton = v.findViewById(R.id.btn_remove_ads);
        removeAdsButton.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the button's space in the layout, so neighbouring views
        // do not shift when it is hidden.
        if (DeviceUtils.hasProSignature(getActivity()))
            removeAdsButton.setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Launches made through the fragment's own startActivityForResult, which are the shared
        // one and the remove-ads one, report back here. The update and rate branches start from
        // the activity, so their results go to the activity instead.
        super.onActivityResult(requestCode,resultCode,data);
        Log.d("MoreFragment", "onActivityResult");

    }

    @Override
    public void onClick(View v) {
        // Stays null for branches that launch on their own or show a dialog, and the null check at
        // the end then skips the shared launch.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.layout_update_app_version:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getString(R.string.package_applock_master)));


                // An empty match list means no app can open the market link, so nothing starts and
                // startActivity cannot throw ActivityNotFoundException.
                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
                    getActivity().startActivityForResult(intent, 500);
                }

                // A return is used instead of a break because intent is non-null here and already
                // launched. Falling through to the end would start it a second time.
                return;
            case R.id.layout_email:
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.application_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                // EXTRA_EMAIL must be an array of addresses.
                emailIntent.setType("message/rfc822");

                intent = Intent.createChooser(emailIntent, "Choose an Email client :");

                break;
            case R.id.layout_localization:
                final Intent contributeEmailIntent = new Intent(Intent.ACTION_SEND);
                contributeEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.application_email)});
                contributeEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "I want to contribute to localization");
                contributeEmailIntent.putExtra(Intent.EXTRA_TEXT, "Thank for your support.\nPlease let me know: \n - Which language can you translate to?\n\n\nDo you want to translate to a new language (1) or an old one(2)?\n\n\nWe will reply to you soon");
                contributeEmailIntent.setType("message/rfc822");

                intent = Intent.createChooser(contributeEmailIntent, "Choose an Email client :");

                break;

            case R.id.layout_facebook:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));

                break;
            case R.id.layout_rate:

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));

                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
                    getActivity().startActivityForResult(intent, 500);

                    // The guide is shown only after a store page has actually started, because it
                    // sits inside the same check.
                    DeviceUtils.showFiveStarsGuide(getActivity());
                }
                // Returns for the same reason as the update branch: intent is set and already
                // launched.
                return;
            case R.id.layout_change_log:
                // Shows a dialog directly and leaves intent null, so the end of the method
                // launches nothing.
                new ChangeLogDialog(context).show(true);
                break;
            case R.id.txt_open_source:
                intent = new Intent(context, OpenSourceLicenseActivity.class);
                break;
            case R.id.txt_privacy_policy:
                intent = new Intent(context, PrivacyPolicyActivity.class);
                break;
            case R.id.btn_remove_ads:
                // A separate local is used instead of intent, so the shared launch skips it. This
                // launch goes through the fragment rather than the activity.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + getResources().getString(R.string.package_pro_key)));

                if (getActivity().getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1)
                    startActivityForResult(marketIntent, 500);
                break;

        }

        // The single launch point for the email, localization, web page, license and privacy
        // branches, all using request code 500.
        if (intent != null)
            startActivityForResult(intent, 500);

    }
}
