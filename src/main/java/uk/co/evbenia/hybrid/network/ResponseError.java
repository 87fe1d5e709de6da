package uk.co.evbenia.hybrid.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A failed reply whose message is what the server sent: the Location of a redirect, else the body.
 * RequestHandler.handleError reads the message as JSON and the status code from networkResponse.
 */
class ResponseError extends VolleyError {
	private final String message;

	private ResponseError(NetworkResponse response) {
		super(response);
		String location = response.headers == null ? null : response.headers.get("Location");
		String body;
		try {
			body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			body = new String(response.data);
		}
		message = location != null ? location : body;
	}

	static VolleyError of(VolleyError error) {
		return error.networkResponse == null || error.networkResponse.data == null ? error : new ResponseError(error.networkResponse);
	}

	@Override
	public String getMessage() {
		return message;
	}
}
