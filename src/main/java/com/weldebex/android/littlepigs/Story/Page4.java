/*
 * Story page with one wolf button. Tapping it plays the page sound and opens CharactorDialog as a
 * new activity, with the string extra "type" set to "wolf" and a fade transition. The sound
 * manager is built once, kept by the retained instance and released in onDestroy.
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

public class Page4 extends Fragment implements View.OnClickListener {

	private SoundManager m_soundManager;
	private ImageButton m_wolfBtn;
	
	public static Page4 newInstance() {
		Page4 f = new Page4();
		return f;
	}

	@Override
	public void onDestroy() {
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page4, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retained, so after a configuration change the existing m_soundManager is reused rather
		// than reloaded.
		setRetainInstance(true);
		if (m_soundManager == null) initSound();
		initLayout();
	}
	
	private void initSound() {	
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page4);
	}

	private void initLayout() {
		m_wolfBtn = (ImageButton) getActivity().findViewById(R.id.wolfBtn);	
		m_wolfBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if( v.equals(m_wolfBtn) )
		{
			m_soundManager.playSound(0);
			
			// The Intent uses the application context; the launched activity receives "type" =
			// "wolf".
			Intent i = new Intent( getActivity().getApplicationContext() , CharactorDialog.class);
			i.putExtra("type", "wolf");
			
			startActivity(i);
			// Called right after startActivity so the fade replaces the default transition for
			// this launch.
			getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
	}

}
