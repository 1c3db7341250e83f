/*
 * Runs the install-or-update screen for one network and mirrors the progress of the background
 * InstructionsExecutor service. The install button queues the network through NetworkInstaller.
 * While the activity is resumed, a prioritized broadcast receiver takes queue and instruction
 * events for the selected network id and moves currentState through a small state machine. On
 * resume, synchronize() reads the executor's static queue state, so a returning user sees ongoing
 * or pending work, and updateUi() turns the state into visible views. Progress counts 100 units
 * per counted instruction.
 */
package com.evvaria.android.ui.timetables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.downloader.CopyFromAssetsInstruction;
import com.evvaria.android.downloader.DownloadInstruction;
import com.evvaria.android.downloader.ExtractInstruction;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.network.install.NetworkInstallInstruction;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.ui.MessageUtils;

import java.util.List;

public class NetworkInstallActivity extends AbstractNetworkInfoActivity {
	
	/**
	 * Screen states held in currentState; updateUi switches view visibility on them.
	 */
	private static final int NON_INSTALLATION_STATE = 0;	
	private static final int INSTALLATION_ONGOING = 1;
	private static final int INSTALLATION_PENDING = 2;
	private static final int INSTALLATION_SUCCESS = 3;
	private static final int INSTALLATION_ERROR = 4;
	
	/**
	 * Simple class names of the instruction types, compared with the instruction-name extra of
	 * executor broadcasts to pick the status label and to decide which finished instructions
	 * advance the count.
	 */
	private static final String DOWNLOAD_INSTRUCTION_NAME = DownloadInstruction.class.getSimpleName();
	private static final String EXTRACT_INSTRUCTION_NAME = ExtractInstruction.class.getSimpleName();
	private static final String COPY_FROM_ASSETS_INSTRUCTION_NAME = CopyFromAssetsInstruction.class.getSimpleName();
	private static final String NETWORK_INSTALL_INSTRUCTION_NAME = NetworkInstallInstruction.class.getSimpleName();
		
	private int currentState = NON_INSTALLATION_STATE;
	
	private ProgressBar progressBar;	
	private TextView progressStatus;
	private Button installButton;
	private Button stopButton;
	private Button deleteButton;
		
	/**
	 * Progress bar maximum; it becomes 100 per instruction once the executor reports a non-zero
	 * total, and stays 100 otherwise.
	 */
	private int progressMax = 100;
	private int instructionProgress = 0;
	private int totalNumberOfInstructions = 0;
	/**
	 * Index of the running counted instruction, each worth 100 bar units; instructionProgress adds
	 * its 0 to 100 share within it.
	 */
	private int currentInstruction = 0;
	private String currentInstructionName = null;	
		
	/**
	 * Read from the launch intent; onResume acts on it once and then clears it, so later resumes
	 * don't start the installation again.
	 */
	private boolean startWithInstallationImmediately;
	
