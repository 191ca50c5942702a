package com.hi.huluwa.asyncHttp;

import java.io.File;

/**
 * Callbacks of AsyncHttpHelper, delivered on the thread that sent the request (the main thread).
 * On failure, reason carries the response body when the server sent one.
 */
public interface AsyncHttpHelperInterface {
	public void onHttpStart();

	public void onHttpFinish();

	public void onHttpFailure(String reason, String errorInfo);

	public void onHttpSuccess(int statusCode, String body);

	public void onHttpSuccess(int statusCode, File file);
}
