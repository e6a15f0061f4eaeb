/*
 * Small working replacement of Fast Android Networking (not served): a failed request, with
 * "connectionError" as its detail when the server could not be reached.
 */
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
	private final String errorDetail;
	private final Response response;

	public ANError(String errorDetail, Response response, Throwable cause) {
		super(errorDetail, cause);
		this.errorDetail = errorDetail;
		this.response = response;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	/**
	 * The HTTP status of the answer, 0 when there was none.
	 */
	public int getErrorCode() {
		return response != null ? response.code() : 0;
	}

	public Response getResponse() {
		return response;
	}
}
