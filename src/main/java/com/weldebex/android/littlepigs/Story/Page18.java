/*
 * Shows three pig buttons; tapping one shows that pig's picture and hides the others. The third
 * pig alternates between two pictures on successive taps, and a tap on the background hides all
 * three. The first two buttons get fixed top margins when the device model name starts with
 * "SHV-E160". SoundManager is created and released with the fragment, but this page adds no sounds
 * to it.
 */
package com.weldebex.android.littlepigs.Story;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page18 extends Fragment implements View.OnClickListener {
	/**
	 * Records which of the two pig-three pictures was shown last, so the next tap shows the other
	 * one.
	 */
	private boolean m_bPig3 = false;
	private boolean m_bNote = false;
	private ViewGroup		m_backGround;
	
	private ImageButton m_piBtn1, m_piBtn2, m_piBtn3;
	private ImageView 	m_pigImg1, m_pigImg2, m_pigImg3;
	private SoundManager m_soundManager;
	public static Page18 newInstance() {
		Page18 f = new Page18();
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
		return inflater.inflate(R.layout.page18, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// Only this model prefix switches on the alternative button positions set in initLayout.
		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160"))
		{
			m_bNote = true;
		}

		if (m_soundManager == null) initSound();
		initLayout();
	}

	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
	}
	
	private void initLayout() {
		m_piBtn1 = (ImageButton)getActivity().findViewById(R.id.piBtn1);
		m_piBtn2 = (ImageButton)getActivity().findViewById(R.id.piBtn2);
		m_piBtn3 = (ImageButton)getActivity().findViewById(R.id.piBtn3);

		m_backGround = (ViewGroup)getActivity().findViewById(R.id.bg);
		
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) m_piBtn1.getLayoutParams() ;
		
		// Margins change only on the matching model; other devices keep the values from the layout
		// file.
		if(m_bNote)
		{
			Params.topMargin = 192;
		}
		
		RelativeLayout.LayoutParams Params1 = (RelativeLayout.LayoutParams) m_piBtn2.getLayoutParams() ;
		if(m_bNote)
		{
			Params1.topMargin = 175;
		}
		
		m_piBtn1.setLayoutParams(Params);
		m_piBtn2.setLayoutParams(Params1);
		
		m_pigImg1 = (ImageView)getActivity().findViewById(R.id.pigImg1);
		m_pigImg2 = (ImageView)getActivity().findViewById(R.id.pigImg2);
		m_pigImg3 = (ImageView)getActivity().findViewById(R.id.pigImg3);
		
		m_piBtn1.setOnClickListener(this);
		m_piBtn2.setOnClickListener(this);
		m_piBtn3.setOnClickListener(this);
		// The background shares this listener, and a tap on it matches no button, so it hides
		// every pig.
		m_backGround.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Hiding all three first means at most one pig picture is visible after any tap.
		m_pigImg1.setVisibility(View.GONE);
		m_pigImg2.setVisibility(View.GONE);
		m_pigImg3.setVisibility(View.GONE);
		
		if(v.equals(m_piBtn1)){
			m_pigImg1.setVisibility(View.VISIBLE);			
		}else if(v.equals(m_piBtn2)){
			m_pigImg2.setVisibility(View.VISIBLE);			
		}else if(v.equals(m_piBtn3)){
			// The first tap shows img_pig03_1, the second shows img_pig03_2, and taps then keep
			// alternating.
			if(!m_bPig3){
				m_bPig3 = true;
				m_pigImg3.setBackgroundResource(R.drawable.img_pig03_1);
				m_pigImg3.setVisibility(View.VISIBLE);			
			}else{
				m_bPig3 = false;
				m_pigImg3.setBackgroundResource(R.drawable.img_pig03_2);
				m_pigImg3.setVisibility(View.VISIBLE);			
			}
		}
	}
}
