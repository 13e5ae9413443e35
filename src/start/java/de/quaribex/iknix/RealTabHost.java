package de.quaribex.iknix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run under Robolectric: this shadow replaces the built-in one,
 * whose getTabWidget() returns null and whose tab specs call the content factory without their
 * tag. It implements nothing, so every TabHost and TabSpec method is the real one. Registered for
 * all runs in src/test/resources/robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Likewise for TabHost.TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
