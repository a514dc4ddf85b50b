/*
 * Story page fragment with one pig button: a tap plays the page's clip and opens CharactorDialog
 * as an activity with the extra type set to pig1, fading between screens. The SoundManager is
 * built once per fragment instance and released in onDestroy, while the button is looked up and
 * wired on every onActivityCreated.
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

public class Page1  extends Fragment implements View.OnClickListener {
	
	private SoundManager 				m_soundManager;
	
	private ImageButton					m_pig1Btn;
	
	public static Page1 newInstance() {
		Page1 f = new Page1();

		return f;
	}	
	//////////////////////////////////////////////////
	// Common methods
	//////////////////////////////////////////////////		
	
	@Override
	public void onDestroy() {
		// Frees the clip that initSound loaded and drops the reference.
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null parent: the layout gets no layout params from the container, and the fragment
        // manager adds the returned view to it.
        View view = inflater.inflate(R.layout.page1, null);
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The instance is kept across configuration changes, so onActivityCreated wires views again
        // on the retained object, which keeps its loaded sound.
        setRetainInstance(true);
        
        if (m_soundManager == null) initSound();
        initLayout();
	}	
	
	private void initSound() {
		m_soundManager = new SoundManager();
		// The application context is not tied to the activity that a configuration change
		// replaces.
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page1);		
	}
	
	private void initLayout() {
		m_pig1Btn = (ImageButton) getActivity().findViewById(R.id.pig1Btn);
		m_pig1Btn.setOnClickListener(this);
	}
	
	
	//////////////////////////////////////////////////
	// OnClick  methods
	//////////////////////////////////////////////////			
	public void onClick(View v) {
		if(v.equals(m_pig1Btn)){
			m_soundManager.playSound(0);
	        Intent i = new Intent(getActivity().getApplicationContext(), CharactorDialog.class);
	        i.putExtra("type", "pig1");
	        startActivity(i);
	        // Must follow startActivity so the fade replaces that transition.
	        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

}