	private BroadcastReceiver onDownloaderAction = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			String networkId = intent.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID);
			
			// Events for other queue ids, or with no id, pass through untouched; only matching
			// events change state and are then aborted.
			if(selectedNetworkId.equals(networkId)) {
			
				if (InstructionsExecutor.ACTION_QUEUE_STARTED.equals(action)) {
					currentState = INSTALLATION_ONGOING;
					getStateFromInstructionsExecutor();
					// Reset after reading the executor state, so a freshly started queue counts
					// from its first instruction.
					currentInstruction = 0;
					
					
				} else if (InstructionsExecutor.ACTION_INSTRUCTION_STARTED.equals(action)){
					currentInstructionName = intent.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_NAME);
					updateStatusLabel();
					
				} else if(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS.equals(action)) {				
					currentInstructionName = intent.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_NAME);
					instructionProgress = intent.getIntExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS, 0);				
					updateStatusLabel();
					
					updateProgress();					
					
				} else if(InstructionsExecutor.ACTION_INSTRUCTION_FINISHED.equals(action)){
					currentInstructionName = intent.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_NAME);
					
					// Only download, extract and copy-from-assets steps advance the count; a
					// finished network-install step leaves it unchanged.
					if(DOWNLOAD_INSTRUCTION_NAME.equals(currentInstructionName)
							|| EXTRACT_INSTRUCTION_NAME.equals(currentInstructionName)
							|| COPY_FROM_ASSETS_INSTRUCTION_NAME.equals(currentInstructionName)) {
						currentInstruction++;
					}
					
				} else if(InstructionsExecutor.ACTION_QUEUE_FINISHED.equals(action)) {			
					currentState = INSTALLATION_SUCCESS;
					updateUi();

				} else if(InstructionsExecutor.ACTION_QUEUE_FAILED.equals(action)) { 
					currentState = INSTALLATION_ERROR;
					updateUi();					
				}
				
				// Stops lower-priority receivers of this ordered broadcast from getting an event
				// that belongs to the shown network.
				abortBroadcast();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressBar = (ProgressBar) findViewById(R.id.network_info_progress_bar);
		progressStatus = (TextView) findViewById(R.id.network_info_progress_status);
		installButton = (Button) findViewById(R.id.network_info_install_button);
		stopButton = (Button) findViewById(R.id.network_info_stop_button);
		deleteButton = (Button) findViewById(R.id.network_info_delete_button);
		
		if(update) {
			installButton.setText(getText(R.string.update));
		}
		
		startWithInstallationImmediately = getIntent().getBooleanExtra("evvaria.networkStartWithInstallation", false);
	}
	
	/**
	 * If the network needs a newer app version, only a message is shown and the state is
	 * unchanged. Otherwise the network is queued and the screen shows the pending state until a
	 * queue-started broadcast moves it to ongoing.
	 */
	public void onInstallClick(View view){
		// Installing selectedNetwork.
		if (selectedNetwork.isAppUpdateRequired()) {
			MessageUtils.showAppUpdateMessage(this);
		} else {
			NetworkInstaller.install(this, selectedNetwork);
			currentState = INSTALLATION_PENDING;
			updateUi();
		}
	}
	
	public void onStopClick(View view){
		// When the executor is running this network's queue, a stop request goes to the service,
		// and the screen state then changes only through later broadcasts. Otherwise the id is
		// removed from the pending list the executor returns, and the screen resets at once.
		String queueId = InstructionsExecutor.getQueueId();
		
		if(queueId != null && queueId.equals(selectedNetworkId)) {		
			// Stopping currently executed network installation.
			Intent intent = new Intent(this, InstructionsExecutor.class);
			intent.setPackage(InstructionsExecutor.PACKAGE);
			intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_STOP, true);
			startService(intent);
		
		} else {
		    // Canceling installation of pending network.
			List<String> networksToBeInstalled = InstructionsExecutor.getQueueIdsPending();
			
			if(networksToBeInstalled != null) {
				networksToBeInstalled.remove(selectedNetworkId);
			}			
			
			currentState = NON_INSTALLATION_STATE;
			
			updateUi();					
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter(InstructionsExecutor.ACTION_QUEUE_STARTED);
		filter.addAction(InstructionsExecutor.ACTION_INSTRUCTION_STARTED);
		filter.addAction(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS);
		filter.addAction(InstructionsExecutor.ACTION_INSTRUCTION_FINISHED);
		filter.addAction(InstructionsExecutor.ACTION_INSTRUCTION_FAILED);
		filter.addAction(InstructionsExecutor.ACTION_QUEUE_FINISHED);
		filter.addAction(InstructionsExecutor.ACTION_QUEUE_FAILED);		
		// Priority 2 lets this receiver get executor broadcasts ahead of lower-priority receivers,
		// which abortBroadcast then cuts off for matching networks.
		filter.setPriority(2);
		
		registerReceiver(onDownloaderAction, filter);
		
		// Synchronizing before the auto-install check keeps an installation of this network that
		// is already running from being started again.
		synchronize();
		
		if(startWithInstallationImmediately 
				&& currentState != INSTALLATION_ONGOING) {
			onInstallClick(installButton);
			startWithInstallationImmediately = false;			
		} else {
			updateUi();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Broadcasts sent while paused are missed; the next onResume recovers the state through
		// synchronize().
		unregisterReceiver(onDownloaderAction);
	}	
	
	/**
	 * After success, the install button is disabled, relabeled, greyed and the bar is filled to
	 * progressMax. On error, the bar is reset to 0 and the button offers a retry with an error
	 * label.
	 */
	private void updateUi() {
		if(currentState == INSTALLATION_ONGOING) {
			progressBar.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			progressStatus.setVisibility(View.VISIBLE);
			installButton.setVisibility(View.GONE);
			
		} else if (currentState == NON_INSTALLATION_STATE
				|| currentState == INSTALLATION_SUCCESS){
			progressBar.setVisibility(View.INVISIBLE);			
			stopButton.setVisibility(View.GONE);
			progressStatus.setVisibility(View.INVISIBLE);
			installButton.setVisibility(View.VISIBLE);
			
			if(currentState == INSTALLATION_SUCCESS) {
				installButton.setClickable(false);
				installButton.setEnabled(false);
				installButton.setText(getText(R.string.installed));
				installButton.setTextColor(Color.rgb(235, 235, 235));
				progressBar.setProgress(progressMax);
			}
			
		} else if (currentState == INSTALLATION_PENDING) {
			progressBar.setVisibility(View.VISIBLE);			
			stopButton.setVisibility(View.VISIBLE);
			progressStatus.setVisibility(View.VISIBLE);
			installButton.setVisibility(View.GONE);
			updateStatusLabel(getString(R.string.starting));
			
		} else if (currentState == INSTALLATION_ERROR){
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			stopButton.setVisibility(View.GONE);
			progressStatus.setVisibility(View.VISIBLE);
			installButton.setVisibility(View.VISIBLE);			
			installButton.setText(getString(R.string.retry));
			updateStatusLabel(getString(R.string.error_downloading_data));
		}
		
		if(currentState != NON_INSTALLATION_STATE) {
			// Deleting is only offered while no installation state is active.
			deleteButton.setVisibility(View.GONE);		
		}
	}
	
	/**
	 * Rebuilds currentState from the executor's static state. If the running queue id equals this
	 * network, the state is ongoing and the progress values are copied. If the network is in the
	 * pending list, the state is pending. Otherwise no installation is shown.
	 */
	private void synchronize() {
		String queueId = InstructionsExecutor.getQueueId();
		
		if(queueId != null && queueId.equals(selectedNetworkId)) {
			currentState = INSTALLATION_ONGOING;			
			getStateFromInstructionsExecutor();
			
		} else {
			boolean pending = false;
			List<String> networksToBeInstalled = InstructionsExecutor.getQueueIdsPending();
			
			if(networksToBeInstalled != null) {				
				for (String networkId : networksToBeInstalled) {
					if(selectedNetworkId.equals(networkId)) {
						pending = true;
					}
				}
			}
			
			if(pending) {	
				currentState = INSTALLATION_PENDING;
				updateStatusLabel(getString(R.string.starting));
				currentInstruction = 0;
				
			} else {
				currentState = NON_INSTALLATION_STATE;
			}
		}
	}
	
	private void getStateFromInstructionsExecutor() {
		currentInstruction = InstructionsExecutor.getCurrentProgressInstruction();
		currentInstructionName = InstructionsExecutor.getCurrentInstructionName();
		totalNumberOfInstructions = InstructionsExecutor.getTotalProgressInstructions();
		
		// Example: 4 instructions give a maximum of 400; a total of 0 keeps the previous maximum.
		int tmpProgressLevel = totalNumberOfInstructions * 100;
		if(tmpProgressLevel != 0) {
			progressMax = tmpProgressLevel;
			progressBar.setMax(progressMax);
		}
		
		updateStatusLabel();
	}
	
	private void updateProgress() {
		// Example: on the third instruction (index 2) at 40 percent, progress is 2 * 100 + 40 =
		// 240, shown against a maximum such as 400.
		int currentProgress = currentInstruction * 100 + instructionProgress;
		
		progressBar.setProgress(currentProgress);
	}
	
	/**
	 * Copy-from-assets is shown as downloading. An unknown or null name gives null, which leaves
	 * the current label unchanged.
	 */
	private void updateStatusLabel() {
		String statusText = null;
		
		if(DOWNLOAD_INSTRUCTION_NAME.equals(currentInstructionName)
				|| COPY_FROM_ASSETS_INSTRUCTION_NAME.equals(currentInstructionName)) {			
			statusText = getString(R.string.downloading);
		} else if(EXTRACT_INSTRUCTION_NAME.equals(currentInstructionName)) {
			statusText = getString(R.string.extracting);
		} else if(NETWORK_INSTALL_INSTRUCTION_NAME.equals(currentInstructionName)) {
			statusText = getString(R.string.installing);
		}
		
		updateStatusLabel(statusText);
	}
	
	private void updateStatusLabel(String statusText) {
		if(statusText != null) {
			progressStatus.setText(statusText);
		}
	}
}
