/*
 * Stand-in for the beacon "locate me" screen: locating by Bluetooth beacons needs beacon hardware and a beacon
 * library, neither of which the project has. This screen finds the nearby stations the same way as
 * LocateMeFragment, by the device's location.
 */
package com.evvaria.android.ui.locateme;

public class LocateMeBeaconFragment extends LocateMeFragment {
}
