package com.evvaria.android.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import ch.blt.mobile.android.R;

import com.evvaria.android.App;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.network.NetworksUpdateChecker;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.UpdateCheckThread;

import java.util.List;

/**
 * The networks which are bundled with the app are installed here if necessary.
 */
public class WelcomeScreenActivityExtended extends AbstractStandardActivity {

	
	/**
	 * Receives the downloader queue broadcasts registered in onResume. A finished or failed queue
	 * both end this screen.
	 */
	private BroadcastReceiver onDownloaderAction = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (InstructionsExecutor.ACTION_QUEUE_FINISHED.equals(action)
					|| InstructionsExecutor.ACTION_QUEUE_FAILED.equals(action)) {
				// Run a new update check in the background
				final UpdateCheckThread updateThread = new UpdateCheckThread();
				// Minimum priority keeps the background update check from competing with the UI
				// thread while the home screen starts.
				updateThread.setPriority(Thread.MIN_PRIORITY);
				updateThread.start();
				
				goToHomeActivity();
				
			}
			
			// Runs for every action received, including ACTION_QUEUE_STARTED. Receivers of the
			// ordered broadcast with a lower priority never see it.
			abortBroadcast();
		}
		
	};
	
	/**
	 * Checks if the bundled network will be installed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Network that will be installed
		List<Network> networksToInstall = null;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_screen_activity_extended);
		
		// True only when the bundled manifest lists at least one network.
		boolean moreThanZeroToInstall = false;
		
		// Check if there are networks to install
		NetworksManifest bundledNetworksManifest = App.getInstance().getNetworksManager().getBundledNetworksManifest();
		if(bundledNetworksManifest != null) {
			networksToInstall = bundledNetworksManifest.getNetworks();
			if(networksToInstall != null && networksToInstall.size() > 0) {
				moreThanZeroToInstall = true;
			}
		}
		
		boolean install = false;
		
		
		//check if a networks from the list is already installed and a network update is possible
		if (moreThanZeroToInstall) {
			
			NetworksManifest installedNetworksManifest = App.getInstance().getNetworksManager()
					.getInstalledNetworksManifest();
			List<Network> installedNetworks = null;
			if(installedNetworksManifest != null) {
				installedNetworks = installedNetworksManifest.getNetworks(); 
			}
			
			//check the status of every installed network
			if(installedNetworks != null && installedNetworks.size() > 0) {
				// The loop below reads isUpdatePossible right after this call, so the call must
				// come first.
				NetworksUpdateChecker.updateNetworkStatus(installedNetworks, networksToInstall);
				
				
				for (Network installedNetwork : installedNetworks) {
					if(installedNetwork.isUpdatePossible()) {
						install = true;
						break;
					}
				}
				
			} else {
				// Nothing is installed yet, so every bundled network is installed.
				install = true;
			}
			
			
			
		}
		
		// install can only be true inside the moreThanZeroToInstall block, so networksToInstall is
		// non-null and non-empty here.
		if (install) {
			// Each non-null network gets its own 200 ms post, so all installs start at about the
			// same time. The screen stays open until the receiver sees the queue finish or fail.
			for (final Network network : networksToInstall) {
				if (network != null) {
					// Create a delayed runnable which is called in 200 ms
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							NetworkInstaller.install(WelcomeScreenActivityExtended.this, network, true);
						}
					}, 200);
					
				}
			}
		} else {
			// Finish the activity and proceed with the following activity
			goToHomeActivity();
		}
	}
	
	
	
	@Override
	protected void onResume() {

		super.onResume();
		
		IntentFilter filter = new IntentFilter(InstructionsExecutor.ACTION_QUEUE_FINISHED);
		filter.addAction(InstructionsExecutor.ACTION_QUEUE_FAILED);
		filter.addAction(InstructionsExecutor.ACTION_QUEUE_STARTED);
		
		// Priority 2 puts this receiver ahead of lower-priority receivers, which abortBroadcast
		// then cuts off.
		filter.setPriority(2);
		
		registerReceiver(onDownloaderAction, filter);
	}
	
	
	@Override
	protected void onPause() {
		
		super.onPause();

		// The receiver is only registered while the screen is resumed. A queue that ends while it
		// is paused is not seen here.
		unregisterReceiver(onDownloaderAction);
	}
	
	
	
	/**
	 * Finish the activity and proceed with the following activity
	 */
	private void goToHomeActivity() {
		//Start the main home activity
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		//and finish this activity
		finish();
	}

	
	
}
