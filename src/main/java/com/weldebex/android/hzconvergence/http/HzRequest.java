package com.weldebex.android.hzconvergence.http;

import com.weldebex.android.hzconvergence.device.HzDeviceInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as HzRestClient builds it and HzRequestExecuter sends it: URL, method, headers, a
 * JSON body and, for uploads, the path of the file to send.
 */
public class HzRequest {

	private String _url;
	private String _method;
	/**
	 * Starts empty rather than null, so getBody returns an empty string until addBody is called.
	 */
	private String _body = "";
	private String _filePath;
	/**
	 * Insertion-ordered. A repeated name replaces the value but keeps its first position.
	 */
	private Map<String, String> _headers = new LinkedHashMap<String, String>();

	/**
	 * The flag is given by every caller; nothing in the request depends on it.
	 */
	public HzRequest(String url_, String method_, boolean flag_) {
		_url = url_;
		_method = method_;
	}

	public URL getUrl() throws MalformedURLException {
		return new URL(_url);
	}

	public HzHTTPMethod getMethod() {
		return HzHTTPMethod.get(_method);
	}

	public String getBody() {
		return _body;
	}

	public String getContentType() {
		return "application/json";
	}

	public String getFilePath() {
		return _filePath;
	}

	public Map<String, String> getHeaders() {
		return _headers;
	}

	/**
	 * Identifies the phone to the TV.
	 */
	public void addRequiredHeaders(HzDeviceInfo deviceInfo_) {
		_headers.put("DeviceID", deviceInfo_.getDeviceId());
		_headers.put("DeviceName", deviceInfo_.getDeviceName());
		_headers.put("User-Agent", deviceInfo_.getDeviceUserAgent());
	}

	/**
	 * Null adds nothing. Names already present, including those set by addRequiredHeaders if it
	 * ran first, are overwritten by the caller's values.
	 */
	public void addUserHeaders(Map<String, String> headers_) {
		if (headers_ != null) {
			_headers.putAll(headers_);
		}
	}

	public void addBody(String body_) {
		_body = body_;
	}

	public void makeFileRequest(String filePath_) {
		_filePath = filePath_;
	}
}
