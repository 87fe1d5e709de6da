package uk.co.evbenia.hybrid.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a JSON body with its own headers and priority; the reply is parsed as a JSON object. The
 * body is the JSON given; postParams are not sent.
 */
public class JsonPostRequest extends JsonObjectRequest {
	private final Map<String, String> headers;
	private Priority priority = Priority.NORMAL;

	public JsonPostRequest(int method, String url, JSONObject body, Map<String, String> postParams,
						   Map<String, String> headers, Response.Listener<JSONObject> listener,
						   Response.ErrorListener errorListener) {
		super(method, url, body, listener, errorListener);
		this.headers = headers;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	@Override
	public Priority getPriority() {
		return priority;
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
