/*
 * Shows an information screen with three tabs (help, oink, hand) and two mail buttons. The tab
 * buttons switch which of three view groups is visible. The mail buttons open a mail app with a
 * prefilled recipient and subject. initLayout looks up every view once during onCreate and
 * registers this activity as the click listener for all five buttons, so onClick tells them apart
 * by comparing the clicked view with the stored fields. Tab state lives only in each button's
 * selected flag and each group's visibility, and the two mail buttons never change it.
 */
package com.weldebex.android.littlepigs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;

public class Information extends Activity implements View.OnClickListener {

	private ImageButton m_helpBtn;
	private ImageButton m_oinkBtn;
	private ImageButton m_handBtn;
	private ImageButton m_reqBtn;
	private ImageButton m_bugBtn;

	/**
	 * The three content groups paired with the help, oink and hand buttons. onClick keeps exactly
	 * one of them VISIBLE.
	 */
	private ViewGroup m_handGroup;
	private ViewGroup m_oinkGroup;
	private ViewGroup m_helpGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.information);

		initLayout();
	}

	/**
	 * Must run after setContentView, because every findViewById here searches the layout that was
	 * just set.
	 */
	private void initLayout() {

		m_helpBtn = (ImageButton) findViewById(R.id.helpBtn);
		m_oinkBtn = (ImageButton) findViewById(R.id.oinkBtn);
		m_handBtn = (ImageButton) findViewById(R.id.handBtn);
		m_reqBtn = (ImageButton) findViewById(R.id.reqBtn);
		m_bugBtn = (ImageButton) findViewById(R.id.bugBtn);

		m_handGroup = (ViewGroup) findViewById(R.id.handGroup);
		m_oinkGroup = (ViewGroup) findViewById(R.id.oinkGroup);
		m_helpGroup = (ViewGroup) findViewById(R.id.helpGroup);

		m_helpBtn.setOnClickListener(this);
		m_oinkBtn.setOnClickListener(this);
		m_handBtn.setOnClickListener(this);
		m_reqBtn.setOnClickListener(this);
		m_bugBtn.setOnClickListener(this);

		// On devices whose model name starts with this prefix, the help button gets a fixed
		// 40-pixel top margin. The cast assumes its parent is a RelativeLayout.
		if (C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_helpBtn.getLayoutParams();
			params.topMargin = 40;
			m_helpBtn.setLayoutParams(params);
		}
		
		// Help starts as the selected tab. No click is simulated, so the groups keep whatever
		// visibility the layout gives them until the first tab press.
		m_helpBtn.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		// The three tab branches act like a radio group: each selects its own button, deselects
		// the other two, shows its own group and sets the other two groups to GONE, which also
		// frees their layout space.
		if (v.equals(m_helpBtn)) {
			m_helpBtn.setSelected(true);
			m_oinkBtn.setSelected(false);
			m_handBtn.setSelected(false);
			m_helpGroup.setVisibility(View.VISIBLE);
			m_handGroup.setVisibility(View.GONE);
			m_oinkGroup.setVisibility(View.GONE);
		} else if (v.equals(m_oinkBtn)) {
			m_helpBtn.setSelected(false);
			m_oinkBtn.setSelected(true);
			m_handBtn.setSelected(false);
			m_helpGroup.setVisibility(View.GONE);
			m_handGroup.setVisibility(View.GONE);
			m_oinkGroup.setVisibility(View.VISIBLE);
		} else if (v.equals(m_handBtn)) {
			m_helpBtn.setSelected(false);
			m_oinkBtn.setSelected(false);
			m_handBtn.setSelected(true);
			m_helpGroup.setVisibility(View.GONE);
			m_handGroup.setVisibility(View.VISIBLE);
			m_oinkGroup.setVisibility(View.GONE);
		} else if (v.equals(m_reqBtn)) {
			Uri path = Uri.parse("mailto:service@developer.example"); 
			String subject = "[Dev Request]";
			// ACTION_SENDTO with a mailto Uri opens mail apps only; if none is installed
			// startActivity throws ActivityNotFoundException, and the screen stays as it is.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, path);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else if (v.equals(m_bugBtn)) {
			// The bug-report branch works like the request branch but uses a different address,
			// and its subject includes the device model from Build.MODEL.
			Uri path = Uri.parse("mailto:support@developer.example"); 
			
			String subject = "[Bug Report | littlepigs | " + Build.MODEL + "]"; 
			
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, path); 
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
