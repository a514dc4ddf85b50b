package com.weldebex.android.hzconvergence;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.weldebex.android.hzconvergence.device.HzDeviceInfo;
import com.weldebex.android.hzconvergence.http.HzResponse;
import com.weldebex.android.hzconvergence.http.HzRestClient;
import com.weldebex.android.hzconvergence.http.HzRestConfig;
import com.weldebex.android.hzconvergence.http.HzRestUtil;
import com.weldebex.android.hzconvergence.listener.HzOnAuthProcessListener;
import com.weldebex.android.hzconvergence.listener.HzOnFailureListener;
import com.weldebex.android.hzconvergence.listener.HzOnRequestCallbackListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ConcurrentModificationException;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;

/**
 * Main Convergence Manager class
 */
public class ConvergenceManager implements HzOnRequestCallbackListener {

	// HTTP status-codes for error messages
	private static final int HTTP_STATUS_OPERATION_FAILED = 0;
	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_PERMISSION = 403;
	private static final int HTTP_STATUS_NOT_FOUND = 404;
	private static final int HTTP_STATUS_METHOD_NOT_ALLOWED = 405;
	private static final int HTTP_STATUS_CONFLICT = 409; // Full Connection
	private static final int HTTP_STATUS_TOOLARGE = 413; // BodyEntity TooLarge
	private static final int HTTP_STATUS_SERVICE_NOT_AVAILABLE = 503;
	private static final int HTTP_STATUS_UNAUTHORIZED = 401; // Not Authorization
	private static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;
	private static String TAG = "ConversionsManager";
	private static String MSG_RECIEVE = "com.weldebex.android.hzconvergence.MSG_RECIEVE";
	private static KeyStore trustStore;
	private HzDeviceInfo _deviceInfo;
	private String ip = "127.0.0.1:8008";
	private String http = "http://";
	private String connect = "/connect";
	private String app = "/ws/app/";
	private Handler m_handler = new Handler();
	private Context m_ctx;
	
	// Timeout parameters 
	private static final int TIMEOUT_SEND_EVENTS = 100; // Timeout value of sendEvents's get blocking
	
	// Disconnection timer related parameters
	public static final int HND_MSG_RECONNECT = 0;

	private boolean bTerminatedFlag = false;
	
	/**
	 * Volatile because the worker threads read the listeners while the app may replace them.
	 */
	private volatile HzOnAuthProcessListener onAuthProcessListener;
	private volatile HzOnFailureListener onFailureListener;


	/**
	 * Constructor
	 * 
	 * @param Context
	 */
	public ConvergenceManager (Context ctx) {
		m_ctx = ctx;
		Log.d(TAG, "ConvergenceManager  "+m_ctx);
	}
	
	public void setOnAuthProcessListener(HzOnAuthProcessListener onAuthProcessListener_) {
		Log.d(TAG, "setOnAuthProcessListener" );
		this.onAuthProcessListener = onAuthProcessListener_;
	}
	
	/**
	 * Initialize ConvergenceManager
	 * Initialize Trust Store to become server HTTPS certification 
	 * and Initialize HzDeviceInfo instance 
	 * 
	 * @param Context
	 */
	public void initialize(Context con,KeyStore truststore) {
		
		// Runs once; later calls keep the first trust store and device info and ignore their
		// arguments.
		if (!isInitialized) {
			trustStore=truststore;
			Log.d(TAG, "trustStore  "+trustStore);
			_deviceInfo = new HzDeviceInfo(con);
			Log.d(TAG, "_deviceInfo  "+_deviceInfo);
			isInitialized = true;
		}
	}
		
