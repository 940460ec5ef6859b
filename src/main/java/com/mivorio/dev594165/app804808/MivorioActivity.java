package com.mivorio.dev594165.app804808;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content through the subclass's setContentView() hook, makes
 * the layout's Toolbar the action bar, reports the toolbar's colour, and navigates Up to a parent
 * screen named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides whether the parent activity can be reached: one of the class names the activity
	 * gives in getParentClassNamesArray() must be an activity declared in this app.
	 */
	public static class ParentChecker {

		/** The flavour names the screen's navigation style; every screen asks for "material". */
		public boolean isReachable(MivorioActivity activity, String flavour) {
			return findParent(activity) != null;
		}
	}

	/** The first declared activity among the parent class names, or null. */
	static ComponentName findParent(MivorioActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names == null) {
			return null;
		}
		PackageManager packageManager = activity.getPackageManager();
		for (String name : names) {
			ComponentName component = new ComponentName(activity, name);
			try {
				packageManager.getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// not declared: try the next name
			}
		}
		return null;
	}

	/** Sets the content view with one of the setContentView overloads. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Class names of the screens Up may lead to, the preferred one first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar's colours are known: its background colour (-1 when it has none)
	 * and a text colour (-1 lets the screen take it from the toolbar theme).
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** The subclass's onCreate has run by now, so the views it inflates are there. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			Drawable background = findViewById(R.id.toolbar).getBackground();
			onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		}
		// Ads are loaded again once the first frame is on its way.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screens call this after inflating their menu; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when ads may be loaded after the screen is up. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			ComponentName parent = findParent(this);
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
