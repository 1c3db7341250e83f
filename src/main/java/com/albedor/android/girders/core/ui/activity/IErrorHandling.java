package com.albedor.android.girders.core.ui.activity;

/**
 * Receives the errors of an activity.
 */
public interface IErrorHandling {

	/**
	 * @param logLevel one of the {@link android.util.Log} levels
	 * @param description what failed
	 * @param ex the error
	 */
	void handle(int logLevel, String description, Exception ex) throws RuntimeException;
}