	/**
	 * When use this in first, It send connect request to server
	 * if it send successful result to server, It can receive data from server
	 * 
	 * @param Server Address
	 * @param port
	 * @param Connect Code
	 * @return int
	 */
	public int connect (String ipAddress,int port,String widgetId) {
		// The widget id goes into shared static config, so it applies to every client that reads
		// it, not just this manager.
		HzRestConfig.REST_WIDGET_ID=widgetId;
		String     baseurl = http;
		ip=ipAddress;
		baseurl += ip;
		// A fresh session on every call drops any events still queued from an earlier connection;
		// the earlier session's threads are stopped first so they do not keep polling and sending.
		tvSession.shutdownIncomingMessageThread();
		tvSession.shutdownSendEventsThread();
		tvSession = new TVSession();
		HzResponse resp = null;
	
		setConnectionPort(port);	
		
		try {
			URL url = new URL(baseurl);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("IPAddress", _deviceInfo.getLocalIpAddress());
			jsonObject.put("MacAddress", _deviceInfo.getMacAddress());
			
			resp = HzRestClient.connect(url, getConnectionPort(), jsonObject.toString(), _deviceInfo);
			
			//Full Connection 처리 요망
			
			// 연결 성공 시 다음 작업 수행
			if (tvSession.restClient != null)
				tvSession.restClient.setConnected(true);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "eee  "+e.toString());	
		}
		Log.d(TAG,"connect resp" + resp);
		// Stays 404 when connect threw or gave no response, so callers see the same code as a real
		// 404.
		int statusCode =404;
		if (resp!=null){
		statusCode=resp.getStatusCode();
		Log.d(TAG,"statusCode  " + statusCode);
			if (statusCode==HTTP_STATUS_OK){
				Log.d(TAG,"connect success");
				// Worker threads start and the auth listener fires only on status 200; every other
				// code just returns to the caller.
				connectToTVContinue();
				if (onAuthProcessListener!=null) {
					onAuthProcessListener.onAuthSuccess();
				}
			}else if (statusCode==HTTP_STATUS_NOT_FOUND){
				Log.d(TAG,"connect failed 404");
			}else if (statusCode==HTTP_STATUS_PERMISSION){
				Log.d(TAG,"connect failed 403");				
			}
		}
		return statusCode;
	}
	
	/**
	 * Clear pending send events
	 */
	public void clearEvent () {
		clearEventQueue();
	}

	private void connectToTVContinue() {
		Log.d(TAG, "connectToTVContinue  ");
		// Replaces the client with one that holds the trust store and this manager as callback, so
		// it is marked connected again here.
		tvSession.restClient = new HzRestClient (trustStore, _deviceInfo, this);
		tvSession.restClient.setConnected(true);
		
		// Communication with server
		tvSession.sendEventsThread = new SendEventsThread ();		
		tvSession.sendEventsThread.start();
		// Server -> Client received message handling thread.
		tvSession.incomingMessageThread = new IncomingMessageThread ();
		tvSession.incomingMessageThread.start();	
	}
	
	
	
	// PortNumber 설정 및 반환 (80, 8080, 8008만 허용)
	public void setConnectionPort(int port) {
		// Only ports 80, 8080 and 8008 are accepted; any other value is logged and the previous
		// port stays, which is 8080 until one is set.
		if (port == 80 || port == 8080 || port==8008) {
			mPortNumber = port;
			Log.i(TAG, "설정된 Port 번호 : " + mPortNumber );
		} else {
			Log.e(TAG, "설정할 수 없는 Port 번호 입니다.");
		}
	}
	public int getConnectionPort() {
		// Returns -1 when the stored port is outside the allowed set, so callers building requests
		// must not assume a valid port.
		if (mPortNumber == 80 || mPortNumber == 8080 || mPortNumber == 8008) {
			Log.i(TAG, "*** 반환된 Port 번호 : " + mPortNumber );
			return mPortNumber;
		} else {
			Log.e(TAG, "Port 가 잘못 지정되어있습니다. (Port = " + mPortNumber + ")");
			return -1;
		}
	}	
	/**
	 * Trust Store related operations for server HTTPS certification
	 * 
	 * @param COntext
	 */	
	private KeyStore getTrustStore(Context context_) throws CertificateException {		
		KeyStore trustStore = null;
		// Errors while loading are logged, not thrown, so the returned store may be null or not
		// loaded.
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			trustStore = KeyStore.getInstance("BKS");

			InputStream is = context_.getAssets().open("Hzconvergence.bks");
			if (is == null)
			{
				Log.d(TAG,  "Error parsing: is is null");
			}
			try {
				trustStore.load(is, "KEYSTORE_PASSWORD".toCharArray());
			} catch (java.security.cert.CertificateException ce) {
				ce.printStackTrace();
			} catch (IOException le) {
				Log.e(TAG, "getTrustStore::" + le.getMessage());
			} finally{
				// Closes the asset stream whether or not loading succeeded.
				if (is!=null)is.close();
			}
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException" + e.getMessage());
			e.printStackTrace();
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException" + e.getMessage());
			e.printStackTrace();
		} catch (IOException ie) {
			Log.d(TAG, "IOException" + ie.getMessage());
			ie.printStackTrace();
		}
		return trustStore;
	}
	
	public URL getConnectUrl() {
		// Returns null when the address does not form a valid URL; callers check for null before
		// sending.
		URL url = null;
		try {
			String     baseurl = http;
			baseurl += ip;
			url = new URL(baseurl);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Get connection url error: " + e.getMessage());
		}  
		return url;
	}

	@Override
	public void onRequestCallback(HzResponse response_,int action) {
		
	}
	
	/**
	 * When event(key input, recieve message,json parsing data) occurred, 
	 * process of message between client and server
	 * 
	 * @param SendEvent object to queue
	 */
	public void onEvent (SendEvent event_) {
		Log.d(TAG, "Added event(onEvent): " + event_.getAction());
		addToEventQueue (event_);		
	}

	/**
	 * Add event to send event thread queue.
	 * If you want to communicate with server, that process connected to sendEvents 
	 *  
	 * @param SendEvent object to queue
	 */
	private void addToEventQueue (SendEvent event_) {
		// Null events are dropped silently.
		if (event_ != null && tvSession.sendEvents != null) {
			tvSession.sendEvents.add(event_);
			Log.d(TAG, "SendEventQueue is increased. Size=" + tvSession.sendEvents.size());
		}
	}

	/**
	 * Response from HTTP GET Request Parsing data
	 * 
	 * @param HzResponse
	 */
	private void processGetResponse (HzResponse response_) {
		if (response_ != null) {
			Log.d(TAG, "GET Status code: " + response_.getStatusCode());
			Log.d(TAG, "GET Response Body: " + response_.getBody());

			String responseMessage = response_.getBody();
			// 1. Terminated 확인
			if (responseMessage != null && responseMessage.contains("widgetInfo")) {				
				try {
					JSONObject jsonObject = new JSONObject(responseMessage);
					JSONObject tmpMsg = jsonObject.getJSONObject("widgetInfo");
					String serverStatus = tmpMsg.getString("Status");
					Log.d(TAG,"serverStatus: " + serverStatus);											
					if (serverStatus.equalsIgnoreCase("TERMINATED")) {
						// Once set, the 404/500/401 branch below skips its own Terminated
						// broadcast, so the app gets only one; nothing shown resets it.
						bTerminatedFlag = true;	
						Log.d(TAG,"TERMINATED: " + bTerminatedFlag);	
						Intent i = new Intent();
						i.setAction(MSG_RECIEVE);
						i.setPackage(m_ctx.getPackageName());
						i.putExtra("type", "Convergence");
						i.putExtra("msg", "Terminated");
						m_ctx.sendBroadcast(i);	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			// 2. Full Connection/Not Authorization 확인
			else if (responseMessage != null && isAuthMessage(response_.getStatusCode(), responseMessage)) {
				processAuthMessage(responseMessage);
			} 	

			else if (response_.getStatusCode() == HTTP_STATUS_OK )
			{
				Log.d(TAG,"getBody  "+response_.getBody().toString());
				int actionMessage = HzRestUtil.getJSONMessageAction(response_.getBody());
				Log.d(TAG,"action  "+actionMessage);
				// Only action 0 is broadcast; any other action value is read and dropped.
				switch (actionMessage) {
				
				case 0:
					if (response_.getBody() != null)
					{						

						String type = HzRestUtil.getJSONMessageType(response_.getBody());
						String msg = HzRestUtil.getJSONMessageMsg(response_.getBody());						
						Log.d(TAG,"type  "+type+" msg "+msg);		
						// Both fields are needed; a body missing either gives no broadcast.
						if ((type != null) && (msg != null)) {
							
							Log.d(TAG,"type 111 "+type+" msg "+msg);
							Intent i = new Intent();
							i.setAction(MSG_RECIEVE);
							i.setPackage(m_ctx.getPackageName());
							i.putExtra("type", type);
							i.putExtra("msg", msg);
							m_ctx.sendBroadcast(i);							
						} 
					}


					break;			
				}
				
			}


			else if (response_.getStatusCode() == HTTP_STATUS_NOT_FOUND
				|| response_.getStatusCode() == HTTP_STATUS_INTERNAL_SERVER_ERROR
				|| response_.getStatusCode() == HTTP_STATUS_UNAUTHORIZED) {
				// Stops polling and sending before telling the app, so no further requests follow
				// the broadcast.
				forceDisconnectFromTV();
				Log.d(TAG,"TERMINATED: " + bTerminatedFlag);	
				if (!bTerminatedFlag) {
					Intent i = new Intent();
					i.setAction(MSG_RECIEVE);
					i.setPackage(m_ctx.getPackageName());
					i.putExtra("type", "Convergence");
					i.putExtra("msg", "Terminated");
					m_ctx.sendBroadcast(i);
				}
			}else if (response_.getStatusCode() == HTTP_STATUS_TOOLARGE) {

					Intent i = new Intent();
					i.setAction(MSG_RECIEVE);
					i.setPackage(m_ctx.getPackageName());
					i.putExtra("type", "Convergence");
					i.putExtra("msg", "toolarge");
					m_ctx.sendBroadcast(i);
				}	
		}
	}
	public void sendToTV(String type,String msg)
	{
		Log.d(TAG, "manager  sendToTV"+type+" "+msg);
		onEvent(new SendEvent (SendEvent.ACTION_SEND_MESSAGE, type ,msg));
		
	}
	/**
	 * Posts directly, bypassing the event queue, so it can run out of order with queued messages.
	 */
	public void imageToTV(String FileName){
		try
		{			
							
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "upload_image");
			jsonObject.put("msg", "{\"type\":\"image_upload\", \"filename\":\"" + new File(FileName).getName() + "\"}");
			Log.d(TAG, "imageToTV"+jsonObject.toString());
			URL url = getConnectUrl();
			
			HzRestClient.postImage(url, getConnectionPort(), null, jsonObject.toString(), FileName ,_deviceInfo);
			
		}
		catch (Exception e)
		{
			Log.d(TAG, "imageToTV  eee "+e.toString());	
		}
	}
	
	
	private void sendMessage(String type,String msg)
	{
		Log.d(TAG, "sendMessage");		
		boolean secureSendMethod_ = false ;
		boolean restClientConnectedToTV = isRestClientConnectedToTV() ;
		JSONObject jsonObject;
		try
		{

		// When the client is not connected the message is dropped without error.
		if ( restClientConnectedToTV )
		{
			
			jsonObject = new JSONObject();
			jsonObject.put("type", type);
			jsonObject.put("msg", msg);			
			URL url = getConnectUrl();
			// A null URL means the base address was malformed; nothing is sent in that case.
			if (url != null)
			{
				if(secureSendMethod_ == false)
				{
					tvSession.restClient.post(url, getConnectionPort(), null, jsonObject.toString());
				}
				else
				{
					tvSession.restClient.sslPost(url, getConnectionPort(), null, jsonObject.toString());							
				}
			}
			Log.d(TAG, "json  "+jsonObject.toString());	
		}	

		} catch (JSONException e) {
			Log.e(TAG, "jsonObject: " + e.getMessage());
		}
	}
	
	/**
	 * HTTP Response status or responsing message confirming
	 * 
	 * @param ResponseCode
	 * @param ResponseMessage
	 * @return return boolean value
	 */
	private boolean isAuthMessage (int statusCode_, String responseMessage_) {
		// Needs status 200 and an exact text match, ignoring case; any other body or status is not
		// an auth message.
		return 	( 	(
					statusCode_ == HTTP_STATUS_OK && (
							responseMessage_.equalsIgnoreCase("Authentication Success")
					||	responseMessage_.equalsIgnoreCase("Authentication Failure")
					||	responseMessage_.equalsIgnoreCase("Full connection")
					||	responseMessage_.equalsIgnoreCase("Authentication Timeout")
					||	responseMessage_.equalsIgnoreCase("Application Exit For Deletion")
					||	responseMessage_.equalsIgnoreCase("Application Exit For Denial")
					)))
				;
	}
	
	public void setOnFailureListener(HzOnFailureListener listener_) {
		Log.d(TAG, "setOnFailureListener listener=" + listener_);	
		onFailureListener = listener_;
	}
	
	/**
	 * Handle authentication result messages
	 */
	private void processAuthMessage (String responseMessage_) {
		// Disconnect session
		if (!responseMessage_.equalsIgnoreCase("Authentication Success")) {
			disconnectFromTV ();
		}
		if (onFailureListener != null) {
			if (responseMessage_.equalsIgnoreCase("Application Exit For Deletion")) {				
				onFailureListener.onAuthExitForDeletion ();
			} else if (responseMessage_.equalsIgnoreCase("Application Exit For Denial")) {				
				onFailureListener.onAuthExitForDenial ();
			}
		}		
	}


	/**
	 * When thread occurred error, force the disconnection
	 */
	public void forceDisconnectFromTV () {
		// Threads are also shut down here directly because disconnectFromTV does nothing unless
		// the client is still marked connected.
		Log.d(TAG, "Force disconnect");
		disconnectFromTV ();
		tvSession.shutdownIncomingMessageThread();
		tvSession.shutdownSendEventsThread ();		
		if (onFailureListener != null) {		
			onFailureListener.onDisconnection ("", false);			
		}
	}
	
	/**
	 * Termination thread and Clear Data(Queue) Reinitialize
	 */
	public void cleanUpAfterDisconnecting () {
		clearEventQueue ();
		// Only marks the client disconnected; threads are stopped by the callers.
		if (tvSession.restClient != null)
			tvSession.restClient.setConnected(false);
		tvSession.device = null;
	}
	
	/**
	 * Empty send message event queue
	 */
	private void clearEventQueue () {
		if (tvSession.sendEvents != null) {
			try {
				// Vector operations lock the vector, so clearing does not interleave with a single
				// add or remove of the send thread.
				tvSession.sendEvents.removeAllElements();
			} catch (ConcurrentModificationException e) {
				Log.d(TAG, "ConcurrentModificationException: " + e.getMessage());
			}
		}
	}

	/**
	 * Connection check between server and client
	 */
	public boolean isRestClientConnectedToTV() {
		return ( ( tvSession.restClient != null ) && tvSession.restClient.isConnected());
	}
	
	/**
	 * TV Disconnect unit using a receiver TV
	 */
	public void disconnectFromTV() {
		// Runs on its own thread so the sleep and the disconnect request never block the caller.
		Thread t = new Thread("disconnectFromTV") {			
			public void run() {
				if ( isRestClientConnectedToTV() ) {					
					// A nonempty queue gets one 300 ms pause for the send thread to drain it;
					// whatever remains is then cleared.
					if ( tvSession.sendEvents.size() > 0) {
						int w = 300;
						Log.d(TAG, "Wait about " + w + "ms to flush message queue");
						try {
							Thread.sleep(w);
						} catch (InterruptedException e) {							
							e.printStackTrace();
						}
					}
					clearEventQueue ();
					// Polling and sending stop before the disconnect request, so neither thread
					// talks to the server after it.
					tvSession.shutdownIncomingMessageThread();					
					tvSession.shutdownSendEventsThread ();
									
					URL url = getConnectUrl();
					if (url != null) {
						try {
							Log.d(TAG, "Send post DISCONNECT via RestClient");
							HzRestClient.disconnect(url, getConnectionPort(),_deviceInfo);
						}
						catch (Exception e){
								Log.e(TAG, "disconnectFromTV  error"+e.getMessage());
								
						}
					}
					// Marks the client disconnected last, so isRestClientConnectedToTV stays true
					// while the disconnect is in flight.
					cleanUpAfterDisconnecting ();
				}
			}
		};
		t.start ();
	}
	
	/**
	 * Incoming Message handling Thread
	 */
	private class IncomingMessageThread extends Thread {

		// Internal shutdown indication
		private volatile boolean shutdown = false;		
		
		// Construct the thread
		IncomingMessageThread () { 
			super("IncomingMessageThread");
		}
		
		// This thread's run loop		
		public void run() {
			Log.d(TAG, "Start");			
			
			while (!shutdown) {
				getIncomingMessage ();
				// Checked again after the GET, which can take a while, so a shutdown during the
				// request exits without the 100 ms sleep.
				if (shutdown) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(TAG,"InterruptedException: " + e.getMessage());
				}
			}
			Log.d(TAG, "Shutdown");
		}
		
		public void getIncomingMessage() {
			String     baseurl = http;
			baseurl += ip;
			URL url = null;
			try {
				url = new URL(baseurl);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			if (url != null) {
				Log.d(TAG, "Send get request: " + "getIncomingMessage");
				try {
					// Each poll is an independent GET to the same base URL; replies are handled on
					// this thread, so listeners and broadcasts come from here.
					HzResponse resp = HzRestClient.get(url, getConnectionPort(), null, "",_deviceInfo);
					processGetResponse (resp);
				} catch (Exception e) {
					Log.e(TAG, "Exception occurred via GET request " + e.getMessage());
					// Errors during GET are only logged; the loop keeps polling until shutdown is
					// set.
					if (!shutdown) { // Gets here on normal disconnect, so ignore
						Log.d(TAG, "Handle unexpected error via GET request");
					}
				}
			}
		}
		public void shutdown() {
			Log.d(TAG, "Got shutdown request");
			shutdown = true;
		}
	}
	
	/**
	 * Event object class to forward message to server
	 */
	private class SendEvent {
		
		// Standard actions
		public static final int ACTION_SEND_QUIT_EVENT = 116;
		public static final int ACTION_SEND_MESSAGE = 114;

		private Object _actionData = null;		
		private int _action = -1;

		// Member varialbes for SSL send method
		private boolean _securitySend = false;
		
		// Member varialbes for String send Message(POST)
		private String eventType = null;
		private String eventMessgae = null;		
		
		public SendEvent (int action_, Object actionData_) {										// Non secure send Constructor
			_actionData = actionData_;
			_action = action_;
		}	
		
		
		public SendEvent ( int action_, String type, String message)
		{
			_action=action_;
			eventType = type;
			eventMessgae = message;
			
		}

		public SendEvent (int action_, Object actionData_, boolean securitySend_) {					// Secure send Constructor 
			this(action_, actionData_);
			_securitySend = securitySend_;
		}
		
		/**
		 * Execution by defined action of construct
		 */
		public void execute() {
			Log.d(TAG, "switch (_action) : " + _action);
			// Events built with the Object constructors hold no type or message, so only the
			// type-and-message constructor yields a sendable event.
			switch (_action) {
			case ACTION_SEND_MESSAGE:
				sendMessage(eventType,eventMessgae);
				break;
			}
		}
		
	/**
	 * Notify client sending type for server		
	 * @return
	 */
		public int getAction() {
			return _action;
		}	
	}

		/**
		 * Send Message to server Thread
		 */
	private class SendEventsThread extends Thread {

		// Internal shutdown indication
		private volatile boolean shutdown = false;		
		
		SendEventsThread () { 
			super("SendEventsThread");
		}
		
		// This thread's run loop
		public void run() {
			Log.d(TAG, "Start");
			
			while (!shutdown) {
				// Events run one at a time in FIFO order on this thread; with an empty queue it
				// polls every 100 ms. The check and the removal hold the queue's lock together, so
				// a clear from disconnectFromTV cannot empty it in between.
				SendEvent event = null;
				Vector<SendEvent> events = tvSession.sendEvents;
				synchronized (events) {
					if (!events.isEmpty())
						event = events.remove(0);
				}
				if (event != null) {
					// Only ACTION_SEND_MESSAGE does anything; events with other actions are
					// removed and dropped.
					event.execute();
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException: " + e.getMessage());
					}
				}
			}
			Log.d(TAG, "Shutdown");
		}
		
		public void shutdown() {
			Log.d(TAG, "Got shutdown request");
			shutdown = true;
		}
	}
	
	/**
	 * Communication System with server
	 */
	public static class TVSession {

		Device device;

		HzRestClient restClient;

		// Messages to TV from the user, processed through the send events
		// thread.
		Vector<SendEvent> sendEvents;

		// Thread that takes user actions and sends them to send temp events.
		SendEventsThread sendEventsThread;

		// Thread that takes received messages
		IncomingMessageThread incomingMessageThread;

		/**
		 * The queue is a Vector because the app thread adds while the send thread removes.
		 */
		TVSession() {
			sendEvents = new Vector<SendEvent>();
		}
		
		/**
		 * Termination send Message Thread
		 */
		void shutdownSendEventsThread () {
			if ( sendEventsThread != null ) 
				sendEventsThread.shutdown ();						
		}		
		
		/**
		 * Termination incoming message Thread
		 */
		void shutdownIncomingMessageThread() {
			if ( incomingMessageThread != null )
				incomingMessageThread.shutdown();			
		}
	}
	
	private boolean isInitialized = false;	
	// RestClient
	private TVSession tvSession = new TVSession();
	/**
	 * Default port until setConnectionPort accepts one of 80, 8080 or 8008.
	 */
	private int mPortNumber = 8080;
}
