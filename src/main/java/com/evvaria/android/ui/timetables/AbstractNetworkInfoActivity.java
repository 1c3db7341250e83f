/*
 * Shows details for one network chosen by an id in the launching intent, and lets the user send a
 * question or delete the network's installed data. onCreate reads the id and the update and
 * install flags, then looks the network up in either the available or the installed manifest.
 * prepareUiForNetwork then fills the title, logo, info, description and schedule version text,
 * mostly from the last active schedule. The flags and the id set in onCreate also steer the later
 * UI and onDeleteClick. Questions go to a support URL, a support email or the app's contact email,
 * in that order of preference.
 */
package com.evvaria.android.ui.timetables;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.network.NetworksManager;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.schedule.ScheduleManager;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.home.AboutActivity;

import java.util.List;

public class AbstractNetworkInfoActivity extends AbstractStandardActivity {

    public static final String INTENT_EXTRAS_KEY_NETWORK_ID = "evvaria.networkId";
    /**
     * Boolean extras. Update mode uses the schedule's update title and description and shows the
     * description heading. Install mode keeps the delete button hidden.
     */
    public static final String INTENT_EXTRAS_KEY_NETWORK_UPDATE = "evvaria.networkUpdate";
    public static final String INTENT_EXTRAS_KEY_NETWORK_INSTALL = "evvaria.networkInstall";
    public static final String INTENT_EXTRAS_KEY_NETWORK_START_WITH_INSTALLATION = "evvaria.networkStartWithInstallation";

