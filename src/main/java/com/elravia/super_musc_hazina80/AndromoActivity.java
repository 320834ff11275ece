/*
 * Base screen whose setup runs in a fixed order. onCreate calls super, then the screen's
 * setContentView, then installs the layout's toolbar as the action bar and enables Up for a detail
 * screen or one with a reachable parent. onPostCreate runs after the screen's own onCreate: it
 * passes the toolbar's background colour and ThemeUtils.getPrimaryColor to onToolbarSwatchReady,
 * then posts onDelayedAdLoad. The toolbar field links the two steps; it stays null when the
 * toolbar is disabled or missing, and then no colours are reported.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. It lays out the screen through {@link #setContentView()}, installs
 * the layout's Toolbar as the action bar, and once the screen's onCreate has run hands the
 * toolbar's colours to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the app runs under a given theme, by the name of the application's theme.
	 */
	public static class ThemeChecker {

		/**
		 * True when the application theme's resource name contains name, in any case.
		 */
		public boolean isTheme(Context context, String name) {
			// A theme id of 0 means no application theme is set, and resources have no entry for
			// 0, so the lookup is skipped and the result is false. Example: entry name
			// AppTheme.Dark with name "dark" gives true, since both sides are lower-cased with
			// Locale.US.
			int themeId = context.getApplicationInfo().theme;
			return (themeId != 0) && context.getResources().getResourceEntryName(themeId).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
		}
	}

	// the toolbar installed as the action bar, or null
	private Toolbar toolbar;

	/** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/** Whether the layout's Toolbar (id toolbar) is installed as the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** The screen's kind and title as an analytics service would log them (none is built in). */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Whether the screen colours the window itself; the base colours no window. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens that Up leads to; the first one is started. */
	public abstract String[] getParentClassNamesArray();

	/** Whether Up may lead to a parent screen. */
	protected abstract boolean isParentReachable();

	/** A detail screen shows Up even without a parent and goes back with it. */
	protected abstract boolean isDetailActivity();

	/**
	 * The toolbar's colours: its background (-1 when it has no plain colour) and the colour of
	 * its text, for the screen's own controls.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int controlColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate and come before findViewById below, because the toolbar can
		// only be found once the layout is set.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// A detail screen always gets Up; any other screen gets it only when a parent is
				// reachable and the array holds at least one class name, which the Up handling
				// below needs in order to start a parent.
				if (isDetailActivity() || (isParentReachable() && (getParentClassNamesArray().length > 0))) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's onCreate has run, so the views it inflated there can take the colours.
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// A background that is not a ColorDrawable, or no background at all, gives -1.
			onToolbarSwatchReady((background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1, ThemeUtils.getPrimaryColor(toolbar.getContext()));
		}
		// the ad is loaded again once the screen is shown
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Called on the UI thread once the screen is shown; screens load their ad here after calling
	 * super. The base has no ad of its own.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Shows message in a dialog titled with the string titleId, which the user closes with OK.
	 */
	protected static void showError(Context context, String message, int titleId) {
		// A null listener makes OK only dismiss the dialog.
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	protected void setToolbarTitle(int resId) {
		// the action bar shows the activity title
		setTitle(resId);
	}

	/**
	 * Ends the screen's menu creation. The base has no items of its own to add with inflater, so
	 * addOwnItems changes nothing and the menu is the screen's.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up starts the first parent screen, or just leaves a detail screen
			String[] parents = getParentClassNamesArray();
			if (parents.length > 0) {
				// With CLEAR_TOP, a parent that is already in the task has the screens above it
				// finished, so no new copy is stacked on them.
				startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Runs with or without a parent, so Up on a detail screen with no parents just closes
			// it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
