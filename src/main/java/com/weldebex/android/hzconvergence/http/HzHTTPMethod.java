package com.weldebex.android.hzconvergence.http;

/**
 * The seven HTTP methods that HzRequestExecuter can build a request for.
 */
public enum HzHTTPMethod {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE;

	/**
	 * Matching is exact and case-sensitive, and any other input falls back to GET, so "post",
	 * "PATCH" and null all return GET.
	 */
	public static HzHTTPMethod get(String method) {
		if ("GET".equals(method)) {
			return HzHTTPMethod.GET;
		} else if ("POST".equals(method)) {
			return HzHTTPMethod.POST;
		} else if ("PUT".equals(method)) {
			return HzHTTPMethod.PUT;
		} else if ("DELETE".equals(method)) {
			return HzHTTPMethod.DELETE;
		} else if ("HEAD".equals(method)) {
			return HzHTTPMethod.HEAD;
		} else if ("OPTIONS".equals(method)) {
			return HzHTTPMethod.OPTIONS;
		} else if ("TRACE".equals(method)) {
			return HzHTTPMethod.TRACE;
		}
		return HzHTTPMethod.GET;
	}
}
