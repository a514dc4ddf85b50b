/*
 * Sends REST calls to a widget endpoint under /ws/app/<widget id>/ on a host whose name is taken
 * from a given URL. Each static method builds one HzRequest from a URL template filled by
 * HzRestUtil, adds the device's required headers, runs it on a new HzRequestExecuter and returns
 * the HzResponse handed to that executer. Of these, only launchWidget and connect pass the
 * 62-second timeout and add IP and MAC headers. The instance methods instead pass the request to
 * one shared executer built from the trust store, along with a listener and a numeric code, and
 * return nothing. Of those, the queue posts are sent only after setConnected(true).
 */
package com.weldebex.android.hzconvergence.http;

import com.weldebex.android.hzconvergence.device.HzDeviceInfo;
import com.weldebex.android.hzconvergence.listener.HzOnRequestCallbackListener;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HzRestClient {
	private static final int CONNECTION_TIMEOUT = 62000;	// default request timeout of 62 seconds
	
	// First launch
	public static HzResponse launchWidget(URL connectedUrl, int connectedPort, HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse response = null;
		String initWidgetUrl = HzRestUtil.prepareConnectionUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/launch",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(initWidgetUrl, "POST", true);
		myReq.addRequiredHeaders(myDeviceInfo);
		HashMap<String,String> additionalHeaders = new HashMap<String,String>();
		// Launch and connect add the device's local IP and MAC address as extra headers on top of
		// the required ones; disconnect and the quit calls send only the required headers.
		additionalHeaders.put("IPAddress", myDeviceInfo.getLocalIpAddress());
		additionalHeaders.put("MacAddress", myDeviceInfo.getMacAddress());
		myReq.addUserHeaders(additionalHeaders);

		response = new HzResponse();
		HzRequestExecuter executer = new HzRequestExecuter(CONNECTION_TIMEOUT);
		// The executer is given the fresh HzResponse, and that same object is returned, so the
		// caller reads the outcome from it; exceptions from the executer pass straight to the
		// caller.
		executer.executeImmediately(myReq, response);
		
		return response;
	}
	
	// Open Connection
	public static HzResponse connect(URL connectedUrl, int connectedPort, String key, HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse response = null;
		String openConnectionUrl = HzRestUtil.prepareConnectionUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/connect",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(openConnectionUrl, "POST", true);
		myReq.addRequiredHeaders(myDeviceInfo);
		HashMap<String,String> additionalHeaders = new HashMap<String,String>();
		additionalHeaders.put("IPAddress", myDeviceInfo.getLocalIpAddress());
		additionalHeaders.put("MacAddress", myDeviceInfo.getMacAddress());
		myReq.addUserHeaders(additionalHeaders);
		// The caller's key string is the request body for connect.
		myReq.addBody(key);

		response = new HzResponse();
		HzRequestExecuter executer = new HzRequestExecuter(CONNECTION_TIMEOUT);
		executer.executeImmediately(myReq, response);
		
		return response;
	}
	
	// Disconnect
	public static HzResponse disconnect(URL connectedUrl, int connectedPort, HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse response = null;
		String disconnectUrl = HzRestUtil.prepareConnectionUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/disconnect",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(disconnectUrl, "POST", true);
		myReq.addRequiredHeaders(myDeviceInfo);

		response = new HzResponse();
		HzRequestExecuter executer = new HzRequestExecuter();	// no timeout specified
		executer.executeImmediately(myReq, response);
		
		return response;
	}
	
	// Widget Quit
	public void quit(URL connectedUrl, int connectedPort){
		String quitUrl = HzRestUtil.prepareQuitUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/quit",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(quitUrl, "POST", true);
		myReq.addRequiredHeaders(_deviceInfo);
		_requestExecuter.execute(myReq, 9006, _onRequestCallbackListener);
	}
	
	public static HzResponse quitByQueue(URL connectedUrl, int connectedPort, HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse resp = null;
		String postUrl = HzRestUtil.prepareQuitUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/queue",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(postUrl, "POST", true);
		
		// Builds the body {"SystemCommand":{"Type":"QuitTVApp","AppID":<widget id>}}; a
		// JSONException is swallowed, so the request is still sent with whatever had been put by
		// then.
		JSONObject msg=new JSONObject(); 
		JSONObject cmd=new JSONObject();
		try {
			cmd.put("Type", "QuitTVApp");
			cmd.put("AppID",HzRestConfig.REST_WIDGET_ID);
			msg.put("SystemCommand", cmd);
		} catch (JSONException e) {}

		myReq.addBody(msg.toString());
		
		myReq.addRequiredHeaders(myDeviceInfo);
		resp = new HzResponse();
		HzRequestExecuter executer = new HzRequestExecuter();	// no timeout specified
		executer.executeImmediately(myReq, resp);
		
		return resp;
	}
	
	// Message posting to the queue
	public void post(URL connectedUrl, int connectedPort, HashMap<String,String> additionalHeaders, String postMessage){
		// While the connected flag is false this call does nothing, and the flag changes only
		// through setConnected.
		if(isConnected()){
			String postUrl = HzRestUtil.preparePostUrl(
					"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/queue",
					connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
			
			HzRequest myReq = new HzRequest(postUrl, "POST", false);
			myReq.addRequiredHeaders(_deviceInfo);
			myReq.addUserHeaders(additionalHeaders);
			myReq.addBody(postMessage);
						
			// Handed to the shared executer with the listener and code 9002, the same code
			// postToGroup and sslPost use.
			_requestExecuter.execute(myReq, 9002, _onRequestCallbackListener);
		}
	}
	
	// Message posting to the group queue
	public void postToGroup(URL connectedUrl, int connectedPort, HashMap<String,String> additionalHeaders, String postMessage){
		if(isConnected()){
			String postUrl = HzRestUtil.preparePostUrl(
					"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/queue/group/WIDGET_ID",
					connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
			
			HzRequest myReq = new HzRequest(postUrl, "POST", false);
			myReq.addRequiredHeaders(_deviceInfo);
			myReq.addUserHeaders(additionalHeaders);
			myReq.addBody(postMessage);
			
			_requestExecuter.execute(myReq, 9002, _onRequestCallbackListener);
		}
	}

	public static HzResponse postImmediately(URL connectedUrl, int connectedPort,
			HashMap<String, String> additionalHeaders, String postMessage,
			HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse resp = null;
		
		// This template has no PORT token and fixes https on 443, so connectedPort has no effect
		// on the URL.
		String postUrl = HzRestUtil.preparePostUrl(
				"https://IP_ADDRESS:443/ws/app/WIDGET_ID/queue",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(postUrl, "POST", false);
		myReq.addRequiredHeaders(myDeviceInfo);
		myReq.addUserHeaders(additionalHeaders);
		myReq.addBody(postMessage);
		
		resp = new HzResponse();
		HzRequestExecuter executer = new HzRequestExecuter();	// no timeout specified
		executer.executeImmediately(myReq, resp);
		
		return resp;
	}
	
	/**
	 * Same as post but uses the https template on port 443; it is likewise skipped when not
	 * connected.
	 */
	public void sslPost(URL connectedUrl, int connectedPort, HashMap<String,String> additionalHeaders, String postMessage){
		if(isConnected()){
			String postUrl = HzRestUtil.preparePostUrl(
					"https://IP_ADDRESS:443/ws/app/WIDGET_ID/queue",
					connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
			
			HzRequest myReq = new HzRequest(postUrl, "POST", false);
			myReq.addRequiredHeaders(_deviceInfo);
			myReq.addUserHeaders(additionalHeaders);
			myReq.addBody(postMessage);
			
			_requestExecuter.execute(myReq, 9002, _onRequestCallbackListener);
		}
	}
	
	public static HzResponse postImage(URL connectedUrl, int connectedPort,
			HashMap<String, String> additionalHeaders, String postMessage,
			String filepath, HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse resp = null;
		
		String postUrl = HzRestUtil.preparePostUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/queue",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, connectedPort);
		
		HzRequest myReq = new HzRequest(postUrl, "POST", true);
		myReq.addRequiredHeaders(myDeviceInfo);
		myReq.addUserHeaders(additionalHeaders);
		myReq.addBody(postMessage);
		
		// The message is added once more after makeFileRequest, so the body is set both before and
		// after the request is turned into a file request.
		myReq.makeFileRequest(filepath);
		myReq.addBody(postMessage);
		resp = new HzResponse();
		HzRequestExecuter executer = new HzRequestExecuter();	// no timeout specified
		executer.executeImmediately(myReq, resp);
		
		return resp;
	}
	
	public static HzResponse get(URL connectedUrl, int connectedPort,
			HashMap<String, String> additionalHeaders, String postMessage, HzDeviceInfo myDeviceInfo) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException{
		HzResponse resp = new HzResponse();
		
		// DEVICE_ID is filled from myDeviceInfo.getDeviceId(), so this GET addresses the queue of
		// the calling device.
		String getUrl = HzRestUtil.prepareGetUrl(
				"http://IP_ADDRESS:PORT/ws/app/WIDGET_ID/queue/device/DEVICE_ID",
				connectedUrl, HzRestConfig.REST_WIDGET_ID, myDeviceInfo.getDeviceId(), connectedPort);
		
		HzRequest myReq = new HzRequest(getUrl, "GET", true);
		myReq.addRequiredHeaders(myDeviceInfo);
		myReq.addUserHeaders(additionalHeaders);
		myReq.addBody(postMessage);
		
		HzRequestExecuter executer = new HzRequestExecuter();	// no timeout specified
		executer.executeImmediately(myReq, resp);
		return resp;
	}
	
	////// Variables ///////////////////////////////////////////////////////////////////////////////////
	
	private static KeyStore trustStore;
	/**
	 * Shared by quit, post, postToGroup and sslPost; the static methods create their own executers
	 * instead.
	 */
	private HzRequestExecuter _requestExecuter;
	private HzOnRequestCallbackListener _onRequestCallbackListener;
	
	private HzDeviceInfo _deviceInfo;
	/**
	 * Gate for post, postToGroup and sslPost; starts false and is changed only by setConnected.
	 */
	private boolean _connected = false;
	
	////// Constructor //////////////////////////////////////////////////////////////////////////////////
	
	public HzRestClient(KeyStore store, HzDeviceInfo devInfo, HzOnRequestCallbackListener l){
		_onRequestCallbackListener = l;
		_deviceInfo = devInfo;
		// trustStore is static, so each new client replaces the store seen by all instances; this
		// client's executer is built from the store just passed in.
		trustStore = store;
		
		_requestExecuter = new HzRequestExecuter(trustStore);
	}
	
	//////// Api ////////////////////////////////////////////////////////////////////////////////////////
	
	public void setConnected(boolean connected){
		_connected = connected;
	}
	
	public boolean isConnected(){
		return _connected;
	}
}
