/*
 * Writes a multipart body by hand. getBody writes one part per plain value, then per value of each
 * multi-valued name, then per file, each framed by the boundary that getBodyContentType announces.
 * A closing boundary ends the body. The reply reaches the listener whole, with cache headers
 * parsed. Errors with a body become ResponseError.
 */
package uk.co.evbenia.hybrid.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * A request of any method whose raw reply goes to the listener. Form values, multi-valued form
 * values and files are sent as multipart/form-data when there are any.
 */
public class MultipartRequest extends Request<NetworkResponse> {
	private static final String BOUNDARY = "----MultipartRequestBoundary";

	private final Map<String, String> params;
	private final Map<String, String> headers;
	private final MultiValueParams multi;
	private final Map<String, File> files;
	private final Response.Listener<NetworkResponse> listener;
	private Priority priority = Priority.NORMAL;

	public MultipartRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
							MultiValueParams multi, Map<String, File> files,
							Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.params = params;
		this.headers = headers;
		this.multi = multi;
		this.files = files;
		this.listener = listener;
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
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		// With nothing to send, no body is written. All three maps must be non-null, since each is
		// read here.
		if (params.isEmpty() && multi.isEmpty() && files.isEmpty()) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) writePart(out, e.getKey(), null, e.getValue().getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, List<String>> e : multi.entrySet())
				for (String value : e.getValue()) writePart(out, e.getKey(), null, value.getBytes(StandardCharsets.UTF_8));
			// Each file is read fully into memory. Its part carries the file's own name and a
			// generic binary type.
			for (Map.Entry<String, File> e : files.entrySet()) writePart(out, e.getKey(), e.getValue().getName(), Files.readAllBytes(e.getValue().toPath()));
			// The closing delimiter is the boundary followed by two dashes.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// getBody cannot throw checked exceptions, so a failed file read is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void writePart(ByteArrayOutputStream out, String name, String fileName, byte[] data) throws IOException {
		// For name a and value x the part is: --boundary, CRLF, Content-Disposition: form-data;
		// name="a", a blank line, x, CRLF. A file part adds filename and a Content-Type line.
		String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError error) {
		return ResponseError.of(error);
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		listener.onResponse(response);
	}
}
