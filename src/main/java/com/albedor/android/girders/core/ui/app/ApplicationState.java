package com.albedor.android.girders.core.ui.app;

/**
 * State of the application as tracked by {@link StateHandlingApp}.
 */
public enum ApplicationState {
	TERMINATED, RUNNING, SHUTTING_DOWN
}
