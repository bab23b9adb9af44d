/*
 * Names the two HTTP methods a request may use, each holding the exact string handed to the
 * connection.
 */
package com.renralia.joshige.mirror.task;

/**
 * BaseHttpRequestで使うHTTPメソッド
 *
 */
public enum RequestMethod {
	GET("GET"),
	POST("POST");

	/** HttpURLConnection.setRequestMethodに渡す名前 */
	private final String methodName;

	RequestMethod(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * メソッド名を返す
	 *
	 * @return "GET" または "POST"
	 */
	public String getMethodName() {
		return methodName;
	}
}
