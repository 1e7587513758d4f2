package com.zl.bulogame.util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A JSON response handler that parses the answer where its callbacks run. async-http 1.4.4 parses a JSON answer on a
 * thread of its own and posts the result back, so onFinish runs before onSuccess, and a handler made on a thread with
 * no Looper cannot post at all. This one parses (with parseResponse, which a subclass may extend) and gets its JSON
 * callback on the request's own thread, in order.
 */
public class InlineJsonHandler extends JsonHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] body) {
		JSONObject json;
		try {
			json = (JSONObject) parseResponse(new String(body, "UTF-8"));
		} catch (Exception e) {
			onFailure(e, "");
			return;
		}
		onSuccess(statusCode, headers, json);
	}

	/**
	 * A failure (no answer, or an error status) comes the same way, before onFinish, with the answer's text ("" when
	 * there is none) to onFailure(Throwable, String), the form the handlers write.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
		onFailure(e, body == null ? "" : new String(body, StandardCharsets.UTF_8));
	}
}
