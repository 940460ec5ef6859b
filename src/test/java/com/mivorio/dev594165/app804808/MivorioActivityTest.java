/*
 * Drives a small MivorioActivity subclass through Robolectric to check how the toolbar handles Up.
 * The static parents array is set before each build, because the built activity reads it through
 * getParentClassNamesArray. With the application's activity_000_classes as parents, the screen
 * shows no Up arrow and Home does nothing. With a resolvable parent declared, Up starts that
 * parent with CLEAR_TOP and finishes the screen.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

	/** A screen as the four audio screens are: audio_main as content, the toolbar on, top-level unless parents are given. */
	public static class Screen extends MivorioActivity {
		/**
		 * The field is static so that a test can set it before Robolectric constructs the
		 * activity, and each test assigns it before building.
		 */
		static String[] parents = {};
		int swatch;
		int textColor;

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "";
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		@Override
		protected void onToolbarSwatchReady(int swatchColor, int textColor) {
			// Records the colours the base class reports, so the first test can compare them.
			this.swatch = swatchColor;
			this.textColor = textColor;
		}
	}

	@Test
	public void topLevelScreenGetsTheToolbarWithoutUp() {
		Screen.parents = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

		ActionBar bar = screen.getSupportActionBar();
		assertNotNull(bar);
		// Masking with DISPLAY_HOME_AS_UP keeps only the Up flag, and 0 means no Up arrow is
		// shown.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(ThemeUtils.getColor(screen, R.attr.colorPrimary), screen.swatch);
		// As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
		assertEquals(-1, screen.textColor);
		// false means Home was not consumed, and the next line confirms that no activity was
		// started.
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void upLeadsToTheFirstDeclaredParent() {
		ActivityInfo parent = new ActivityInfo();
		parent.packageName = RuntimeEnvironment.getApplication().getPackageName();
		parent.name = "com.mivorio.dev594165.app804808.Home";
		// Registering the activity with the shadow package manager makes Home resolvable; Missing
		// is never registered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(parent);
		// The first entry cannot be resolved, so the test expects Up to pass over it and lead to
		// the second one.
		Screen.parents = new String[] {"com.mivorio.dev594165.app804808.Missing", parent.name};
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		MenuItem home = new RoboMenuItem(android.R.id.home);
		assertTrue(screen.onOptionsItemSelected(home));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(parent.name, started.getComponent().getClassName());
		// CLEAR_TOP together with finishing the screen returns to the parent, rather than stacking
		// a new copy of it on top.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
