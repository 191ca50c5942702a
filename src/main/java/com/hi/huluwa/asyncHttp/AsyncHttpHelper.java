/*
 * Wraps one shared AsyncHttpClient for a JSON post, a multipart post and a file download, and
 * turns the library's callbacks into AsyncHttpHelperInterface calls. Both posts go through
 * TextHandler, which forwards start, finish and the body decoded as UTF-8 text; the download uses
 * its own handler, which reports the saved File.
 */
package com.hi.huluwa.asyncHttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Sends the JSON commands, the voice upload and the voice download, and reports through
 * AsyncHttpHelperInterface.
 */
public class AsyncHttpHelper {
	/**
	 * Static, so every helper instance sends through the same client.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public void postJson(Context context, String url, String json, AsyncHttpHelperInterface callback) {
		client.post(context, url, new StringEntity(json, StandardCharsets.UTF_8), "application/json",
				new TextHandler(callback));
	}

	/**
	 * Returns true once the request is under way; the result then arrives through the callback.
	 */
	public boolean postFile(Context context, String url, RequestParams params, AsyncHttpHelperInterface callback) {
		// A non-null RequestHandle is taken to mean the request has started.
		return client.post(context, url, params, new TextHandler(callback)) != null;
	}

	/**
	 * Downloads url into saveFullPath and reports the file through onHttpSuccess(int, File).
	 */
	public void AsyncHttpGetFileJson(Context context, String url, String saveFullPath,
			final AsyncHttpHelperInterface callback) {
		File file = new File(saveFullPath);
		// Creates the target folder first, so the handler can write the file.
		file.getParentFile().mkdirs();
		client.get(context, url, new FileAsyncHttpResponseHandler(file) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File response) {
				callback.onHttpSuccess(statusCode, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
				// Deletes the partly written file, so a failed download leaves nothing behind.
				response.delete();
				callback.onHttpFailure("", String.valueOf(throwable));
			}
		});
	}

	private static class TextHandler extends AsyncHttpResponseHandler {
		private final AsyncHttpHelperInterface callback;

		TextHandler(AsyncHttpHelperInterface callback) {
			this.callback = callback;
		}

		@Override
		public void onStart() {
			callback.onHttpStart();
		}

		@Override
		public void onFinish() {
			callback.onHttpFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] body) {
			// A null body becomes an empty string, so callers never receive null text.
			callback.onHttpSuccess(statusCode, body == null ? "" : new String(body, StandardCharsets.UTF_8));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
			// The failure passes the server's body, if there is one, and the error's text.
			callback.onHttpFailure(body == null ? "" : new String(body, StandardCharsets.UTF_8), String.valueOf(error));
		}
	}
}
