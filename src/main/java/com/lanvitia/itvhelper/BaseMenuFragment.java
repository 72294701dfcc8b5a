/*
 * Base for pages hosted in MenuActivity: it keeps the attaching activity as a MenuActivity, gives
 * subclasses a key hook that consumes nothing by default, and starts other activities through that
 * activity.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public class BaseMenuFragment extends Fragment {
	protected MenuActivity activity = null;
	
	public BaseMenuFragment() {
	}

	@Override
	public final void onAttach(Activity activity) {
		// Attaching to any other Activity type throws ClassCastException here, before
		// super.onAttach runs.
		this.activity = (MenuActivity) activity;
		super.onAttach(activity);
	}
	
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}
	
	/**
	 * Starts the page for request 16, which MenuActivity.onActivityResult hands back here.
	 */
	public void startForResult(Intent intent) {
		activity.startActivityForResult(intent, 16);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
