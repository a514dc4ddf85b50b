/*
 * Carries the result of one HTTP exchange as plain fields that setters fill in. Nothing is
 * computed, so each getter returns the last value set, and a field that was never set stays 0 or
 * null.
 */
package com.weldebex.android.hzconvergence.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of one request as HzRequestExecuter fills it: status, headers, body and timing.
 */
public class HzResponse {

	private int _statusCode;
	private String _statusLine;
	private String _body;
	private long _executionTime;
	private int _actionType;
	private Exception _exception;
	/**
	 * A header name added twice keeps only its last value, and names come back in no set order.
	 */
	private Map<String, String> _headers = new HashMap<String, String>();

	public int getStatusCode() {
		return _statusCode;
	}

	public void setStatusCode(int statusCode_) {
		_statusCode = statusCode_;
	}

	public void setStatusLine(String statusLine_) {
		_statusLine = statusLine_;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String body_) {
		_body = body_;
	}

	public void addHeader(String name_, String value_) {
		_headers.put(name_, value_);
	}

	public void setExecutionTime(long executionTime_) {
		_executionTime = executionTime_;
	}

	public void setActionType(int actionType_) {
		_actionType = actionType_;
	}

	public void setException(Exception exception_) {
		_exception = exception_;
	}
}
