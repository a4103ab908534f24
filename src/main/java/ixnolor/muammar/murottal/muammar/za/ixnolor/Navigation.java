/*
 * Holds only the ViewMode enum, which has the single value NONE.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Navigation settings of the screens.
 */
public final class Navigation {
	private Navigation() {}

	/** How a screen shows its banner ad. */
	public enum ViewMode { NONE }
}
