/*
 * Story page whose button plays the page's clip and opens CharactorDialog with the extra type set
 * to pig3, fading between screens; the clip is loaded once per instance and released in onDestroy.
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

public class Page14 extends Fragment implements View.OnClickListener {
	private SoundManager m_soundManager;

	private ImageButton m_pig1Btn;

	public static Page14 newInstance() {
		Page14 f = new Page14();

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
		View view = inflater.inflate(R.layout.page14, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retained across configuration changes; onActivityCreated loads the sound once and wires
		// the button again.
		setRetainInstance(true);

		if (m_soundManager == null) initSound();
		initLayout();
	}

	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page14);
	}

	private void initLayout() {
		m_pig1Btn = (ImageButton) getActivity().findViewById(R.id.pig1Btn);
		// The only view given this listener, so onClick does not check which view was tapped.
		m_pig1Btn.setOnClickListener(this);
	}

	// ////////////////////////////////////////////////
	// OnClick methods
	// ////////////////////////////////////////////////
	public void onClick(View v) {
		// Runs for whatever view is passed in, playing the clip before the dialog activity starts.
		m_soundManager.playSound(0);
		Intent i = new Intent(getActivity().getApplicationContext(), CharactorDialog.class);
		i.putExtra("type", "pig3");
		startActivity(i);
		// Swaps the default activity transition for a fade, applied to the startActivity just
		// before.
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
