/*
 * Keeps a static reference to the Application object. It is set in the constructor, so getInstance
 * already works before onCreate runs.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Application;

/**
 * The application object. Content providers start before Application.onCreate, so the instance is
 * kept from the constructor on.
 */
public class AndromoApplication extends Application {
	private static AndromoApplication instance;

	public AndromoApplication() {
		instance = this;
	}

	static AndromoApplication getInstance() {
		return instance;
	}
}
