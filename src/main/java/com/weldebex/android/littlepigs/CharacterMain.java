/*
 * Hosts a layout holding CharacterFragment content and implements that fragment's bottom-selection
 * callback, whose body is empty, so selections cause no action here. Pressing back always finishes
 * the activity. No fragment is popped, whatever the fragment back stack holds.
 */
package com.weldebex.android.littlepigs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.weldebex.android.littlepigs.Fragment.CharacterFragment;

public class CharacterMain extends FragmentActivity implements CharacterFragment.OnBottomFragmentListener {

	CharacterFragment m_CharacterFragment;

	/**
	 * An empty subclass that adds no behaviour to CharacterFragment.
	 */
	public static class _Bottonfragment extends CharacterFragment {
	}

	_Bottonfragment m_ChracterFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.charactermain);
	}

	@Override
	public void onBackPressed() {
		fragmentStackpop();
	}

	/**
	 * Reads the back-stack count but never uses it, so the result is always finish() and never a
	 * pop.
	 */
	private void fragmentStackpop() {
		FragmentManager fm = getSupportFragmentManager();
		fm.getBackStackEntryCount();
		finish();
	}

	@Override
	public void onBottomSelected(CharacterFragment fragment) {
	}

}
