/*
 * Reuses the read-only network details screen and also hides the delete button, the whole button
 * row, the progress bar and the progress status text.
 */
package com.evvaria.android.ui.timetables;

import android.os.Bundle;
import android.view.View;

import ch.blt.mobile.android.R;

public class NetworkInfoActivityExtended extends NetworkInfoActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View v = findViewById(R.id.network_info_delete_button);
		// Each lookup is null-checked because findViewById returns null when the layout lacks that
		// view.
		if(v!=null){
			v.setVisibility(View.GONE);			
		}
		
		// This id comes from the com.evvaria.android R class, not the imported one.
		v = findViewById(com.evvaria.android.R.id.network_info_buttons_layout);
		if(v!=null){
			v.setVisibility(View.GONE);
		}
		
		v = findViewById(R.id.network_info_progress_bar);
		if(v!=null){
			v.setVisibility(View.GONE);
		}
		
		v = findViewById(R.id.network_info_progress_status);
		if(v!=null){
			v.setVisibility(View.GONE);
		}
	}


}
