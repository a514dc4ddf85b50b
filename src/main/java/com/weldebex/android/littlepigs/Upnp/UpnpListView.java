/*
 * Lists the UPnP devices found on the local network and connects to the one the user taps. The
 * activity binds to UpnpService, copies the registry's current devices into an ArrayAdapter, and
 * then receives later additions and removals through RegistryListener, which changes the adapter
 * only on the UI thread. A polling thread checks every five seconds whether the list has stopped
 * growing and, once it has, hides the progress dialog through mCmdHandler. A tap runs
 * connectFromList on a new thread. On success it saves the address and finishes; otherwise it
 * opens an error popup.
 */
package com.weldebex.android.littlepigs.Upnp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.PreferrenceIO;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.CertificateException;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class UpnpListView extends ListActivity implements View.OnClickListener{

	private static String TAG = "UpnpListView";
	private ArrayAdapter<DeviceDisplay> deviceListAdapter;
	private AndroidUpnpService upnpService;
	private ListView listview;
	private RegistryListener registryListener = new RegistryListener();
	private ImageButton m_refreshBtn;
	/**
	 * Adapter count that deviceAdded records just before each add. ProcessThread compares the live
	 * count against it to decide that discovery has settled.
	 */
	private int m_progressSize = 0;


	/**
	 * Filled by connectFromList from getTrustStore on each tap.
	 */
	KeyStore trustStore;
	private ProcessThread m_ProgressThread; 
	private Handler mHandler;

	public static final int HND_MSG_HIDE = 0;
	private ProgressDialog dialog;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			// The devices already in the registry are replayed before the listener is registered,
			// so devices discovered before binding still appear. clear() drops rows left from an
			// earlier connection.
			deviceListAdapter.clear();
			for (Device device : upnpService.getRegistry().getDevices()) {
				registryListener.deviceAdded(device);
			}

			upnpService.getRegistry().addListener(registryListener);
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is cleared. searchNetwork and onDestroy check it for null before
			// use.
			upnpService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Above API 10, this lets work on the UI thread touch disk and network without StrictMode
		// penalties.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upnplistview);
		m_refreshBtn =(ImageButton)findViewById(R.id.refreshBtn);
		m_refreshBtn.setOnClickListener(this);
		deviceListAdapter = new ArrayAdapter<DeviceDisplay>(this,android.R.layout.simple_list_item_1);

		listview = getListView();
		switchToDeviceList();

		HzConvergence.initialize(getApplicationContext(), trustStore);
		// Binding through the application context with BIND_AUTO_CREATE starts the service if
		// needed. onDestroy unbinds through the same context.
		getApplicationContext().bindService(
				new Intent(this, UpnpService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		// Starts the five-second poll that dismisses the dialog shown below once the device count
		// stops changing.
		initProgressThread();
		mHandler = new Handler();

	    dialog = new ProgressDialog(this,R.style.Theme_MyDialog);
		dialog.setMessage("please wait...");
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * The listener is removed before unbinding so the registry stops calling into this activity.
	 * Any exception here, including one from super.onDestroy, is swallowed.
	 */
	protected void onDestroy() {
		try {
			if (upnpService != null) {
				upnpService.getRegistry().removeListener(registryListener);
			}
			getApplicationContext().unbindService(serviceConnection);
			super.onDestroy();
		} catch (Exception e) {
		}
	}

	public void switchToDeviceList() {
		setListAdapter(deviceListAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Connecting waits on the TV, so it runs off the UI thread.
				new Thread("connectFromList") {
					public void run() {
						connectFromList(position);
					}
				}.start();
			}
		});


	}

	private void connectFromList(int position) {

		try {

			// Any exception in this method, including one from these adapter lookups, is caught at
			// the bottom and only logged.
			final DeviceDisplay clickedDisplay = deviceListAdapter.getItem(position);
			Log.d(TAG, "device  : " + deviceListAdapter.getItem(position).getDevice().toString());
			if(clickedDisplay != null) {
				
				String addr = deviceListAdapter.getItem(position).getDviceAddress();
				try {
					
					trustStore = getTrustStore(getApplicationContext());
					
				} catch (CertificateException e) {
					e.printStackTrace();
				}
				
				// Blocks until the device answers. The returned code is compared with 200, 404 and
				// 403 below.
				int statusCode = HzConvergence.connect(addr, C.Port, "APP_ID_PLACEHOLDER");
				
				Log.w(TAG, "***************** statusCode  " + statusCode);
				
				if(statusCode == 200) {

					// On 200, the address is remembered under LAST_CONNECTIP, the app-wide
					// connected flag is set and this list activity closes.
					PreferrenceIO.savePreferenceString(getApplicationContext(), "LAST_CONNECTIP", addr);
					
					C.app.TV_CONNECTED = true;
					finish();
				} else if(statusCode == 404){

					// A 404 on any other port sets the shared C.Port to 80 and retries by
					// recursion. The retry runs on port 80, so a further 404 reaches the popup
					// branch. Example: port 8080 gives 404, C.Port becomes 80, and the second call
					// either succeeds or shows error_404.
					if(C.Port != 80) {
						
						Log.w(TAG, "포트번호 80으로 변경후 재접속 요청");
						C.Port = 80;
						connectFromList(position);
						
					} else {
						
						C.app.TV_CONNECTED = false;
						
						// Each error popup is started with a mode extra naming the failure. This
						// activity stays open, so another device can be picked.
						Intent i = new Intent(getApplicationContext(), DefaultPopUp.class);
						i.putExtra("mode", "error_404");
						
						startActivity(i);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				} else if(statusCode == 403) {
					
					C.app.TV_CONNECTED = false;
					
					Intent i = new Intent(getApplicationContext(), DefaultPopUp.class);
					i.putExtra("mode", "error_403");
					
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					C.app.TV_CONNECTED = false;
					
					Intent i = new Intent(getApplicationContext(), DefaultPopUp.class);
					i.putExtra("mode", "error_unknown");
					
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "eee  " + e.toString());
		}

	}

	private String getDeviceIP(String root) {
		// Extracts the host from the "http://host:port/..." descriptor URL in the device's string form
		String address = null;

		Log.d(TAG, " ** New Version ** getDeviceIP address 1= " + address);
		int first = root.lastIndexOf("Descriptor");     

		String device = root.substring(first);
		Log.d(TAG, " ** New Version ** getDeviceIP device 2= " + device);
		first = device.lastIndexOf(":");

		device = device.substring(0, first);
		Log.d(TAG, " ** New Version ** getDeviceIP device 3= " + device);
		first = device.lastIndexOf("http://");

		device = device.substring(first);
		Log.d(TAG, " ** New Version ** getDeviceIP device 4= " + device);
		first = device.lastIndexOf(":");

		address = device.substring(7, first);
		// 7 == "http://".length
		Log.d(TAG, " ** New Version ** getDeviceIP device 5= " + address);

		Log.d(TAG, " ** New Version ** getDeviceIP address 6= " + address);
		return address;
	}


	/**
	 * Only acts once the service is bound. Remote devices are cleared from the registry before a
	 * new search is sent. The poll thread and a fresh dialog are then restarted to wait for
	 * results.
	 */
	protected void searchNetwork() {
		if (upnpService != null) {
			upnpService.getRegistry().removeAllRemoteDevices();
			upnpService.getControlPoint().search();

			initProgressThread();

			dialog = new ProgressDialog(this,R.style.Theme_MyDialog);
			dialog.setMessage("please wait...");
			dialog.setCancelable(false);
			dialog.show();

		}
	}

	public void stopProgressThread() 
	{ 
		// The thread leaves its loop only after its current five-second sleep, so one more hide
		// message may still arrive. The handler checks isShowing, so that message does no harm.
		if (m_ProgressThread != null) 
		{ 
			m_ProgressThread.setRunFlag(false);
			m_ProgressThread = null; 
		} 
	} 

	public void initProgressThread() 
	{      
		stopProgressThread(); 
		m_ProgressThread = new ProcessThread();      
		m_ProgressThread.start(); 
	}        

	class ProcessThread extends Thread
	{
		int i = 0;
		/**
		 * Written from the UI thread and read in run(); volatile, so run() sees it cleared.
		 */
		volatile boolean m_bProgressRunFlag = true;
		public void setRunFlag(boolean bFlag)
		{
			m_bProgressRunFlag = bFlag;
		}

		public void run()
		{
			while (m_bProgressRunFlag)
			{        
				try 
				{
					Thread.sleep(5000);                                             
					// The hide is sent when the count is within one of m_progressSize. Example:
					// with m_progressSize 3, a count of 2, 3 or 4 hides the dialog, while 5 keeps
					// waiting.
					if(deviceListAdapter.getCount() == m_progressSize || deviceListAdapter.getCount() == m_progressSize+1 || deviceListAdapter.getCount() == m_progressSize-1 ) {

						mCmdHandler.removeMessages(HND_MSG_HIDE);
						// Pending hide messages are removed first, so at most one is queued. The
						// message is obtained from mHandler but sent through mCmdHandler, which
						// handles it.
						mCmdHandler.sendMessageDelayed(mHandler.obtainMessage(HND_MSG_HIDE, 0, 0), 0);
					}

				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}           
			}                       
		} 
	}


	/**
	 * Created during construction on the UI thread, so its messages run there and may touch the
	 * dialog.
	 */
	private Handler mCmdHandler = new Handler() {
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{           
			case HND_MSG_HIDE:
				stopProgressThread();
				mCmdHandler.removeMessages(HND_MSG_HIDE);
				
				if (dialog!=null && dialog.isShowing())
					dialog.dismiss();
				
				break;

			default:
				break;
			}
		}
	};


	/**
	 * Registry callbacks can arrive off the UI thread, so every adapter change goes through
	 * deviceAdded or deviceRemoved, which post to the UI thread.
	 */
	protected class RegistryListener extends DefaultRegistryListener {
		//server 찾기 시작 
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
			// A device is listed as soon as discovery starts. remoteDeviceDiscoveryFailed removes
			// it again.
			deviceAdded(device);
		}
		// server 찾기 실패   
		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex)
		{
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			deviceRemoved(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {

			deviceAdded(device);

		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			deviceRemoved(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}

		public void deviceAdded(final Device device) {
			runOnUiThread(new Runnable() {
				public void run() {
					DeviceDisplay d = new DeviceDisplay(device);

					// Recorded before the add, so right after adding, the count is m_progressSize
					// + 1.
					m_progressSize = deviceListAdapter.getCount();

					// getPosition matches by DeviceDisplay.equals, which compares the wrapped
					// Device objects.
					int position = deviceListAdapter.getPosition(d);
					if (position < 0) {
						// A device that equals no row is still skipped if a row already shows the
						// same name and host text, since toString builds both.
						boolean isExist = false;
						// 중복 제거
						for (int i = 0; i < m_progressSize; i++) {

							String device1 = deviceListAdapter.getItem(i).toString();
							String device2 = d.toString();

							if(device1.equals(device2)) {
								Log.e("", "...isExist = " + device1);
								isExist = true;
							}
						}

						if (!isExist)
							deviceListAdapter.add(d);

					} else {
						// A device that is already listed is swapped for the new wrapper at the
						// same position, so its row text refreshes without moving.
						deviceListAdapter.remove(d);
						deviceListAdapter.insert(d, position);
					}

				}
			});
		}

		public void deviceRemoved(final Device device) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Removal relies on equals, so a freshly built wrapper finds the listed row.
					deviceListAdapter.remove(new DeviceDisplay(device));
				}
			});
		}
	}


	/**
	 * Loads a BKS keystore from the raw resource hzconvergence. Errors are logged rather than
	 * thrown: a failed getInstance returns null, and a failed load returns a keystore that was
	 * never loaded.
	 */
	private KeyStore getTrustStore(Context context_) throws CertificateException {

		KeyStore trustStore = null;

		try {

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			
			trustStore = KeyStore.getInstance("BKS");
			
			InputStream is= null;

			is = getApplicationContext().getResources().openRawResource(R.raw.hzconvergence);

			if (is == null) {
				Log.d(TAG, "Error parsing: is is null");
			}

			try 
			{
				trustStore.load(is, "KEYSTORE_PASSWORD".toCharArray());

			} catch (java.security.cert.CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "getTrustStore::" + e.getMessage());
			}

			finally 
			{
				// Closed whether or not load succeeded. A close failure lands in the outer
				// IOException catch.
				if (is != null)
					is.close();
			}

		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException" + e.getMessage());
			e.printStackTrace();
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "IOException" + e.getMessage());
			e.printStackTrace();
		}   

		return trustStore;
	}     

	/**
	 * Wraps a Device for the ArrayAdapter. equals and hashCode delegate to the device, so adapter
	 * lookups match by device, and toString supplies the row text.
	 */
	protected class DeviceDisplay {

		Device device;

		public DeviceDisplay(Device device) {
			this.device = device;
		}

		public Device getDevice() {
			return device;
		}

		/**
		 * Returns the host part of the root device's string form, via getDeviceIP. connectFromList
		 * uses it as the connect target.
		 */
		public String getDviceAddress() {
			Log.d(TAG, " ** New Version ** getDviceAddress");
			String addr = device.getRoot().toString();
			addr = getDeviceIP(addr);
			Log.d(TAG, " ** New Version ** getDviceAddress addr = " + addr);
			return addr;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DeviceDisplay that = (DeviceDisplay) o;

			return device.equals(that.device);
		}

		@Override
		public int hashCode() {
			return device.hashCode();
		}

		@Override
		public String toString() {
			String address = "";
			String name = device.getDisplayString();
			Log.d(TAG, "device to string : " + device.toString() );

			// The prefix is 22 characters long, so substring(20, 30) keeps ten characters starting
			// at its last two letters. Display strings shorter than 30 characters throw here.
			if (name.startsWith("Samsung Electronics UN")) {
				address = device.getRoot().toString();
				address = getDeviceIP(address);
				name = name.substring(20, 30);     
				name = "[TV] " + name;
			} else if (name.startsWith("Samsung Electronics Samsung DTV RCR")) {
				address = device.getRoot().toString();
				address = getDeviceIP(address);
				name = "";     

				name = "[Amulator] " + name;
			} else {
				address = device.getRoot().toString();
				address = getDeviceIP(address);
			}
			return name + " " + address;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back stops the poll thread and closes the dialog before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (m_ProgressThread != null)
			{
				if (m_ProgressThread.m_bProgressRunFlag == true)
				{
					stopProgressThread(); 
				}
			}
			
			if(dialog.isShowing())
				dialog.dismiss();
		}

		return super.onKeyUp(keyCode, event);
	}

	public void onClick(View v) {
		// Only the refresh button is wired to this listener.
		if (v.equals(m_refreshBtn)) {
			searchNetwork();
		}
	}
}
