/*
 * Shows a static preview screen and, on request, a four-page swipeable gallery whose pages each
 * offer a button that saves one bundled preview picture to external storage as a JPEG. The inner
 * adapter inflates a page layout per position and wires that page's button, storing it in one of
 * four fields that the matching listener compares against. Each listener calls downImage with a
 * fixed index, which decodes the drawable, writes it under mFileimageRoute and reports the outcome
 * with a toast.
 */
package com.weldebex.android.littlepigs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.weldebex.android.littlepigs.Util.RecycleUtils;
import com.weldebex.android.littlepigs.Util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Preview extends Activity implements View.OnClickListener {
	private ViewPager m_viewPager;
	private ViewGroup m_mainPreview;
	private ImageButton m_homeBtn;
	private ImageButton m_imgBtn;
	private ImageButton m_page1Down;
	private ImageButton m_page2Down;
	private ImageButton m_page3Down;
	private ImageButton m_page4Down;
	/**
	 * Target folder for saved pictures; downImage appends the index and ".jpg", so index 2 becomes
	 * ".../Oink/LittlePigs/2.jpg".
	 */
	private String mFileimageRoute = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Oink/LittlePigs/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		
		initLayout();
		
	}

	@Override
	protected void onDestroy() {
		// Hands the whole window view tree to RecycleUtils before the activity is torn down, then
		// asks the VM for a collection.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		
		super.onDestroy();
	}
	
	private void initLayout(){
		m_mainPreview=(ViewGroup)findViewById(R.id.main_preview);
		m_homeBtn=(ImageButton)findViewById(R.id.homeBtn);
		m_imgBtn=(ImageButton)findViewById(R.id.imgBtn);
		
		m_viewPager = (ViewPager)findViewById(R.id.pager);
		// The application context is enough here because the adapter only uses it to obtain a
		// LayoutInflater.
		PagerAdapterClass pagerAdapter=new PagerAdapterClass(getApplicationContext());
		m_viewPager.setAdapter(pagerAdapter);
		
		m_homeBtn.setOnClickListener(this);
		m_imgBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(m_homeBtn)){
			finish();
			
		}else if(v.equals(m_imgBtn)){
			// The image button swaps the screen from the main preview panel to the pager; nothing
			// swaps it back, and the home button closes the activity.
			m_mainPreview.setVisibility(View.GONE);
			m_viewPager.setVisibility(View.VISIBLE);
			
			
		}
	}

	/**
	 * Fixed four-page adapter; each page is created on demand and removed from the pager when it
	 * scrolls out of range.
	 */
	private class PagerAdapterClass extends PagerAdapter {
		private LayoutInflater mInflater;

		public PagerAdapterClass(Context c) {
			super();
			mInflater = LayoutInflater.from(c);

		}

		@Override
		public int getCount() {
			// Positions 0 to 3 are the only ones requested, which keeps instantiateItem's branches
			// exhaustive so v is never left null.
			return 4;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			View v = null;

			if (position == 0) {
				v = mInflater.inflate(R.layout.preview1, null);
				// Every page layout uses the same downBtn id, so each page's button is found
				// inside its own inflated view and stored in its own field.
				initLayoutPage1(v);
			} else if (position == 1) {
				v = mInflater.inflate(R.layout.preview2, null);
				initLayoutPage2(v);
			} else if (position == 2) {
				v = mInflater.inflate(R.layout.preview3, null);
				initLayoutPage3(v);
			} else if (position == 3) {
				v = mInflater.inflate(R.layout.preview4, null);
				initLayoutPage4(v);
			}

			((ViewPager) pager).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			return pager == obj;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public void finishUpdate(View view) {
		}
	}
	
	
	/**
	 * Fires only for the button most recently bound by initLayoutPage1; a page that is destroyed
	 * and recreated rebinds the field to its new button.
	 */
	private View.OnClickListener m_page1ClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.equals(m_page1Down)){
				downImage(0);
			}
		}
	};
	
	private View.OnClickListener m_page2ClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.equals(m_page2Down)){
				downImage(1);
			}
		}
	};
	
	private View.OnClickListener m_page3ClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.equals(m_page3Down)){
				downImage(2);
			}
		}
	};
	
	private View.OnClickListener m_page4ClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.equals(m_page4Down)){
				downImage(3);
			}
		}
	};
	

	/**
	 * Runs each time the pager recreates page 0, overwriting m_page1Down with the freshly inflated
	 * button.
	 */
	private void initLayoutPage1(View view) {
		m_page1Down = (ImageButton) view.findViewById(R.id.downBtn);
		m_page1Down.setOnClickListener(m_page1ClickListener);
	}

	private void initLayoutPage2(View view) {
		m_page2Down = (ImageButton) view.findViewById(R.id.downBtn);
		m_page2Down.setOnClickListener(m_page2ClickListener);
	}

	private void initLayoutPage3(View view) {
		m_page3Down = (ImageButton) view.findViewById(R.id.downBtn);
		m_page3Down.setOnClickListener(m_page3ClickListener);
	}

	private void initLayoutPage4(View view) {
		m_page4Down = (ImageButton) view.findViewById(R.id.downBtn);
		m_page4Down.setOnClickListener(m_page4ClickListener);
	}
	
	/**
	 * Picks the drawable by index 0 to 3; any other index leaves bmp null, so compress throws
	 * inside the try and the failure toast is shown.
	 */
	private void downImage(int num){
		Bitmap bmp = null;
		if(num==0)
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.img_littlepigs_preview01);
		else if(num==1)
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.img_littlepigs_preview02);
		else if(num==2)
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.img_littlepigs_preview03);
		else if(num==3)
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.img_littlepigs_preview04);
	     
        String saveName = mFileimageRoute+num+".jpg";

        File dir = new File(mFileimageRoute);    
        // mkdirs creates every missing parent folder; its result is not checked, and a failure
        // surfaces as an exception from createNewFile below.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        File copyFile = new File(saveName);
        OutputStream out = null;
        try {
            // createNewFile returns false when the file already exists, and FileOutputStream then
            // truncates it, so saving the same page twice overwrites the earlier JPEG.
            copyFile.createNewFile();
            out = new FileOutputStream(copyFile);
            // Quality 100 is the highest JPEG setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            // Nothing was saved, so the user is not told that the download completed.
            Util.showToast(getApplicationContext(), "Download failed.");
            return;
        } finally {
            // The stream is closed in finally so it is released on both the success path and the
            // early return; a close failure is ignored.
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
        
        try {
            Thread.yield();
        } catch (Exception e) {
        }
		
       
        // Reached only when the write did not throw, since the catch returns first.
        Util.showToast(getApplicationContext(), "Download completed.");
     	
	
	}

}
