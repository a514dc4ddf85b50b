/*
 * Hosts the UPnP device list as the only tab of a TabActivity, after routing java.util.logging
 * output through FixedAndroidHandler.
 */
package com.weldebex.android.littlepigs.Upnp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.weldebex.android.littlepigs.R;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.common.logging.LoggingUtil;

public class UpnpTabActivity extends TabActivity {
	
    private static Logger log = Logger.getLogger(UpnpTabActivity.class.
	    getName());
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fix the logging integration between java.util.logging and Android internal logging
        LoggingUtil.resetRootHandler(new FixedAndroidHandler());
        // Cling's loggers now report only INFO and above, so finer-level detail is dropped.
        Logger.getLogger("org.teleal.cling").setLevel(Level.INFO);

     	setContentView(R.layout.upnpactivity);
    	init();
    	
    }
    
    private void init() {
    	TabHost tabHost = getTabHost(); 
		TabHost.TabSpec spec;  
		Intent intent;  

		intent = new Intent().setClass(this, UpnpListView.class);

		// The single tab has an empty indicator label and runs UpnpListView as its content.
		// setCurrentTab(0) selects it.
		spec = tabHost.newTabSpec("browse").setIndicator("").setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
    }
    
}
