/*
 * Shows a network's details in read-only form: once the base activity has built the screen, the
 * progress bar and install button are hidden. When the launching intent marks the network as
 * expired, a dialog says so and says no update exists.
 */
package com.evvaria.android.ui.timetables;

import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.R;

public class NetworkInfoActivity extends AbstractNetworkInfoActivity {
	
	public static final String INTENT_EXTRAS_KEY_NETWORK_EXPIRED = "evvaria.networkExpired";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final View progressBar = findViewById(R.id.network_info_progress_bar);
		progressBar.setVisibility(View.GONE);
		
		final View installButton = findViewById(R.id.network_info_install_button);
		installButton.setVisibility(View.GONE);
		
		boolean expired = getIntent().getBooleanExtra(INTENT_EXTRAS_KEY_NETWORK_EXPIRED, false);
		if(expired) {
			showDialog(getText(R.string.schedule_expired), 
					getText(R.string.schedule_expired_no_update_available), 
					null, false);
		}
		
		// selectedNetwork comes from the base class; when it is null, no analytics event is
		// logged.
		if(selectedNetwork != null){
			FlurryAgent.logEvent("Network "+selectedNetwork.getName()+" details shown");
		}
	}
	
}
