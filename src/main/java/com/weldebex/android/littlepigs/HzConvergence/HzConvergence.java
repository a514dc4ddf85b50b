/*
 * Static gateway to one shared ConvergenceManager that the story pages use to talk to a TV.
 * initialize builds and initializes the manager only while none exists; connect returns 0 without
 * one; forceDisconnectFromTV tears it down and clears both fields so initialize can run again. The
 * send methods catch and log any exception, including the NullPointerException thrown when no
 * manager exists.
 */
package com.weldebex.android.littlepigs.HzConvergence;

import android.content.Context;
import android.util.Log;

import com.weldebex.android.hzconvergence.ConvergenceManager;

import java.security.KeyStore;

public class HzConvergence {
	/**
	 * Package-private and shared by all callers; null means not initialized or already
	 * disconnected.
	 */
	static ConvergenceManager m_convergenceManager = null;
	private static Context m_ctx;
	
	private static String TAG = "HzConvergence";
	
	
	public static void initialize(Context con,  KeyStore trustStore) {
		if(m_convergenceManager==null){
			m_ctx = con;
			m_convergenceManager = new ConvergenceManager(m_ctx);
			m_convergenceManager.initialize(m_ctx,trustStore);
		}
	}
	public static int connect(String addr, int port, String widgetId) {
		int code = 0;
		if(m_convergenceManager!=null){
			code = m_convergenceManager.connect(addr, port, widgetId);
		}
		return code;
	}
	
	public static void forceDisconnectFromTV() {
		try{
			m_convergenceManager.forceDisconnectFromTV();
			
			m_convergenceManager=null;
			m_ctx=null;
			
		}catch(Exception e ){
			Log.d(TAG, "forceDisconnectFromTV eee  "+e.toString());
		}
	}
	public static void sendToTV(String event, String data) {
		try{
			
			m_convergenceManager.sendToTV(event, data);
		}catch(Exception e){
			Log.d(TAG, "sendtotv eee  "+e.toString());
		}
	}
	
	public static void sendImage(String filename){
		try{
			
			m_convergenceManager.imageToTV(filename);
		}catch(Exception e){
			Log.d(TAG, "sendImage eee  "+e.toString());
		}
	}

}
