/*
 * Fragment for the second pig's character layout, built the same way as the other character
 * fragments. It inflates its layout and requests retention across configuration changes once the
 * activity exists. On models whose name starts with SHV-E160 it sets a 90-pixel top margin on the
 * image.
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

public class Pig2Character extends Fragment {
	
	private ImageView m_characterImg;
	
	static public Pig2Character newInstance() {
		Pig2Character f = new Pig2Character();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.pig2character, null);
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
		// The lookup goes through the whole activity, not this fragment's view, and returns the
		// first view with id character found there.
		m_characterImg = (ImageView) getActivity().findViewById(R.id.character);
		if(C.device.DEVICE_MODEL_NAME.startsWith(C.device.SHV_E160)){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_characterImg.getLayoutParams();
			params.topMargin = 90;
			m_characterImg.setLayoutParams(params);
		}
		
	}
	

}
