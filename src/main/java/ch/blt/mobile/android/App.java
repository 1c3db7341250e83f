/*
 * Subclass of the base App whose isProduction override always returns true.
 */
package ch.blt.mobile.android;

public class App extends com.evvaria.android.App {
	
	@Override
	public boolean isProduction() {
		return true;
	}
}
