/*
 * Volley builds the url-encoded body from getParams. getHeaders supplies the headers given to the
 * constructor. When a failure carries a reply body, ResponseError.of wraps it so getMessage
 * returns the server's text or its redirect Location.
 */
package uk.co.evbenia.hybrid.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A form (x-www-form-urlencoded) request with its own headers, answered as text.
 */
public class FormPostRequest extends StringRequest {
	private final Map<String, String> bodyParams;
	private final Map<String, String> headers;

	public FormPostRequest(int method, String url, Map<String, String> bodyParams, Map<String, String> headers,
						   Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.bodyParams = bodyParams;
		this.headers = headers;
	}

	@Override
	protected Map<String, String> getParams() {
		// Volley encodes these pairs into the body. The map is used as passed, with no copy made
		// here.
		return bodyParams;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError error) {
		return ResponseError.of(error);
	}
}
