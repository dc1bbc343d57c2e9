/*
 * Unchecked exception for failed monitoring queries that carries a numeric error code next to the
 * message. Callers read it through getErrorCode to tell connection failures, data fetch failures
 * and overlong fetches apart.
 */
package com.huawei.bigdata.om.controller.api.common.monitor.exception;

public class MonitorQueryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final int ERROR_PMS_CONNECT_FAILED = 1001;
	public static final int ERROR_PMS_GETDATA_FAILED = 1002;
	public static final int ERROR_PMS_GETDATA_TOO_LONG = 1003;

	/**
	 * Stays -1 when the no-argument constructor is used, so -1 means no code was given.
	 */
	private int errorCode = -1;

	public MonitorQueryException() {
	}

	public MonitorQueryException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public MonitorQueryException(int errorCode, String message, Exception e) {
		super(message, e);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
