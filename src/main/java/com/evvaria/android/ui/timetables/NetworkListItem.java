/*
 * Holds one network entry for a list, with flags for installed, expired, update-possible and
 * installation-in-progress that NetworkListAdapter reads when drawing rows. Both constructors take
 * the title and localized subtitle from the network, so the network must be non-null. They also
 * load its image from the filesystem right away.
 */
package com.evvaria.android.ui.timetables;

import android.graphics.drawable.Drawable;

import com.evvaria.android.core.UiUtils;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.network.model.Network;

/**
 * List entry for a network that can be installed on the device or is already installed on the device.
 */
public class NetworkListItem extends ListItemWithImageAndSubtitle {
	
	private static final long serialVersionUID = 6621541871986489257L;
	
	private Network network;
	private boolean installed = false;
	private boolean expired = false;
	private boolean updatePossible = false;
	private boolean installationInProgress = false;
	
	/**
	 * A selection mark set and read from outside; nothing in this class uses it.
	 */
	private boolean checkedForInstallation = false;
	
	public NetworkListItem(Network network, boolean installed, boolean expired, boolean updatePossible, String locale) {
		super(0, network.getName(), network.getShortDescription(locale), null);
		
		this.network = network;
		this.installed = installed;
		this.expired = expired;
		this.updatePossible = updatePossible;
		
		loadNetworkImage();
	}
	
	/**
	 * Like the other constructor, but also sets installationInProgress, which otherwise defaults
	 * to false.
	 */
	public NetworkListItem(Network network, boolean installed, boolean expired, boolean updatePossible, boolean installationInProgress, String locale) {
		super(0, network.getName(), network.getShortDescription(locale), null);
		
		this.network = network;
		this.installed = installed;
		this.expired = expired;
		this.updatePossible = updatePossible;
		this.installationInProgress = installationInProgress;
		
		loadNetworkImage();
	}
	
	public Network getNetwork() {
		return network;
	}

	public boolean isInstalled() {
		return installed;
	}

	public boolean isExpired() {
		return expired;
	}
	
	public boolean isInstallationInProgress() {
		return installationInProgress;
	}

	public boolean isUpdatePossible() {
		return updatePossible;
	}

	private void loadNetworkImage() {
		// Without an image id, the item keeps the null drawable passed to the superclass.
		String networkImageId = NetworkInstaller.getNetworkImageUniqueId(network);
		if(networkImageId != null) {
			
			// Density hint for loadImageFromFilesystem: 180 by default, or 320 for ids with the
			// postfix.
			int originalDensity = 180;
			// The "@3x" postfix marks an image made for a higher density.
			if(networkImageId.contains("@3x")) {
				originalDensity = 320;
			}
			
			Drawable networkImageDrawable = UiUtils.loadImageFromFilesystem(networkImageId, originalDensity, true);

			setImageDrawable(networkImageDrawable);
		}
	}
	
	public boolean isCheckedForInstallation() {
		return checkedForInstallation;
	}

	public void setCheckedForInstallation(boolean checkedForInstallation) {
		this.checkedForInstallation = checkedForInstallation;
	}
}
