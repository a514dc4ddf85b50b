/*
 * Fragment showing the first pig's character layout. After the host activity is created, it asks
 * to be retained across configuration changes. On devices whose model name starts with SHV-E160,
 * it then moves the character image down with a 90-pixel top margin.
 */
package com.weldebex.android.littlepigs.Character;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.R;

public class Pig1Character extends Fragment {

	private ImageView m_characterImg;
	
    static public Pig1Character newInstance() {
    	Pig1Character f = new Pig1Character();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.pig1character, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	 super.onActivityCreated(savedInstanceState);
	 setRetainInstance(true);
	 initLayout();
	}
	
	private void initLayout(){
		m_characterImg = (ImageView) getActivity().findViewById(R.id.character);
		if(C.device.DEVICE_MODEL_NAME.startsWith(C.device.SHV_E160)){
			// The cast assumes the image's parent is a RelativeLayout; with any other parent it
			// throws ClassCastException.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_characterImg.getLayoutParams();
			params.topMargin = 90;
			m_characterImg.setLayoutParams(params);
		}
	}

}
