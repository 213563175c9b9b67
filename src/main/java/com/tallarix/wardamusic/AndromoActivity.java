package com.tallarix.wardamusic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout and its action bar, and hands the
 * theme's colours to the screen once both are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Sets the screen's layout. onCreate calls it before the action bar is set up.
	 */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView();
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			if (this.isToolbarEnabled()) {
				actionBar.show();
			}
			else {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
		}
	}

	/**
	 * Runs after the screen's own onCreate, so the views it inflated there can take the colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark),
			ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	}

	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Decides the Up button: a screen has a parent to go up to only when the manifest names one.
	 */
	static class ParentChecker {

		boolean isReachable(Activity activity, String theme) {
			return NavUtils.getParentActivityName(activity) != null;
		}

	}

}
