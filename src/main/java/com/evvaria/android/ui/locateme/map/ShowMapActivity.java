/*
 * Screen that receives map items through its launching intent and offers a directions action in
 * its options menu. In onCreate, loadItems copies the item array from the extras.
 * onDirectionsClick turns the first one or two items into a maps query and opens it with an
 * ACTION_VIEW intent. The public key constants name the extras that MapActivity also reads.
 */
package com.evvaria.android.ui.locateme.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.R;
import com.evvaria.android.ui.AbstractStandardActivity;

public class ShowMapActivity extends AbstractStandardActivity {

	private static final String GOOGLE_MAPS_URL = "http://maps.google.com/?";
	public static final String INTENT_EXTRAS_KEY_ITEMS = "evvaria.mapItems";
	public static final String INTENT_EXTRAS_KEY_ITEMS_INTENTS = "evvaria.mapItemsIntents";
	public static final String INTENT_EXTRAS_KEY_HEADER_TITLE = "evvaria.mapHeaderTitle";
	private MapItem[] items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(
				ShowMapActivity.INTENT_EXTRAS_KEY_HEADER_TITLE);
		setTitle(title);
		setContentView(R.layout.activity_show_map);
		loadItems();
	}
	
	private void loadItems() {
		Bundle extras = getIntent().getExtras();
		// The item array must be in the extras, because its length is read without a check.
		Parcelable[] itemsParcelable = extras
				.getParcelableArray(ShowMapActivity.INTENT_EXTRAS_KEY_ITEMS);
		int length = itemsParcelable.length;
		items = new MapItem[length];
		for (int i = 0; i < length; i++) {
			items[i] = (MapItem) itemsParcelable[i];
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_show_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		final int itemId = item.getItemId();

		if (itemId == R.id.action_directions) {
			onDirectionsClick();
			result = true;
		} else if (itemId == android.R.id.home) {
			// The home button behaves like back.
			super.onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void onDirectionsClick() {
		String uriString = null;
		int length = items.length;
		// One item gives a query with a destination only. With two or more items, the route runs
		// from the second item to the first, so A at 1.5,2.5 and B at 3.0,4.0 give
		// saddr=3.0,4.0&daddr=1.5,2.5. Items after the second are not used.
		if (length == 1) {
			MapItem firstItem = items[0];
			uriString = GOOGLE_MAPS_URL + "myl=saddr" + "&daddr="
					+ firstItem.getLatitude() + "," + firstItem.getLongitude();
		} else if (length >= 2) {
			MapItem firstItem = items[0];
			MapItem secondItem = items[1];
			uriString = GOOGLE_MAPS_URL + "saddr=" + secondItem.getLatitude()
					+ "," + secondItem.getLongitude() + "&daddr="
					+ firstItem.getLatitude() + "," + firstItem.getLongitude();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		startActivity(intent);
		
		FlurryAgent.logEvent("Get directions");
	}
}
