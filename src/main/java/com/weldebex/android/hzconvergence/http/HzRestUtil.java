/*
 * Fills URL templates by replacing placeholder tokens with a host, port, widget ID, device ID or
 * file name, parses HTTP status lines and Content-Type charsets, decodes a response stream into
 * text, and reads fields out of JSON replies. Everything is static and keeps no state between
 * calls. The stream decoder carries incomplete trailing bytes from one read to the next so
 * multi-byte characters split across reads still decode. The JSON readers catch every exception,
 * log it and return a default (empty string, null, 0, false or the list built so far) instead of
 * throwing.
 */
package com.weldebex.android.hzconvergence.http;

import android.util.Log;

import com.weldebex.android.hzconvergence.device.HzDeviceInformation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HzRestUtil {
	private static final String TAG = "RestUtil";
	private static final String IP_ADDRESS_KEY = "IP_ADDRESS";
	private static final String WIDGET_ID_KEY = "WIDGET_ID";
	private static final String PORT_KEY = "PORT";
	private static final String DEVICE_ID_KEY = "DEVICE_ID";
	private static final int CONNECTED_PORT = 80;

	public static String prepareConnectionUrl(String origin, URL connectedUrl, String widgetId, int port){
		String toBePreparedUrl = origin;
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.WIDGET_ID_KEY, widgetId);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.IP_ADDRESS_KEY, connectedUrl.getHost());
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.PORT_KEY, "" + port);
		return toBePreparedUrl;
	}
	
	/**
	 * Same replacements in the same order as prepareConnectionUrl; callers pass the quit and queue
	 * templates here.
	 */
	public static String prepareQuitUrl(String origin, URL connectedUrl, String widgetId, int port){
		String toBePreparedUrl = origin;
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.WIDGET_ID_KEY, widgetId);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.IP_ADDRESS_KEY, connectedUrl.getHost());
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.PORT_KEY, "" + port);
		
		return toBePreparedUrl;
	}
	
	/**
	 * Identical to prepareConnectionUrl; a template without PORT, such as the https one on 443,
	 * keeps its fixed port.
	 */
	public static String preparePostUrl(String origin, URL connectedUrl, String widgetId, int port){
		String toBePreparedUrl = origin;		
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.WIDGET_ID_KEY, widgetId);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.IP_ADDRESS_KEY, connectedUrl.getHost());
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.PORT_KEY, "" + port);
		return toBePreparedUrl;
	}
	
	public static String prepareGetUrl(String origin, URL connectedUrl, String widgetId, String deviceId, int port){
		String toBePreparedUrl = origin;
		// DEVICE_ID is replaced before the other three tokens, which then follow the order of
		// prepareConnectionUrl.
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.DEVICE_ID_KEY, deviceId);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.WIDGET_ID_KEY, widgetId);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.IP_ADDRESS_KEY, connectedUrl.getHost());
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.PORT_KEY, "" + port);
		return toBePreparedUrl;
		
	}
	
	public static String prepareDownloadImageUrl(String origin, URL connectedUrl, String widgetId, String fileName, int port){
		String toBePreparedUrl = origin;
		// replace takes the file name literally, so '$' or '\' in it stays as it is.
		toBePreparedUrl = toBePreparedUrl.replace("FILE_NAME", fileName);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.WIDGET_ID_KEY, widgetId);
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.IP_ADDRESS_KEY, connectedUrl.getHost());
		toBePreparedUrl = toBePreparedUrl.replaceAll(HzRestUtil.PORT_KEY, "" + port);
		return toBePreparedUrl;
	}
	
	public static int getStatusCodeFromStatusLine(String statusLine){
		int retVal = -1;
		
	    // The whole line must be a token, a space, exactly three digits and another space:
	    // "HTTP/1.1 404 Not Found" gives 404, while "HTTP/1.1 200" with nothing after the code
	    // gives -1 because the second space is missing.
	    Pattern p = Pattern.compile("[^\\s]+\\s([0-9]{3})\\s.*");
	    Matcher m = p.matcher(statusLine);
	    if(m.matches()){
			retVal = Integer.parseInt(m.group(1));
	    }
		
		return retVal;
	}
	
	public static String getCharsetFromContentType(String contentType){
	    // The greedy ^.+ needs at least one character before charset= and settles on its last
	    // occurrence; the value runs to the next ';' and is trimmed, so "text/html; charset=UTF-8"
	    // gives "UTF-8" and a header without charset= gives null.
	    Pattern p = Pattern.compile("^.+charset=([^;]+).*$");
	    Matcher m = p.matcher(contentType);
	    if(m.matches()){
	    	String charset = m.group(1);
	    	if(charset != null)	return charset.trim();
	    }
		
		return null;
	}
	
	/**
	 * A decoder from newDecoder reports bad input instead of replacing it, so a range ending
	 * inside a multi-byte character throws MalformedInputException and yields null here, while
	 * other coding errors still propagate as IOException.
	 */
	private static CharBuffer decodeHelper(byte[] bytes, int nrOfBytes, Charset charset) throws IOException {
		CharsetDecoder newDecoder = charset.newDecoder();
		CharBuffer result = null;
		try {
			result = newDecoder.decode(ByteBuffer.wrap(bytes,0,nrOfBytes));
		} catch (MalformedInputException x) {
		}
		return result;
	}
	
	/**
	 * Decodes the stream in 4096-byte reads. Trailing bytes that do not yet form a full character
	 * are carried into the next read, or decoded at the end. The stream is always closed, even on
	 * error.
	 */
	public static String inputStream2String(InputStream input, Charset charset) throws IOException {		
		try {
			StringBuilder out = new StringBuilder();
			byte[] b = new byte[4096];
			byte[] incompleteBytes = new byte[1];
			boolean bytesToProcess = false;
			int n;
			CharsetDecoder newDecoder = charset.newDecoder();
			while ((n = input.read(b)) != -1) {			
				// Bytes held back from the previous read are put in front of this read's data and
				// n grows by their count, so the decode below sees the completed character.
				if (bytesToProcess) {
					//Here's the trick, append n bytes to the end of a saved array
					byte[] tmp = new byte[incompleteBytes.length
							+ b.length];
					System.arraycopy(incompleteBytes, 0, tmp, 0,
							incompleteBytes.length);
					System.arraycopy(b, 0, tmp,
							incompleteBytes.length, b.length);
					b = tmp;
					bytesToProcess = false;
					n += incompleteBytes.length;
				}
				CharBuffer result = decodeHelper(b, n, charset); 
				if (result == null) {
					// Drops one byte at a time from the end until the rest decodes. In UTF-8, a
					// read ending with the first two bytes of a three-byte character fails at n
					// and n-1 and succeeds at n-2, so i is 2 and those two bytes are carried.
					int i = 0;
					while (result == null) {
						i++;
						result = decodeHelper(b, n - i, charset);
						// Past 10 dropped bytes the failure is taken to lie inside the data rather
						// than at the end of the read, so the full range is decoded strictly and a
						// failure there is reported as an unsupported encoding.
						if(i > 10 && i < n)
							try{
								//Error is in the file, not at the end of a buffer
								result = newDecoder.decode(ByteBuffer.wrap(b,0,n));	
							}catch(MalformedInputException x){
								throw new IOException("File not in supported encoding (" + charset.displayName() +")");
							}
					}
					//Save the incomplete bytes for the next read
					incompleteBytes = new byte[i];
					bytesToProcess = true;
					for(int j =0; j < i; j++){
						incompleteBytes[j] = b[n - i + j];
					}
				} 
				//Get the buffer ready for a series of relative gets
				result.rewind();
				out.append(result.toString());				
			}
			// Bytes still carried at the end of the stream are decoded strictly, so a body cut in
			// the middle of a character fails with an IOException instead of losing them.
			if (bytesToProcess) {
				out.append(newDecoder.decode(ByteBuffer.wrap(incompleteBytes)));
			}
			return out.toString();
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}
	
	/**
	 * Expects a JSON array whose element 0 holds "action" and element 1 "devnum", both only
	 * logged; each later element must hold a "deviceList" array of objects with deviceId,
	 * deviceCustomId, deviceName and deviceColor strings. Input shaped as [action, devnum,
	 * deviceList of two objects] yields two entries.
	 */
	public static ArrayList<HzDeviceInformation> parseJSONMessageDeviceList (String message){
		JSONArray entries;
		ArrayList<HzDeviceInformation> deviceInformationArrayList = new ArrayList<HzDeviceInformation>();
		
	    try{
	        entries = new JSONArray(message);

	        for (int i = 0; i < entries.length(); i++) {
	        	Log.d(TAG, "*********************************************\n");
	            if (entries.getJSONObject(i) != null) {
	                JSONObject entry = entries.getJSONObject(i);
	 
	                switch (i) {
		                case 0: {
		                	Log.d(TAG, "ACTION -> \"" + entry.getString("action") + "\"" + "\n");
		                	break;
		                }
		                case 1: {
		                	Log.d(TAG, "Number of devices -> \"" + entry.getString("devnum") + "\"" + "\n");
		                	break;
		                }
		                default: {
		                	if (entry.getJSONArray("deviceList") != null) {
			                	Log.d(TAG, "Device list at [" + i + "]" + "\n");
			                	
			                	JSONArray deviceList = entry.getJSONArray("deviceList");
			                	Log.d(TAG, "There are <" + deviceList.length() + "> devices in list" + "\n");
			                	
			                	for (int j = 0 ; j < deviceList.length() ; j++) {
			                		JSONObject listedDevice = deviceList.getJSONObject(j);
			                		if (listedDevice != null) {
			                			Log.d(TAG, "--- " + j + " ---" + "\n");
			                			
			                			// A missing field throws JSONException, which ends the
			                			// whole parse, though the devices added before it are
			                			// still returned.
			                			String deviceId = listedDevice.getString("deviceId");
				                		Log.d(TAG, "Device ID -> \"" + listedDevice.getString("deviceId") + "\"" + "\n");
				                		
				                		String deviceCustomId = listedDevice.getString("deviceCustomId");
				                		Log.d(TAG, "Device custom ID -> \"" + listedDevice.getString("deviceCustomId") + "\"" + "\n");
				                		
				                		String deviceName = listedDevice.getString("deviceName");
				                		Log.d(TAG, "Device name -> \"" + listedDevice.getString("deviceName") + "\"" + "\n");
				                		
				                		String deviceColor = listedDevice.getString("deviceColor");
				                		Log.d(TAG, "Device color -> \"" + listedDevice.getString("deviceColor") + "\"" + "\n");
				                		
				                		HzDeviceInformation deviceInformation = new HzDeviceInformation(
				                				deviceId,
				                				deviceCustomId,
				                				deviceName,
				                				deviceColor);
				                		
				                		deviceInformationArrayList.add(deviceInformation);
			                		}
			                	}
		                	}
		                	else
		                		Log.d(TAG, " No array at [" + i + "]" + "\n");
		                	break;
		                }
	                }
	            }
	        }
	        
	        return deviceInformationArrayList;
	    } catch(Exception je){
	    	// Any failure, including text that is not a JSON array, is only logged; the list is
	    	// returned as far as it got, possibly empty.
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    
	    return deviceInformationArrayList;
	}
	
	/**
	 * Returns element 1's "imageData" string; element 0's "action" is only logged and later
	 * elements are ignored, and a shorter array or any parse error leaves the empty string.
	 */
	public static String parseJSONMessageImageData (String message){
		JSONArray entries;
		String iamgeData = "";
		
	    try{
	        entries = new JSONArray(message);

	        for (int i = 0; i < entries.length(); i++) {
	            if (entries.getJSONObject(i) != null) {
	                JSONObject entry = entries.getJSONObject(i);
	 
	                switch (i) {
		                case 0: {
		                	Log.d(TAG, "ACTION -> \"" + entry.getString("action") + "\"" + "\n");
		                	break;
		                }
		                case 1: {
		                	String key = "imageData";
		                	String value = entry.getString("imageData");
		                	iamgeData = value;
		                	Log.d(TAG, key + " = " + "\"" + value + "\"" + "\n");
		                	break;
		                }
	                }
	            }
	        }
	        
	        return iamgeData;
	    } catch(Exception je){
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    
	    return iamgeData;
	}
	
	/**
	 * Reads the boolean "result" from element 1, so false is returned both for a real false and
	 * when the array is too short or parsing fails.
	 */
	public static boolean parseJSONMessageUploadImageResult (String message){
		JSONArray entries;
		boolean result = false;
		
	    try{
	        entries = new JSONArray(message);

	        for (int i = 0; i < entries.length(); i++) {
	            if (entries.getJSONObject(i) != null) {
	                JSONObject entry = entries.getJSONObject(i);
	 
	                switch (i) {
		                case 0: {
		                	Log.d(TAG, "ACTION -> \"" + entry.getString("action") + "\"" + "\n");
		                	break;
		                }
		                case 1: {
		                	String key = "imageData";
		                	result = entry.getBoolean("result");
		                	Log.d(TAG, key + " = " + "\"" + result + "\"" + "\n");

		                	break;
		                }
	                }
	            }
	        }
	        
	        return result;
	    } catch(Exception je){
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    
	    return result;

	}

	/**
	 * Unlike the array parsers this expects a single JSON object; "action" is read as a string and
	 * parsed as an int, so {"action":"7"} gives 7, while bad JSON, a missing key or non-numeric
	 * text all give 0, the same as a real action 0.
	 */
	public static int getJSONMessageAction (String message){
		JSONObject json;
		int value = 0;
		
	    try{
	        json = new JSONObject(message);
	        if (json != null) {
	        	value = Integer.parseInt(json.getString("action"));
	        	Log.d(TAG, "ACTION -> \"" + json.getString("action") + "\"" + "\n");
	        }
	    } catch(Exception je){
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    
	    return value;
	}

	/**
	 * Returns the "type" string, or null when the JSON cannot be parsed or the key is missing.
	 */
	public static String getJSONMessageType (String message){
		JSONObject json;
		String value = null;
		
	    try{
	        json = new JSONObject(message);
	        if (json != null) {
	        	value = json.getString("type");
	        	Log.d(TAG,"type" + "  111" + value);
	        	Log.d(TAG, "type" + " -> \"" + json.getString("type") + "\"" + "\n");
	        }
	    } catch(Exception je){
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    Log.d(TAG,"type" + "  222" + value);
	    return value;
	}
	/**
	 * Same pattern as getJSONMessageType for the "msg" key, giving null on any failure.
	 */
	public static String getJSONMessageMsg (String message){
		JSONObject json;
		String value = null;
		
	    try{
	        json = new JSONObject(message);
	        if (json != null) {
	        	value = json.getString("msg");
	        	Log.d(TAG, "msg" + " -> \"" + json.getString("msg") + "\"" + "\n");
	        }
	    } catch(Exception je){
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    
	    return value;
	}

	/**
	 * Takes the "text" field of the first array element only; an empty array, bad JSON or a
	 * missing key returns the empty string.
	 */
	public static String parseJSONGroupMessage (String message){
		JSONArray array;
		String msg = "";
		
	    try{
	        array = new JSONArray(message);

	        if(array.length() >0){
	        	msg = array.getJSONObject(0).getString("text");
	        	
	        	Log.d(TAG, "TEXT -> \"" + msg + "\"" + "\n");
	        	
	        }
	        
	    } catch(Exception je){
	    	Log.d(TAG, "Error parsing: " + "\n" + je.getMessage());
	    }
	    
	    return msg;
	}

}
