/*
 * Shows a six-page swipeable tutorial in a ViewPager. Every page carries the same sync, check and
 * close buttons, wired to three shared listeners. Sync opens UpnpTabActivity and closes this
 * screen, and close just finishes it. Check toggles the single shared flag m_bCheck, writes the
 * new value to the preference SHOW_TUTORIAL, and on checking also stores the current time under
 * TIME_TUTORIAL. The adapter inflates pages on demand, and after each pager update finishUpdate
 * copies m_bCheck onto all six check buttons, so a newly created page always shows the shared
 * state. The per-page fields are shared state that instantiateItem keeps non-null before
 * finishUpdate reads them.
 */
package com.weldebex.android.littlepigs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.Upnp.UpnpTabActivity;
import com.weldebex.android.littlepigs.Util.PreferrenceIO;

public class Interract extends Activity implements View.OnClickListener {

	private ViewPager m_viewPager;
	/**
	 * One image and three buttons per page, numbered by page. They are filled by initLayoutPage1
	 * to initLayoutPage6 and replaced each time the pager inflates that page again.
	 */
	private ImageView m_pageImg1, m_pageImg2, m_pageImg3, m_pageImg4, m_pageImg5, m_pageImg6;
	private ImageButton m_syncBtn1, m_syncBtn2, m_syncBtn3, m_syncBtn4, m_syncBtn5, m_syncBtn6;
	private ImageButton m_checkBtn1, m_checkBtn2, m_checkBtn3, m_checkBtn4, m_checkBtn5, m_checkBtn6;
	private ImageButton m_closeBtn1, m_closeBtn2, m_closeBtn3, m_closeBtn4, m_closeBtn5, m_closeBtn6;