    /**
     * Set from the intent in onCreate. onDeleteClick matches installed networks against it.
     */
    protected String selectedNetworkId;
    /**
     * Stays null when no network in the chosen manifest has the requested id. In that case the
     * activity finishes after showing an error.
     */
    protected Network selectedNetwork;
    protected boolean update = false;
    protected boolean install = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_info);

        Bundle extras = getIntent().getExtras();
        selectedNetworkId = extras.getString(INTENT_EXTRAS_KEY_NETWORK_ID);
        update = extras.getBoolean(INTENT_EXTRAS_KEY_NETWORK_UPDATE, false);
        install = extras.getBoolean(INTENT_EXTRAS_KEY_NETWORK_INSTALL, false);

        final NetworksManager networksManager = App.getInstance().getNetworksManager();
        NetworksManifest networksManifest;
        // The update and install screens search the networks offered for download. Plain info
        // screens search only the installed ones.
        if (update || install) {
            networksManifest = networksManager.getAvailableNetworksManifest();
        } else {
            networksManifest = networksManager.getInstalledNetworksManifest();
        }
        List<Network> networks = null;
        if (networksManifest != null) {
            networks = networksManifest.getNetworks();
        }
        // A null manifest or a null network list leaves selectedNetwork null, which leads to the
        // error branch below.
        if (networks != null) {
            for (Network network : networks) {
                if (network.getId().equals(selectedNetworkId)) {
                    selectedNetwork = network;
                    break;
                }
            }
        }
        String title = selectedNetwork != null ? selectedNetwork.getName() : getString(R.string.app_name);
        setTitle(title);

        // finish() does not stop this method, so the questions text below is still set, falling
        // back to the app contact email.
        if (selectedNetwork == null) {
            MessageUtils.showErrorDialog(this, getText(R.string.error));
            finish();
        } else {
            prepareUiForNetwork(selectedNetwork);
        }

        TextView questionsEmailView = (TextView) findViewById(R.id.network_info_questions_email);
        questionsEmailView.setText(getQuestionsEmail());
    }

    /**
     * Each candidate is skipped when null or empty, so the result may be a web address rather than
     * an email address. The app contact email is used when no network is selected.
     */
    private String getQuestionsEmail() {
        String questionsEmail = null;
        if (selectedNetwork != null) {
            questionsEmail = selectedNetwork.getSupportUrl();
            if (TextUtils.isEmpty(questionsEmail)) {
                questionsEmail = selectedNetwork.getSupportEmail();
            }
        }
        if (TextUtils.isEmpty(questionsEmail)) {
            questionsEmail = Configuration.getContactEmail();
        }
        return questionsEmail;
    }

    /**
     * An email address opens a send intent with a subject and the support mail body. Any other
     * value is opened as a web link with ACTION_VIEW. Either way the user picks the handling app
     * from a chooser.
     */
    public void onQuestionsClick(View view) {
        final String questionsEmail = getQuestionsEmail();

        Intent emailIntent = null;
        if (isValidEmail(questionsEmail)) {
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{questionsEmail});
            // The message/rfc822 type asks for apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.schedule_question_email_subject));
            final String body = AboutActivity.getSupportMailBody();
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        } else {
            Uri uri = parseUri(questionsEmail);
            if (uri != null) {
                emailIntent = new Intent(Intent.ACTION_VIEW, uri);
            }
        }

        this.startActivity(Intent.createChooser(emailIntent, null));
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private Uri parseUri(String uri) {
        String tempUri = uri;
        if (!tempUri.startsWith("http://") && !tempUri.startsWith("https://")) {
            tempUri = "http://" + uri;
        }
        return Uri.parse(tempUri);
    }

    /**
     * The main schedule is the last entry of the list returned by getActiveSchedules, whose flag
     * argument equals the update field. Without schedules, or with no active ones, the info text
     * is empty and the network's own name and general description are used.
     */
    protected void prepareUiForNetwork(Network network) {
        final String locale = getString(R.string.locale);
        final List<Schedule> schedules = network.getSchedules();
        List<Schedule> activeSchedules = null;
        if (schedules != null) {
            final long now = System.currentTimeMillis();
            final ScheduleManager scheduleManager = App.getInstance().getScheduleManager();
            if (update) {
                activeSchedules = scheduleManager.getActiveSchedules(schedules, now, true);
            } else {
                activeSchedules = scheduleManager.getActiveSchedules(schedules, now, false);
            }
        }
        Schedule mainSchedule = null;
        if (activeSchedules != null) {
            final int activeSchedulesLength = activeSchedules.size();
            if (activeSchedulesLength > 0) {
                mainSchedule = activeSchedules.get(activeSchedulesLength - 1); // take the last one from active
            }
        }

        String title = null;
        // The update-specific title wins only on the update screen and only when it is not blank.
        // Otherwise the network name is shown.
        if (update && mainSchedule != null) {
            title = mainSchedule.getUpdateTitle(locale);
        }
        if (title == null || "".equals(title.trim())) {
            title = network.getName();
        }
        TextView titleTextView = (TextView) findViewById(R.id.network_info_title);
        titleTextView.setText(title);

        String imageKey = NetworkInstaller.getNetworkImageUniqueId(network);
        // The logo is looked up by the image id that NetworkInstaller derives for this network.
        Drawable logo = UiUtils.loadImageFromFilesystem(imageKey, DisplayMetrics.DENSITY_MEDIUM, true);
        ImageView imageView = (ImageView) findViewById(R.id.network_info_logo);
        imageView.setImageDrawable(logo);

        String info = (mainSchedule != null) ? mainSchedule.getInfo(this, locale) : "";
        TextView infoTextView = (TextView) findViewById(R.id.network_info_info);
        infoTextView.setText(info);

        String description = null;
        if (update && mainSchedule != null) {
            description = mainSchedule.getUpdateDescription(locale);
        }
        // A blank update description falls back to the network's general description for the
        // current locale string.
        if (description == null || "".equals(description.trim())) {
            description = network.getGeneralDescription(locale);
        }

        final View descriptionTitleView = findViewById(R.id.network_info_description_title);
        // A non-blank description is rendered as HTML in the WebView, and its heading appears only
        // in update mode. A blank one hides both the description layout, if the layout has one,
        // and the heading.
        if (description != null && !"".equals(description.trim())) {
            WebView descriptionWebView = (WebView) findViewById(R.id.network_info_description);
            descriptionWebView.getSettings().setDefaultFontSize(14);
            descriptionWebView.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
            descriptionWebView.loadDataWithBaseURL("", description, "text/html", "UTF-8", "");

            if (update) {
                descriptionTitleView.setVisibility(View.VISIBLE);
            }
        } else {
            View descriptionLayout = findViewById(R.id.network_info_description_layout);
            if (descriptionLayout != null) {
                descriptionLayout.setVisibility(View.GONE);
            }
            descriptionTitleView.setVisibility(View.GONE);
        }

        // Builds one line per schedule: id, a dash and version, three spaces, then the from and to
        // dates. For example, schedule 7 version 3 gives "7-3   <from>-<to>". The view holding it
        // is hidden right after the text is set.
        StringBuilder versionBuilder = new StringBuilder();
        if (schedules != null) {
            for (Schedule schedule : schedules) {
                versionBuilder.append(schedule.getId());
                versionBuilder.append("-");
                versionBuilder.append(schedule.getVersion());
                versionBuilder.append("   ");
                versionBuilder.append(TimeUtils.formatDate(schedule.getFrom()));
                versionBuilder.append("-");
                versionBuilder.append(TimeUtils.formatDate(schedule.getTo()));
                versionBuilder.append("\n");
            }
        }
        final String version = versionBuilder.toString();
        TextView versionTextView = (TextView) findViewById(R.id.network_info_version);
        versionTextView.setText(version);
        versionTextView.setVisibility(View.GONE);

        // Info and update screens show the delete button. The install screen, opened from the
        // manage list for networks that are not installed, does not.
        if (!install) {
            findViewById(R.id.network_info_delete_button).setVisibility(View.VISIBLE);
        }
    }

    public void onDeleteClick(View view) {
        // On the update screen selectedNetwork comes from the available manifest; the files to
        // delete are those of the installed schedules.
        Network installedNetwork = selectedNetwork;
        NetworksManifest installedManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
        // The loop has no break, so the last installed network with a matching id is used. With no
        // match, selectedNetwork from the available manifest is kept.
        if (update && installedManifest != null && installedManifest.getNetworks() != null) {
            for (Network network : installedManifest.getNetworks()) {
                installedNetwork = network.getId().equals(selectedNetworkId) ? network : installedNetwork;
            }
        }
        // A final copy is needed so the anonymous listener below can capture it.
        final Network networkToDelete = installedNetwork;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getText(R.string.delete_timetable_are_you_sure))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uninstalling happens only after the user confirms, and the screen then
                        // closes. The negative button just cancels the dialog.
                        NetworkInstaller.uninstall(AbstractNetworkInfoActivity.this, networkToDelete);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
