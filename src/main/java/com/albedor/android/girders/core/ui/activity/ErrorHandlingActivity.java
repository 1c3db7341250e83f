package com.albedor.android.girders.core.ui.activity;

import android.app.Activity;

/**
 * Base class for activities which provides full error handling.
 *
 */
public abstract class ErrorHandlingActivity extends Activity {
	private IErrorHandling errorHandler;

	/**
	 * Factory for the handler; override it to supply another one. getErrorHandler calls it at most
	 * once per activity.
	 */
	protected IErrorHandling errorHandler() {
		return new ErrorLogger(this.getClass().getSimpleName());
	}

	/**
	 * Returns the configured IErrorHandling of this activity
	 * @return the IErrorHandling, never null
	 */
	public IErrorHandling getErrorHandler()
	{
		// The lock makes the lazy creation happen once even if several threads ask at the same
		// time.
		synchronized (this) {
			if (errorHandler == null) {
				errorHandler = errorHandler();
			}
			return errorHandler;
		}
	}

}
