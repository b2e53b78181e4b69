package com.amap.api.location;

/**
 * Stand-in for the map service's error: code 0 means the fix is good.
 */
public class AMapException {
	public static final int NO_ERROR = 0;
	public static final int ERROR_NO_FIX = 1;

	private final int errorCode;

	public AMapException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
