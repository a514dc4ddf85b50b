/*
 * Story page fragment whose pig button plays the page's clip and opens CharactorDialog with the
 * extra type set to pig2, fading between screens. The clip is loaded once per fragment instance
 * and released in onDestroy.
 */
package com.weldebex.android.littlepigs.Story;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.weldebex.android.littlepigs.Dialog.CharactorDialog;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page12 extends Fragment implements View.OnClickListener {
	private SoundManager m_soundManager;

	private ImageButton m_pig1Btn;

	public static Page12 newInstance() {
		Page12 f = new Page12();

		return f;
	}

	@Override
	public void onDestroy() {
		// Frees the clip that initSound loaded and drops the reference.
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Null parent: the fragment manager adds the returned view to the container.
		View view = inflater.inflate(R.layout.page12, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retained across configuration changes; views are set up again on each onActivityCreated,
		// and the sound once.
		setRetainInstance(true);

		if (m_soundManager == null) initSound();
		initLayout();
	}

	private void initSound() {
		m_soundManager = new SoundManager();
		// The application context is not tied to the activity that a configuration change
		// replaces.
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page12);
	}

	private void initLayout() {
		m_pig1Btn = (ImageButton) getActivity().findViewById(R.id.pig1Btn);
		m_pig1Btn.setOnClickListener(this);
	}

	// ////////////////////////////////////////////////
	// OnClick methods
	// ////////////////////////////////////////////////
	public void onClick(View v) {
		// Only the pig button gets this listener, but the check keeps other views from opening the
		// dialog.
		if (v.equals(m_pig1Btn)) {
			m_soundManager.playSound(0);
			Intent i = new Intent(getActivity().getApplicationContext(), CharactorDialog.class);
			i.putExtra("type", "pig2");
			startActivity(i);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