	/**
	 * The check state shared by all six pages. It starts false on every onCreate and is not read
	 * back from the preferences, so the check buttons always start unselected.
	 */
	private boolean m_bCheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interract);
		initLayout();
	}

	private void initLayout() {

		m_viewPager = (ViewPager) findViewById(R.id.pager);
		m_viewPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
	}

	/**
	 * Nothing is registered with the activity itself as listener, since the page buttons use the
	 * three listener fields below, so this method has no work.
	 */
	@Override
	public void onClick(View v) {
	}

	// Sync onClickListener
	private View.OnClickListener m_SynkBtnListener = new View.OnClickListener() {
		// Finishes right after starting UpnpTabActivity, so back from there does not return to the
		// tutorial. The fade pair replaces the default transition.
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), UpnpTabActivity.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
	};

	/**
	 * Flips m_bCheck and mirrors it onto all six check buttons at once, so the check box looks the
	 * same on every page.
	 */
	private View.OnClickListener m_CheckBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (m_bCheck) {
				m_bCheck = false;
				m_checkBtn1.setSelected(false);
				m_checkBtn2.setSelected(false);
				m_checkBtn3.setSelected(false);
				m_checkBtn4.setSelected(false);
				m_checkBtn5.setSelected(false);
				m_checkBtn6.setSelected(false);
				// Unchecking stores only SHOW_TUTORIAL=false. Any TIME_TUTORIAL saved earlier
				// stays as it was.
				PreferrenceIO.savePreferenceBoolean(getApplicationContext(), "SHOW_TUTORIAL", m_bCheck);
			} else {
				m_bCheck = true;
				m_checkBtn1.setSelected(true);
				m_checkBtn2.setSelected(true);
				m_checkBtn3.setSelected(true);
				m_checkBtn4.setSelected(true);
				m_checkBtn5.setSelected(true);
				m_checkBtn6.setSelected(true);

				// The timestamp is saved as the decimal string of System.currentTimeMillis(), not
				// as a long preference.
				String t = Long.toString(System.currentTimeMillis());
				PreferrenceIO.savePreferenceString(getApplicationContext(), "TIME_TUTORIAL", t);
				PreferrenceIO.savePreferenceBoolean(getApplicationContext(), "SHOW_TUTORIAL", m_bCheck);
			}
		}
	};

	private View.OnClickListener m_CloseBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * The six initLayoutPage methods are identical except for which numbered fields they fill.
	 * Each looks up the same ids inside the given page view v, so the lookups stay scoped to that
	 * page, even though every page layout reuses the ids pageImg, syncBtn, checkBtn and closeBtn.
	 */
	private void initLayoutPage1(View v) {
		m_pageImg1 = (ImageView) v.findViewById(R.id.pageImg);
		m_syncBtn1 = (ImageButton) v.findViewById(R.id.syncBtn);
		m_checkBtn1 = (ImageButton) v.findViewById(R.id.checkBtn);
		m_closeBtn1 = (ImageButton) v.findViewById(R.id.closeBtn);
		m_syncBtn1.setOnClickListener(m_SynkBtnListener);
		m_checkBtn1.setOnClickListener(m_CheckBtnListener);
		m_closeBtn1.setOnClickListener(m_CloseBtnListener);

		// On devices whose model name starts with this prefix, the image, sync and check views get
		// fixed pixel top margins of 553, 524 and 664. The close button keeps its layout position.
		// Every page repeats this adjustment.
		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_pageImg1.getLayoutParams();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_syncBtn1.getLayoutParams();
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_checkBtn1.getLayoutParams();

			params1.topMargin = 553;
			m_pageImg1.setLayoutParams(params1);

			params2.topMargin = 524;
			m_syncBtn1.setLayoutParams(params2);

			params3.topMargin = 664;
			m_checkBtn1.setLayoutParams(params3);
		}
	}

	private void initLayoutPage2(View v) {
		m_pageImg2 = (ImageView) v.findViewById(R.id.pageImg);
		m_syncBtn2 = (ImageButton) v.findViewById(R.id.syncBtn);
		m_checkBtn2 = (ImageButton) v.findViewById(R.id.checkBtn);
		m_closeBtn2 = (ImageButton) v.findViewById(R.id.closeBtn);
		m_syncBtn2.setOnClickListener(m_SynkBtnListener);
		m_checkBtn2.setOnClickListener(m_CheckBtnListener);
		m_closeBtn2.setOnClickListener(m_CloseBtnListener);

		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_pageImg2.getLayoutParams();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_syncBtn2.getLayoutParams();
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_checkBtn2.getLayoutParams();

			params1.topMargin = 553;
			m_pageImg2.setLayoutParams(params1);

			params2.topMargin = 524;
			m_syncBtn2.setLayoutParams(params2);

			params3.topMargin = 664;
			m_checkBtn2.setLayoutParams(params3);
		}
	}

	private void initLayoutPage3(View v) {
		m_pageImg3 = (ImageView) v.findViewById(R.id.pageImg);
		m_syncBtn3 = (ImageButton) v.findViewById(R.id.syncBtn);
		m_checkBtn3 = (ImageButton) v.findViewById(R.id.checkBtn);
		m_closeBtn3 = (ImageButton) v.findViewById(R.id.closeBtn);
		m_syncBtn3.setOnClickListener(m_SynkBtnListener);
		m_checkBtn3.setOnClickListener(m_CheckBtnListener);
		m_closeBtn3.setOnClickListener(m_CloseBtnListener);

		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_pageImg3.getLayoutParams();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_syncBtn3.getLayoutParams();
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_checkBtn3.getLayoutParams();

			params1.topMargin = 553;
			m_pageImg3.setLayoutParams(params1);

			params2.topMargin = 524;
			m_syncBtn3.setLayoutParams(params2);

			params3.topMargin = 664;
			m_checkBtn3.setLayoutParams(params3);
		}
	}

	private void initLayoutPage4(View v) {
		m_pageImg4 = (ImageView) v.findViewById(R.id.pageImg);
		m_syncBtn4 = (ImageButton) v.findViewById(R.id.syncBtn);
		m_checkBtn4 = (ImageButton) v.findViewById(R.id.checkBtn);
		m_closeBtn4 = (ImageButton) v.findViewById(R.id.closeBtn);
		m_syncBtn4.setOnClickListener(m_SynkBtnListener);
		m_checkBtn4.setOnClickListener(m_CheckBtnListener);
		m_closeBtn4.setOnClickListener(m_CloseBtnListener);

		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_pageImg4.getLayoutParams();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_syncBtn4.getLayoutParams();
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_checkBtn4.getLayoutParams();

			params1.topMargin = 553;
			m_pageImg4.setLayoutParams(params1);

			params2.topMargin = 524;
			m_syncBtn4.setLayoutParams(params2);

			params3.topMargin = 664;
			m_checkBtn4.setLayoutParams(params3);
		}
	}

	private void initLayoutPage5(View v) {
		m_pageImg5 = (ImageView) v.findViewById(R.id.pageImg);
		m_syncBtn5 = (ImageButton) v.findViewById(R.id.syncBtn);
		m_checkBtn5 = (ImageButton) v.findViewById(R.id.checkBtn);
		m_closeBtn5 = (ImageButton) v.findViewById(R.id.closeBtn);
		m_syncBtn5.setOnClickListener(m_SynkBtnListener);
		m_checkBtn5.setOnClickListener(m_CheckBtnListener);
		m_closeBtn5.setOnClickListener(m_CloseBtnListener);

		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_pageImg5.getLayoutParams();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_syncBtn5.getLayoutParams();
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_checkBtn5.getLayoutParams();

			params1.topMargin = 553;
			m_pageImg5.setLayoutParams(params1);

			params2.topMargin = 524;
			m_syncBtn5.setLayoutParams(params2);

			params3.topMargin = 664;
			m_checkBtn5.setLayoutParams(params3);
		}
	}

	private void initLayoutPage6(View v) {
		m_pageImg6 = (ImageView) v.findViewById(R.id.pageImg);
		m_syncBtn6 = (ImageButton) v.findViewById(R.id.syncBtn);
		m_checkBtn6 = (ImageButton) v.findViewById(R.id.checkBtn);
		m_closeBtn6 = (ImageButton) v.findViewById(R.id.closeBtn);
		m_syncBtn6.setOnClickListener(m_SynkBtnListener);
		m_checkBtn6.setOnClickListener(m_CheckBtnListener);
		m_closeBtn6.setOnClickListener(m_CloseBtnListener);

		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_pageImg6.getLayoutParams();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_syncBtn6.getLayoutParams();
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_checkBtn6.getLayoutParams();

			params1.topMargin = 553;
			m_pageImg6.setLayoutParams(params1);

			params2.topMargin = 524;
			m_syncBtn6.setLayoutParams(params2);

			params3.topMargin = 664;
			m_checkBtn6.setLayoutParams(params3);
		}
	}

	/**
	 * Interract를 위한 ViewPage Adapter Class
	 */
	private class PagerAdapterClass extends PagerAdapter {

		/**
		 * Built from the application context passed in by initLayout, so inflated pages use that
		 * context's resources and theme.
		 */
		private LayoutInflater mInflater;

		public PagerAdapterClass(Context c) {
			super();
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// Fixed at six pages, matching the six interract layouts and the six field sets. Any
			// position from 0 to 5 always inflates a view.
			return 6;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			View v = null;

			// Page 0 fills all six field sets from its own views. finishUpdate dereferences all
			// six check buttons, but at first the pager inflates only the nearby pages. Without
			// this step, fields for pages it has not yet created would be null. When page n is
			// inflated later, its own initLayoutPage call points those fields at the real page.
			if (position == 0) {
				v = mInflater.inflate(R.layout.interract1, null);

				initLayoutPage1(v);
				initLayoutPage2(v);
				initLayoutPage3(v);
				initLayoutPage4(v);
				initLayoutPage5(v);
				initLayoutPage6(v);
			} else if (position == 1) {
				v = mInflater.inflate(R.layout.interract2, null);

				initLayoutPage2(v);
			} else if (position == 2) {
				v = mInflater.inflate(R.layout.interract3, null);

				initLayoutPage3(v);
			} else if (position == 3) {
				v = mInflater.inflate(R.layout.interract4, null);

				initLayoutPage4(v);
			} else if (position == 4) {
				v = mInflater.inflate(R.layout.interract5, null);

				initLayoutPage5(v);
			} else if (position == 5) {
				v = mInflater.inflate(R.layout.interract6, null);

				initLayoutPage6(v);
			}

			((ViewPager) pager).addView(v, 0);

			return v;
		}

		/**
		 * Removes only the view. The numbered fields still refer to it until that page is inflated
		 * again.
		 */
		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			// The first argument is the page view the pager is matching, so identity with the View
			// returned by instantiateItem identifies it.
			return pager == obj;
		}

		@Override
		public void startUpdate(View view) {
		}

		/**
		 * Runs after each batch of page creation or removal. It re-applies m_bCheck to every check
		 * button. For example, after a check on page 1 and a swipe to page 3, page 3 is inflated
		 * with its button unselected, and this step selects it.
		 */
		@Override
		public void finishUpdate(View view) {
			if (m_bCheck) {
				m_checkBtn1.setSelected(true);
				m_checkBtn2.setSelected(true);
				m_checkBtn3.setSelected(true);
				m_checkBtn4.setSelected(true);
				m_checkBtn5.setSelected(true);
				m_checkBtn6.setSelected(true);
			} else {
				m_checkBtn1.setSelected(false);
				m_checkBtn2.setSelected(false);
				m_checkBtn3.setSelected(false);
				m_checkBtn4.setSelected(false);
				m_checkBtn5.setSelected(false);
				m_checkBtn6.setSelected(false);
			}
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
