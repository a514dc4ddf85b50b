/*
 * Sends one HzRequest with the Apache HTTP client and copies the status, headers, timing and
 * decoded body into an HzResponse. execute wraps executeImmediately and passes every outcome to an
 * HzOnRequestCallbackListener: the caller's action code when a response was read, 9008 for SSL
 * failures and 9005 for any other failure. Each call builds a new client with HTTP/1.1, a
 * method-dependent timeout and, for https, a socket factory built from a trust store shared by all
 * instances. POST and PUT carry either a multipart file upload or the request body as raw bytes.
 */
package com.weldebex.android.hzconvergence.http;

import android.util.Log;

import com.weldebex.android.hzconvergence.listener.HzOnRequestCallbackListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HzRequestExecuter {

	private final static String TAG = "RequestExecuter";
	/**
	 * Static, so the KeyStore constructor replaces it for every executer. It is read on each https
	 * request.
	 */
	private static KeyStore trustStore_;
	private DefaultHttpClient httpclient;

	/**
	 * Timeout in milliseconds for every method except GET, used for both the connect and the read
	 * timeout. The default is 10000, and the int constructor sets it per instance.
	 */
	private int REQUEST_POST_TIMEOUT = 10000;
	private static final int REQUEST_GET_TIMEOUT = 30000;

	private boolean isRequestCompleted = false;
	private boolean isRequestStarted = false;

	public HzRequestExecuter() {

	}

	public HzRequestExecuter(int postTimeout) {
		REQUEST_POST_TIMEOUT = postTimeout;
	}

	public HzRequestExecuter(KeyStore trustStore__) {
		trustStore_ = trustStore__;
	}
	/**
	 * The listener is called only when executeImmediately returns false or throws. If it returns
	 * true (the upload file is missing) the listener never hears back. SSLException extends
	 * IOException, so its catch must come first to report 9008 and not 9005. Only the 9005 paths
	 * store the exception on the response.
	 */
	public void execute(HzRequest request_, int action,
			HzOnRequestCallbackListener requestCallbackListener_) {
		if (isRequestCompleted) {
			throw new HzMultipleRequestExecutorException(
					"A _restClient object can be used only once!");
		}

		HzResponse response = new HzResponse();
		isRequestStarted = true;
		Log.d(TAG, "Request body=" + request_.getBody());
		try {
			if (!executeImmediately(request_, response)) {
				Log.d(TAG, "Response code = " + response.getStatusCode()
						+ " body=" + response.getBody());
				requestCallbackListener_.onRequestCallback(response, action);
			}
		} catch (SSLException sslex) {
			Log.e(TAG, "SSLException: " + sslex.getMessage());
			requestCallbackListener_.onRequestCallback(response, 9008);
		} catch (IOException ioe) {
			// Other IO failures, such as a refused connection or a timeout, are reported like the
			// remaining failures below.
			ioe.printStackTrace();
			response.setException(ioe);
			requestCallbackListener_.onRequestCallback(response, 9005);
		} catch (Exception ex) {
			Log.d(TAG, "Exception: " + ex.toString());
			response.setException(ex);
			requestCallbackListener_.onRequestCallback(response, 9005);
		}
	}

	/**
	 * Returns true when nothing was sent and false once a response was received. Checked
	 * exceptions propagate to execute.
	 */
	public boolean executeImmediately(HzRequest request_,
			HzResponse response_) throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException,
			KeyManagementException, UnrecoverableKeyException {
		URL url = request_.getUrl();

		String host = url.getHost();
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		String protocol = url.getProtocol();
		String urlStr = url.toString();

		Log.d(TAG, "URLSTR = " + urlStr);

		HttpContext httpContext = null;

		// A fresh client is built per call, so no connection or cookie state carries over between
		// requests; its connection manager is shut down once the response is read.
		httpclient = new DefaultHttpClient();
		ProtocolVersion ver = new ProtocolVersion("HTTP", 1, 1);
		// The version parameter is set explicitly so every request goes out as HTTP/1.1.
		httpclient.getParams().setParameter("http.protocol.version", ver);

		HttpRequestBase httpRequest = null;
		HzHTTPMethod httpMethod = request_.getMethod();
		switch (httpMethod) {
		case GET:
			httpRequest = new HttpGet(urlStr);
			break;
		case POST:
			httpRequest = new HttpPost(urlStr);
			break;
		case PUT:
			httpRequest = new HttpPut(urlStr);
			break;
		case DELETE:
			httpRequest = new HttpDelete(urlStr);
			break;
		case HEAD:
			httpRequest = new HttpHead(urlStr);
			break;
		case OPTIONS:
			httpRequest = new HttpOptions(urlStr);
			break;
		case TRACE:
			httpRequest = new HttpTrace(urlStr);
			break;
		default:
			break;
		}

		if (httpRequest == null) {
			return true;
		}
		httpRequest.setParams(new BasicHttpParams().setParameter(urlStr, url));

		Map<String, String> headers = request_.getHeaders();
		Header header;

		// The headers map must not be null. Each entry becomes one header, in the map's iteration
		// order.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			header = new BasicHeader(entry.getKey(), entry.getValue());
			httpRequest.addHeader(header);
		}
		Log.d(TAG, "executeImmediately = 000");
		// Of the seven request types only HttpPost and HttpPut enclose an entity, so the request
		// body is sent only for POST and PUT.
		if (httpRequest instanceof HttpEntityEnclosingRequest) {
			Log.d(TAG, "executeImmediately = 111");
			HttpEntityEnclosingRequest eeMethod = (HttpEntityEnclosingRequest) httpRequest;
			Log.d(TAG, "executeImmediately = 222");
			// A file path switches the request to multipart. If the file does not exist, the
			// method returns true before any connection is made.
			if(request_.getFilePath()!=null)
			{
				File file = new File(request_.getFilePath());
				if(!file.exists()){
					Log.d(TAG, "File no exist!");
					return true;
				}
				MultipartEntity multipartEntity = new MultipartEntity();
				Log.d(TAG, "file.getName() = " + file.getName());
				// The name is split on literal dots, so "photo.jpg" gives ["photo", "jpg"], and a
				// name with no dot gives one part, the whole name.
				String[] filenameparts = file.getName().split("\\.");
				Log.d(TAG, "filenameparts.length = " + filenameparts.length);
				String timestamp = System.currentTimeMillis() + "";
				String uploadName = timestamp + "."
						+ filenameparts[(filenameparts.length - 1)];
				Log.d(TAG, "file.getName() = " + file.getName());
				// The name actually sent is the current millisecond count followed by "123.jpg",
				// so a clock reading of 5000 gives "5000123.jpg".
				uploadName = System.currentTimeMillis()+"123.jpg";
				multipartEntity.addPart("upload_image",new FileBody(file, uploadName, "photo", null));
				
				//파일을 업로드할때 같이 넘어가는 텍스트파일을 강제로 수정해서 업로드된 파일명을 반영시켜줌 
				String newBody = request_.getBody().replace(file.getName(), uploadName);
				Log.d(TAG, "newBody = " + newBody);
				// The text part goes under the same part name as the file, and the body must be
				// non-null here.
				multipartEntity.addPart("upload_image",new StringBody(newBody));
				eeMethod.setEntity(multipartEntity);
				// The action type 101 is set only on the upload path.
				response_.setActionType(101);		
			}else
			{
				// getBytes encodes with the platform default charset, while the content type is
				// copied from the request as given.
				ByteArrayEntity body = new ByteArrayEntity(
						request_.getBody().getBytes());
				body.setContentType(request_.getContentType());
				eeMethod.setEntity(body);
			}
		}

		Log.d(TAG, "urlProtocol: " + protocol);
		// The comparison ignores case. The scheme is registered under the URL's own protocol
		// string and port, so a non-standard https port reaches the factory built from the shared
		// trust store.
		if (protocol.equalsIgnoreCase("https")) {
			Log.d(TAG, "trustStore_: " + trustStore_);
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore_);

			socketFactory
			.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			Scheme sch = new Scheme(protocol, socketFactory, port);
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);
			Log.d(TAG, "equalsIgnoreCase 111");
		}

		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler());
		// Redirect targets are still resolved by the default handler, and the override only logs
		// the status and the location.
		httpclient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context)
					throws ProtocolException {
				URI uri = super.getLocationURI(response, context);
				Log.d(TAG, "Redirect response status: " + response.getStatusLine());
				Log.d(TAG, "Redirect: " + uri);
				return uri;
			}
		});
		Log.d(TAG, "request.executing...");
		Log.d(TAG, "url=" + url);
		HttpParams params = httpclient.getParams();
		// GET uses 30000 ms and every other method uses REQUEST_POST_TIMEOUT. The same value is
		// applied as both connect and socket timeout.
		int timeOut = httpMethod == HzHTTPMethod.GET ? REQUEST_GET_TIMEOUT
				: REQUEST_POST_TIMEOUT;
		Log.d(TAG, "request.executing... 111");
		HttpConnectionParams.setConnectionTimeout(params, timeOut);
		HttpConnectionParams.setSoTimeout(params, timeOut);
		httpclient.setParams(params);
		Log.d(TAG, "request.executing... 222");
		long t = System.currentTimeMillis();
		HttpResponse http_res = httpclient.execute(httpRequest, httpContext);
		Log.d(TAG, "request.executing... 333");
		// The measured time covers execute up to the response headers. The body is read
		// afterwards, so its time is not counted.
		long ptime = System.currentTimeMillis() - t;
		Log.d(TAG, "request.response.time: " + ptime + " result code "
				+ http_res.getStatusLine().getStatusCode());

		response_.setExecutionTime(ptime);
		response_.setStatusCode(http_res.getStatusLine().getStatusCode());
		response_.setStatusLine(http_res.getStatusLine().toString());

		Log.d(TAG, "request.executing... 444");
		Header[] headersArr = http_res.getAllHeaders();
		String contentType = null;
		// Every header is copied. The content-type name is matched without regard to case, and if
		// it appears more than once the last value wins.
		for (Header header_ : headersArr) {
			response_.addHeader(header_.getName(), header_.getValue());
			if (header_.getName().equalsIgnoreCase("content-type")) {
				contentType = header_.getValue();
			}
		}
		Log.d(TAG, "contentType " + contentType);
		Charset charset = null;
		if (contentType != null) {
			// Any missing, illegal or unsupported charset name falls back to the platform default,
			// so decoding always has a charset.
			String charsetStr = HzRestUtil.getCharsetFromContentType(contentType);
			try {
				if (charsetStr != null) {
					charset = Charset.forName(charsetStr);
				} else {
					charset = Charset.defaultCharset();
				}
				Log.d(TAG, "charset " + charset);
			} catch (IllegalCharsetNameException e) {
				charset = Charset.defaultCharset();
			} catch (UnsupportedCharsetException e) {
				charset = Charset.defaultCharset();
			} catch (IllegalArgumentException e) {
				charset = Charset.defaultCharset();
			}
		} else {
			charset = Charset.defaultCharset();
			Log.d(TAG,
					"Content-Type header not available in response. Using platform default encoding: "
							+ charset.name());
		}

		HttpEntity entity = http_res.getEntity();
		String msg;
		// With no entity the body stays unset. A failed decode is only logged, and the method
		// still returns false, so the caller's action code is reported.
		if (entity != null) {
			InputStream is = entity.getContent();
			String responseBody;
			try {
				responseBody = HzRestUtil.inputStream2String(is, charset);
				Log.d(TAG, "responseBody: " + responseBody);
				if (responseBody != null) {
					response_.setBody(responseBody);
				}
			} catch (IOException ioe) {
				msg = "Response body conversion to string using "
						+ charset.displayName() + " encoding failed. Response body not set!";
				Log.d(TAG, msg);
			}
		}
		// The connection manager is shut down only on this normal path, after the body has been
		// read.
		httpclient.getConnectionManager().shutdown();
		return false;

	}

}
