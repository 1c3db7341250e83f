package com.evvaria.android.ui.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.ui.AbstractStandardActivity;

/**
 * Shows the app version, the contact address and the blog. A tap on the address writes a mail
 * with the support mail body, a tap on the blog opens it.
 */
public class AboutActivity extends AbstractStandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, App.getInstance().getVersion()));
        ((TextView) findViewById(R.id.about_contact)).setText(Configuration.getContactEmail());
        ((TextView) findViewById(R.id.about_blog)).setText(Configuration.getBlog());
    }

    public void onContactClick(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Configuration.getContactEmail()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getSupportMailBody());
        startActivity(Intent.createChooser(emailIntent, null));
    }

    public void onBlogClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configuration.getBlogUrl())));
    }

    /**
     * The start of a support mail: room for the user's text, then the app version and the device,
     * e.g. "App version: 2.9.1", "Device: Google Pixel 7", "Android: 14 (API 34)".
     */
    public static String getSupportMailBody() {
        return "\n\n\n--\n"
                + "App version: " + App.getInstance().getVersion() + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
    }
}
