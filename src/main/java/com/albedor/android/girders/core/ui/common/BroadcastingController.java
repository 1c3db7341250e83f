package com.albedor.android.girders.core.ui.common;

import com.albedor.android.girders.core.GirdersApp;

/**
 * Base controller whose broadcast annotations are processed when it is constructed.
 * 
 */
public abstract class BroadcastingController {

	public BroadcastingController() {
		// Runs inside the base constructor, before subclass field initializers, so invoked methods
		// still see default field values. Controllers are not subject to the pre-create check.
		GirdersApp.getInstance().getBroadcastReceivers().processAnnotations(this);
	}
	
}
