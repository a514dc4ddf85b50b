package com.weldebex.android.hzconvergence.http;

/**
 * 여러번 요청을 실행했을때 예외처리를 체크하는 클래스
 */
public class HzMultipleRequestExecutorException extends RuntimeException {
	/**
	 * Thrown when one executor instance is asked to run a second request.
	 */
	public HzMultipleRequestExecutorException(String detailMessage) {
		super(detailMessage);
	}
}
