/*
 * Sends the app's HTTP requests through one Volley queue and routes each response, error or cached
 * copy to a parser or to the screen that asked for it. sendRequest either serves a cacheable
 * endpoint from local storage when offline or sends a HEAD request, whose Etag and Last-Modified
 * headers let checkCacheValidity choose between the cache and request.enqueue(). dispatchRequest
 * sends a full request directly, choosing a string GET, form POST, JSON POST or multipart request
 * by endpoint and method. JSON bodies are gunzipped when needed, decoded and parsed on a fresh
 * background thread, while failures pass through handleError to activity callbacks run on the UI
 * thread. Static state shared by all calls holds the token from the last login and the feedback
 * endpoint, which is set only once getInstance has run.
 */
package uk.co.evbenia.hybrid.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.EncodedSettings;
import uk.co.evbenia.hybrid.application.datamodel.content.GenericObject;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.data.parsers.FeedParser;
import uk.co.evbenia.hybrid.data.parsers.JsonObjectParser;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.Alert;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

/**
 * Handles all interaction with the Volley Async networking library
 */

public class RequestHandler {

	private String tag = "AppRequestHandler";

	/**
	 * Token from the most recent successful /session/authenticate response. processJsonResponse
	 * writes it and buildHeaders sends it as X-Auth-Token; being static, it is shared by every
	 * request and thread.
	 */
	private static String authToken = "";
	private static RequestHandler instance;

	// static strings
	public static final String baseUrlProd=ApplicationContextProvider.getAppContext().getString(R.string.str_base_url_prod_server);
	/**
	 * These URLs are read from string resources once, when the class is loaded, so the application
	 * context must already be reachable through ApplicationContextProvider by then.
	 */
	public static final String baseUrlStaging=ApplicationContextProvider.getAppContext().getString(R.string.str_base_url_staging_server);
	public static final String typeaheadUrl=ApplicationContextProvider.getAppContext().getString(R.string.str_url_typeahead);
	// feedback endpoint, decoded from the encoded settings in getInstance()
	public static String feedbackEndpoint = "";

	/**
	 * Decoder for settings values; created in getInstance, which also uses it to fill
	 * feedbackEndpoint.
	 */
	private static EncodedSettings configStore;

	/**
	 * Only endpoints listed here may be served by readFileCache and loadCachedString. The newsfeed
	 * marker is matched here by endpoint, although its stored entry is keyed by the feed URL (see
	 * getCacheKey).
	 */
	private ArrayList<String> cacheableEndpoints = new ArrayList<String>(Arrays.asList(
		   "NEWSFEED_RSS_TYPE_1", NewsfeedActivity.CONFIG_BRANDS_URL,
			NewsfeedActivity.CONFIG_URL,
			getRecentOrdersEndpoint()));
	/**
	 * Both spellings of the entity-tag header are looked up in this order by storeEtag and
	 * checkCacheValidity, and the first one present wins.
	 */
	private ArrayList<String> etagHeaders = new ArrayList<String>(Arrays.asList("Etag","ETag"));

	/**
	 * One queue serves every request. The HurlStack override turns off redirect following on each
	 * connection, so a 3xx reply is handed back to Volley as received rather than followed to its
	 * target.
	 */
	RequestQueue requestQueue=Volley.newRequestQueue(ApplicationContextProvider.getAppContext(),new HurlStack(){
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection c=super.createConnection(url);
            c.setInstanceFollowRedirects(false);
            return c;
        }
    });

	/**
	 * The queue is started here, so requests added by any execute method are processed as soon as
	 * the singleton exists.
	 */
	private RequestHandler() {
		requestQueue.start();
	}

	public static String getAuthToken(){ return authToken; }


	/**
	 * Builds the data payload for API requests that use application/json as Content-Type
	 *
	 * @param request the request object passed in
	 * @param params the HashMap of post parameters
	 * @return the JSON body
	 */
	private JSONObject buildJsonBody(ApiRequest request, ConcurrentHashMap<String, String> params) {
		// the JSON body takes the raw values, so quotes or commas in them cannot change its structure
		JSONObject json = new JSONObject(params);

		// The map is changed after the JSON body is built: each value is rewritten wrapped in
		// double quotes. dispatchRequest passes this same map on as the post parameters, so a
		// value abc reaches executeJsonRequest as "abc".
		for (String key : params.keySet()) {
			String wrappedParam = "\"" + params.get(key) + "\"";
			params.put(key, wrappedParam);
		}

		return json;
	}


	/**
	 * Notify activities of error condition
	 *
	 */
	private void dispatchToActivity(final ApiRequest request, final int errorCode, final JSONObject error)
	{
		// Routing depends first on the endpoint and then on the context. For endpoints other than
		// /session/authenticate and /api/list, only an Alert context is told, through
		// onSubmitError. For those two endpoints, the Startup, Hybrid or TabbedHybrid activity
		// gets its failure callback with code 0 and no error object.
		if (!"/session/authenticate".equals(request.getEndpoint()) && !"/api/list".equals(request.getEndpoint())) {
			// assume it's a mailgun failure as no other requests come from the Alert activity
			if (request.getContext() instanceof Alert && Alert.getInstance()!=null) {
				// The Thread only serves as a Runnable: runOnUiThread calls its run method on the
				// UI thread, so no new thread starts. The instance is checked again inside because
				// the activity can be gone by the time it runs.
				Alert.getInstance().runOnUiThread(new Thread(new Runnable() {
					@Override
					public void run() {
						if (Alert.getInstance() != null) Alert.getInstance().onSubmitError();
					}
				}));
			}
		} else if (request.getContext() instanceof StartupActivity) {
			StartupActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					if (StartupActivity.getInstance()!=null)
						StartupActivity.getInstance().onAuthFailed(request, 0, null);
				}
			}));
		} else if (request.getContext() instanceof HybridActivity) {
			HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					if (HybridActivity.getInstance()!=null)
						HybridActivity.getInstance().onRequestError(request, 0, null);
				}
			}));
		} else if (request.getContext() instanceof TabbedHybridActivity) {
			TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					if (TabbedHybridActivity.getInstance()!=null)
						TabbedHybridActivity.getInstance().onApiError(request, 0, null);
				}
			}));
		}
	}

	/**
	 * Process JSON responses.
	 *
	 * @param networkResponse the response from the request
	 */

	private void handleJsonResponse(ApiRequest request, NetworkResponse networkResponse) {

		// Runs on the background thread started by createResponseListener. If gzip decoding fails,
		// the response is dropped after logging and no activity is told.
		byte[] data;
		if (hasGzipEncoding(networkResponse)) {
			try {
				data = gunzip(networkResponse.data);
			} catch (IOException e) {
				Logger.log(tag, "gzip decode error:" + e, 21);
				return;
			}
		} else {
			data = networkResponse.data;
		}

		try {
			// The charset comes from the Content-Type header through
			// HttpHeaderParser.parseCharset, which falls back to ISO-8859-1 when the header names
			// none.
			String dataString = new String(data, HttpHeaderParser.parseCharset(networkResponse.headers));

			// An empty body is skipped silently. A body that is not a JSON object raises
			// JSONException, which is logged and shown as a message.
			if (!"".equals(dataString))
				processJsonResponse(request, new JSONObject(dataString), false);

		} catch (UnsupportedEncodingException e) {
			Logger.log(tag, request.getEndpoint() + ": " + e.toString(), 21);
		} catch (JSONException je) {
			Logger.log(tag, request.getEndpoint() + ": " + je.toString(), 21);
			AppUtils.showMessage(request.getEndpoint() + ": " + je.toString(), true);
		}
	}

    /**
     * Process Volley errors. Extracts error codes from JSON responses if possible
     *
     * @param error (Volley error message)
     */
    private void handleError(final ApiRequest request, VolleyError error) {

        // The checks run in a fixed order and most return early: newsfeed endpoints, then the
        // feedback endpoint, then network and timeout errors, then any remaining error for
        // /api/list. Only what is left is parsed for an error code, so reordering them changes
        // which screen hears about the failure.
        Logger.log(tag, "Volley error: " + error.getMessage(), 21);

		// send to the newsfeed activity
		if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint()) || NewsfeedActivity.CONFIG_BRANDS_URL.equals(request.getEndpoint())) {
			notifyNewsfeedActivity(request,false);
			return;
		}
		if (feedbackEndpoint.equals(request.getEndpoint())) {
			dispatchToActivity(request, 0, null);
			return;
		}
		if (error instanceof NetworkError || error instanceof NoConnectionError) {
			// NoConnectionError is a subclass of NetworkError; both end here and the requesting
			// screen is told with code 0.
			if (error instanceof NoConnectionError) { // assume no connection from wifi/3g
				isNetworkAvailable();
			}
			dispatchToActivity(request, 0, null);
			return;
		}
		if (error instanceof TimeoutError) {
			if ("/session/authenticate".equals(request.getEndpoint()) ||
					"/api/list".equals(request.getEndpoint())) {
				loadFromCache(request); // if this is a top-level request, load whatever file may be stored
			}
			dispatchToActivity(request, 0, null);
			return;
		}
		// Every error for /api/list that is not a network or timeout error ends here, so server
		// errors on navigation show only this language message.
		if (error instanceof VolleyError && "/api/list".equals(request.getEndpoint())) {
			AppUtils.showMessage("The Spokeshop store in "+AppUtils.getCountryName() +" can only be navigated if your " +
					"device language is set to English.", true);
			return;
		}
		// The "" + prefix turns a null message into the text null, so no exception is thrown. A
		// match starts a new login carrying RETRIEVE_ORDERS_AFTER_AUTHENTICATION, and the error
		// then still runs through the generic parsing below.
		if ("/orders/recent".equals(request.getEndpoint()) &&
				("" + error.getMessage()).toLowerCase().contains("myaccount/logon")) {
			AppUtils.showMessage("Submitting login..", true);
			new ApiRequest(request.getContext(), null, "/session/authenticate", Request.Method.POST,
					AppUser.getInstance(), null, RequestAction.RETRIEVE_ORDERS_AFTER_AUTHENTICATION).enqueue();
		}

		// The message is treated as a JSON error document whose code comes from
		// JsonObjectParser.getErrorCode. A message that is not JSON is shown to the user as it
		// stands.
		if (error != null && error.getMessage() != null) {
			String message = error.getMessage().toString();
			try {
				JSONObject errorObject = new JSONObject(message);
				JsonObjectParser.getInstance().setApiResponseFields(request, errorObject);
				int errorCode = JsonObjectParser.getErrorCode(request, errorObject, error);
				// 412 logs out and re-authenticates, and 404 and 501 are ignored. 401 is surfaced
				// only for requests tagged PasswordIncorrect. 400 on login shows the invalid-login
				// text, and every other code shows the generic server-error text.
				if (errorCode == 412) {
					// the session is invalid - reset login and authenticate again
					AppSession.getInstance().logout();
					// Sent with NO_ACTION, so nothing waits on this login.
					new ApiRequest(request.getContext(), null, "/session/authenticate", Request.Method.POST,
							AppUser.getInstance(), null, RequestAction.NO_ACTION).enqueue();
				} else if (errorCode == 404 || errorCode == 501) {
				} else if (errorCode == 401) {
					// we can use the APIResponse field to assess errors - such as message and type
					if ("PasswordIncorrect".equals(request.getTag())) {
						AppUtils.showMessage(ApplicationContextProvider.getAppContext().getString(R.string.str_api_error_message_unauthorized_user_feedback), false);
						dispatchToActivity(request, errorCode,null);
					}
				} else if (errorCode == 400) {
					if ("/session/authenticate".equals(request.getEndpoint())) {
						AppUtils.showMessage("Invalid login - this message needs to be changed.", false);
					}
					else
						AppUtils.showMessage("Server error "+errorCode, true);
				} else if (errorCode == 500 || errorCode == 503) {
					AppUtils.showMessage("Server error " + errorCode, true);
				} else {
					AppUtils.showMessage("Server error " + errorCode, true);
				}
			} catch(JSONException e) {
				AppUtils.showMessage("Server message: "+message, true);
				e.printStackTrace();
			}
		} else {
			AppUtils.showMessage("Unknown error - please contact support", true);
			Logger.log(tag, request.getEndpoint() + ": Unknown error", 6);
		}
    }

	/**
	 * Execute GET request for string-based newsfeed RSS/Atom feeds.
	 *
	 * @param request the ApiRequest object representing the request
	 * @param postUrl the url to send the GET request to
	 */
	private void executeStringRequest(final ApiRequest request, String postUrl) {

		// Feeds are fetched as plain GET strings with no custom headers. Success goes to
		// handleStringResponse on Volley's delivery thread, which is the main thread for a queue
		// made by Volley.newRequestQueue.
		int sequence = request.getSequence();

		StringRequest stringRequest = new StringRequest(Request.Method.GET, postUrl,
															new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleStringResponse(request, response, false);
				}
			},
			// newsfeed errors go straight to the newsfeed activity
			new  Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					notifyNewsfeedActivity(request,false);
				}
			});

		// The timeout starts at 10 000 ms with one retry and backoff multiplier 1.0. On a retry
		// Volley adds the timeout times the multiplier, so the second attempt waits up to 20 000
		// ms, about 30 s in all before the error listener runs. The other execute methods use the
		// same policy.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				(int) TimeUnit.SECONDS.toMillis(10L),
				1,
				1.0F
		));

		requestQueue.add(stringRequest);

	}


	/**
	 * Execute a form POST request asynchronously.
	 *
	 * @param request the ApiRequest object representing the request
	 * @param postUrl the url to send the POST request to
	 * @param headerParams the HashMap of header parameters
	 * @param bodyParams the HashMap of form body parameters
	 */
	private void executeFormRequest(final ApiRequest request, String postUrl, Map<String, String> headerParams,
									Map<String, String> bodyParams) {

		// Used only for the feedback endpoint; its headers from buildHeaders include the form
		// Content-Type. The sequence value is passed as the HTTP method. Success reaches Alert
		// through handleStringResponse, and failure goes to handleError.
		int sequence = request.getSequence();

		FormPostRequest formPostRequest = new FormPostRequest(
				sequence, postUrl, bodyParams, headerParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleStringResponse(request, response, false);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handleError(request, error);
					}
				});

		formPostRequest.setRetryPolicy(new DefaultRetryPolicy(
				(int) TimeUnit.SECONDS.toMillis(10L),
				1,
				1.0F
		));
		requestQueue.add(formPostRequest);

	}


	/**
	 * Execute a MultipartRequest asynchronously.
	 *
	 * @param request the ApiRequest object representing the request
	 * @param postUrl the url to send the request to
	 * @param postParams the HashMap of body parameters
	 * @param headerParams the HashMap of header parameters
	 * @param multi the MultiValueParams object containing parameters that will be sent as
	 *                multipart form data
	 * @param checkCache true to send a HEAD request that only checks the cache headers
	 */
	private void executeMultipartRequest(final ApiRequest request, String postUrl,
                                         Map<String, String> postParams, Map<String, String> headerParams,
                                         MultiValueParams multi, Map<String, File> files, boolean checkCache) {
		// The request's sequence holds its Volley HTTP method code. For a cache check it is
		// replaced by HEAD so that only headers come back, and createResponseListener then routes
		// the reply to checkCacheValidity instead of the parsers.
		int sequence = request.getSequence ();

		if (checkCache)	{
			Logger.log(tag, request.getEndpoint() + " - add HEAD request to Volley queue", 6);
			sequence = Request.Method.HEAD;
		} else {
			Logger.log(tag, request.getEndpoint() + " - add full request to Volley queue", 6);
		}

		MultipartRequest multipartRequest = new MultipartRequest(sequence, postUrl, postParams, headerParams, multi,
				files, createResponseListener(request, checkCache), createErrorListener(request));
		// A null priority leaves Volley's default for the request type.
		Request.Priority priority = request.getPriority();
		if (priority != null) {
			multipartRequest.setPriority(priority);
		}

		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
				(int) TimeUnit.SECONDS.toMillis(10L),
				1,
				1.0F
		));
        // Volley's own response cache is turned off; stored copies are managed through DataStore
        // and the saved Etag instead.
        multipartRequest.setShouldCache(false);

		requestQueue.add(multipartRequest);
	}

	private Response.ErrorListener createErrorListener(final ApiRequest request) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(request, error);
			}
		};
	}

	private Response.Listener<NetworkResponse> createResponseListener(final ApiRequest request, final boolean checkCache) {
		return new Response.Listener<NetworkResponse>() {
			@Override
			public void onResponse(final NetworkResponse response) {
				// A HEAD reply has no body to parse, so only its headers are used.
				if (checkCache) {
					checkCacheValidity(request, response.headers);
				} else {
					// The Etag is saved before parsing starts, so a later HEAD check compares
					// against this response even if parsing fails.
					storeEtag(request, response.headers);

					// handleJsonResponse for JSON responses returned as
					// bytestreams by Volley
					new Thread(new Runnable() {
						@Override
						public void run() {

							// Raw newsfeed bytes go to handleRawResponse, and every other endpoint
							// is decoded as JSON. Parsing runs on a new thread so that the
							// delivery thread is not held.
							if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
								handleRawResponse(request, response);
							} else {
								handleJsonResponse(request, response);
							}
						}
					}).start();
				}
			}
		};
	}

	/**
	 * Parse string (RSS/Atom XML) responses for the newsfeed, or confirm a feedback submission.
	 *
	 * @param fromCache true if the response was read from the cache
	 */
	private void handleStringResponse(ApiRequest request, String response, boolean fromCache) {
		// Called for network responses and, with fromCache true, from loadCachedString. A feed
		// counts as successful only when parseRss returns without an XML or I/O exception; either
		// exception falls through to the failure notice.
		if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
			try {
				// The string is turned back into bytes in the platform default charset and decoded
				// again with the charset getEncodingForUrl picks for the endpoint. If that charset
				// is unsupported, the original string is kept.
				response = new String(response.getBytes(), getEncodingForUrl(request.getEndpoint()));
			} catch (UnsupportedEncodingException e) {
				Logger.log(tag, "handleStringResponse: Volley response decoding failed" + request.getName(), 16);
			}
			try {
				Logger.log(tag, "Received String (XML) response for: " + request.getName(), 6);
				FeedParser.getInstance().parseRss(request, response, fromCache, false);
				notifyNewsfeedActivity(request, true);
				return;
			} catch (XmlPullParserException e) {
				Logger.log(tag, "handleStringResponse: XmlPullParserException for endpoint\n" + request.getName()
						+ "\n" + e.getMessage(), 21);
			} catch (IOException e) {
				Logger.log(tag, "handleStringResponse: IOException" + e.getMessage(), 21);
			}
			notifyNewsfeedActivity(request, false);
		} else if (feedbackEndpoint.equals(request.getEndpoint()) && request.getContext() instanceof Alert
				&& Alert.getInstance() != null) {
			Alert.getInstance().onSubmitSuccess();
		}
	}

	/**
     * Dispatch a parsed JSON response to the parser for its endpoint
	 *
	 * @param fromCache true if the data was read from the cache or a raw resource
     * @throws JSONException
     */
    private void processJsonResponse(final ApiRequest request, JSONObject jsonObject, boolean fromCache) throws JSONException {

	    // setApiResponseFields must run first. It fills the request's response fields, and
	    // isEnabled is read right after to choose between the password-incorrect path and the
	    // per-endpoint parsers. Endpoints not matched below are accepted without any parsing.
	    JsonObjectParser.getInstance().setApiResponseFields(request, jsonObject);

		if (request.isEnabled()) // if authentication error as indicated by setApiResponseFields
		{
			// For a TabbedHybridActivity, the message and callback run on its UI thread; other
			// contexts run them on the calling thread.
			if (request.getContext() instanceof TabbedHybridActivity) {
				TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
					@Override
					public void run() {
						handlePasswordIncorrect(request);
					}
				}));
			} else {
				handlePasswordIncorrect(request);
			}
		}
		else
        {
			if ("/session/authenticate".equals(request.getEndpoint())) {

					// The token is stored before the waiting parent request is re-sent, so headers
					// built for that parent afterwards carry the new token. When a parent exists,
					// the refresh time is not recorded.
					authToken = JsonObjectParser.getInstance().parseLogin(request, jsonObject);
					onLog(authToken);
					if (request.getParent()!=null) {
						request.getParent().enqueue(); // send the request that was waiting for authentication
						return;
					}
				    AppUtils.recordRefreshTime();

				} else if ("/api/list".equals(request.getEndpoint())) {

					JsonObjectParser.getInstance().parseNavigation(request, jsonObject, fromCache);
				} else if ("local_data".equals(request.getEndpoint())) {
					JsonObjectParser.getInstance().parseLocalMenu(request, jsonObject);
				} else if (typeaheadUrl.equals(request.getEndpoint())) {
					JsonObjectParser.getInstance().parseSearchResults(request, jsonObject);
				} else if (NewsfeedActivity.CONFIG_BRANDS_URL.equals(request.getEndpoint())) {
					JsonObjectParser.getInstance().parseNewsfeed(request, jsonObject);
				} else if (NewsfeedActivity.CONFIG_URL.equals(request.getEndpoint())) {
					// fetch data for newsfeed, i.e. category selection, via config.json
					JsonObjectParser.getInstance().parseFeedCategories(request, jsonObject);
				} else if (getRecentOrdersEndpoint().equals(request.getEndpoint())) {
					JsonObjectParser.getInstance().parseOrders(request, jsonObject, fromCache);
				}
		}
    }

	/**
	 * No byte stream responses are handled yet.
	 * Called from handleRawResponse
	 * @param fromCache
	 */
	private void handleBytes(ApiRequest request, byte[] bytes, boolean fromCache) {
		"any bytestream endpoint".equals(request.getEndpoint());
	}

	/**
	 * The header name must match exactly, but the value is matched by substring, so a value such
	 * as x-gzip also counts. A null or empty header map means no gzip.
	 */
	private boolean hasGzipEncoding(NetworkResponse networkResponse) {
		Map<String, String> responseHeaders = networkResponse.headers;

		return responseHeaders != null && !responseHeaders.isEmpty() && responseHeaders.containsKey("Content-Encoding") &&
				responseHeaders.get("Content-Encoding").contains("gzip");
	}

	//Returns the content of the decompressed byte array
	private byte[] gunzip(byte[] compressed) throws IOException {

		// Inflates the whole body into memory in 8 KiB reads until read returns -1. Both streams
		// are closed in finally even when decompression throws, and the IOException reaches the
		// caller, which logs it and drops the response.
		ByteArrayOutputStream bos = null;
		GZIPInputStream gis = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
			gis = new GZIPInputStream(bis);
			byte[] buf = new byte[8 * 1024];

			bos = new ByteArrayOutputStream();

			int count;
			while ((count = gis.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, count);
			}

			return bos.toByteArray();

		} finally {
			if (bos != null) bos.close();
			if (gis != null) gis.close();
		}

	}

	/**
	 * Some feeds and the navigation list are decoded as ISO-8859-1, everything else as UTF-8
	 * @param requestUrl
	 * @return the charset name
	 */
	public String getEncodingForUrl(String requestUrl) {

		// The whole string is compared exactly against four feed URLs and the /api/list endpoint;
		// any other value, including null, gets UTF-8. It is used both for decoding responses and
		// for reading stored text, so the two stay consistent.
		if ("http://inspiration.goreapparel.com/feed/atom/".equals(requestUrl) ||
								"http://blog.example/feed/".equals(requestUrl) ||
		        "http://www.garmin.blogs.com/ukpr/fitness.xml".equals(requestUrl) ||
		        "http://www.garmin.blogs.com/ukpr/outdoor.xml".equals(requestUrl) ||
				"/api/list".equals(requestUrl) ) {
			return "ISO-8859-1";
		} else {
			return "UTF-8";
		}
	}

	/**
	 * Process byte response (for RSS/XML feeds)
	 *
	 * @param networkData
	 */
	private void handleRawResponse(ApiRequest request, NetworkResponse networkData) {

		// Runs on the background thread from createResponseListener. A gzip decode failure returns
		// without telling the newsfeed, while an exception from handleBytes is reported to it as a
		// failure.
		byte[] data;
		if (hasGzipEncoding(networkData)) {
			try {
				data = gunzip(networkData.data);
			} catch (IOException e) {
				Logger.log("gzip decode error", e.toString(), 21);
				return;
			}
		} else {
			data = networkData.data;
		}

		try {
			handleBytes(request, data, false);

			Logger.log(tag, request.getEndpoint() + " - response processed", 6);
		} catch (Exception e) {

			Logger.log(tag, request.getEndpoint() + "\n" + request.getName() +
					"\nParse error: " + e.getMessage(), 21);
			notifyNewsfeedActivity(request, false);
		}

	}

	/**
	 * A missing or empty Etag leaves any earlier stored value in place. The value is kept under
	 * the request's cache key, so each feed URL has its own entry.
	 */
	private void storeEtag(ApiRequest request, Map<String, String> headers) {
		String etag = null;
		for (int e=0; e<etagHeaders.size(); e++) {
			etag = headers.get(etagHeaders.get(e));
			if (etag != null) break;
		}

		if (etag!=null && !"".equals(etag))
			DataStore.setPreference("SHARED_PREF_ETAG_STORE", getCacheKey(request), etag);
	}

	private void notifyNewsfeedActivity(final ApiRequest request, final boolean success)
	{
		// Because && binds tighter than ||, newsfeed requests are posted on both success and
		// failure, while a CONFIG_BRANDS_URL request is posted only when it failed.
		if (("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint()) || !success && NewsfeedActivity.CONFIG_BRANDS_URL.equals(request.getEndpoint()))
				&& NewsfeedActivity.getInstance() != null) {
			// Only newsfeed requests and failed feed configs are notified; failure is reported with code -1.
			NewsfeedActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread because the activity can be destroyed between
					// posting and running.
					if (NewsfeedActivity.getInstance() != null)
					{
						if (success) {
							NewsfeedActivity.getInstance().onRequestSuccess(request, null);
						}
						else {
							NewsfeedActivity.getInstance().onRequestError(request, -1, null);
						}
					}
				}
			}));
		}
	}

	/**
	 * Creates the singleton on first use and only then decodes feedbackEndpoint. Every comparison
	 * with feedbackEndpoint in this class relies on this call having happened first.
	 */
	public static RequestHandler getInstance() {
		if (instance == null) {
			instance = new RequestHandler();
			configStore = new EncodedSettings();
			feedbackEndpoint = configStore.decodeValue("Color8");
		}
		return instance;
	}

    /**
     * Endpoints are appended to the result, so the feedback endpoint, already a full URL, is
     * returned as it stands; all others get getBaseUrl plus /api.
     */
    private String resolveBaseUrl(ApiRequest request) {
		// the feedback endpoint is already a full URL
		if (feedbackEndpoint.equals(request.getEndpoint())) {
			return feedbackEndpoint; }
		else {
			return buildApiBaseUrl(request);
		}
	}

	private String buildApiBaseUrl(ApiRequest request) {
		return getBaseUrl()+"/api";
	}

	/**
	 * Also used to seed cacheableEndpoints and to match the orders parser, the offline cache path
	 * and startRequest.
	 */
	public static String getRecentOrdersEndpoint() {
		return "/orders/recent";
	}

	/**
	 * Execute a JsonRequest asynchronously for JSON-parseable responses
	 *
	 * @param request the ApiRequest object representing the request
	 * @param postBody the JSON body sent in the POST
	 * @param postUrl the url to send the POST request to
	 * @param postParams the Map of body parameters
	 * @param headerParams the Map of header parameters
	 */
	private void executeJsonRequest(final ApiRequest request, JSONObject postBody, String postUrl, Map<String, String> postParams, Map<String, String> headerParams) {

		// Used by dispatchRequest for POST requests outside the newsfeed and feedback endpoints.
		// postBody carries the JSON and postParams the quoted values left by buildJsonBody. A
		// JSONException during parsing is logged and shown, and the activity gets no callback.
		int sequence = request.getSequence();

		JsonPostRequest jsonPostRequest = new JsonPostRequest(sequence, postUrl, postBody, postParams, headerParams,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {

						// parse off the UI thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									processJsonResponse(request, response, false);
									Logger.log(tag, request.getEndpoint() + " - response processed", 6);
								} catch (JSONException je) {
									Logger.log(tag, request.getEndpoint() + ": " + je.toString(), 21);
									Logger.log("error", je.getMessage());
									AppUtils.showMessage(request.getEndpoint() + ": " + je.toString(), true);
								}
							}
						}).start();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handleError(request, error);
					}
				});

		Request.Priority priority = request.getPriority();
		if (priority != null) {
			jsonPostRequest.setPriority(priority);
		}

		jsonPostRequest.setRetryPolicy(new DefaultRetryPolicy(
				(int) TimeUnit.SECONDS.toMillis(10L),
				1,
				1.0F
		));

		Logger.log(tag, request.getEndpoint() + " - add request to Volley queue", 6);
		requestQueue.add(jsonPostRequest);
	}


	/* using Etag & last-modified headers */
	private void checkCacheValidity(ApiRequest request, Map<String, String> headers) {

		// Receives the headers of the HEAD request. The etag is looked up as in storeEtag, and
		// Last-Modified becomes epoch milliseconds, or 0 when the header is absent.
		// DataStore.needsRefresh compares both with what is stored for the user's country and
		// cache key.
		String etag = null;
		for (int e=0; e<etagHeaders.size(); e++) {
			etag = headers.get(etagHeaders.get(e));
			if (etag != null) break;
		}
		String lastModifiedHeader = headers.get("Last-Modified");
		long received = 0;
		if (lastModifiedHeader!=null) {
			received = HttpHeaderParser.parseDateAsEpoch(lastModifiedHeader);
		}

		String key = getCacheKey(request);  // the key for identifying cached data
		if (DataStore.needsRefresh(AppUser.getInstance().getString("country"), key, received, etag)) {
			Logger.log(tag, request.getEndpoint() + " - no cache or out of date. Submit Server request", 6);
			request.enqueue();
		} else {
			Logger.log(tag, request.getEndpoint() + " - cache usable - get Data from Cache", 6);
			// A cache judged usable can still be empty, or the endpoint may not be cacheable; then
			// loadFromCache returns false and the request is sent to the server anyway.
			if (!loadFromCache(request)) request.enqueue();
		}
	}



	/**
	 * Returns false when nothing can be served, so callers know to go to the server. The newsfeed
	 * is stored as feed text and parsed as a string; every other endpoint is stored as JSON text.
	 */
	private boolean loadFromCache(ApiRequest request) {
		"any_endpoint_for_immediate_reading".equals(request.getEndpoint());
		if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
			return loadCachedString(request);
		} else
		{
			return readFileCache(request);
		}
	}


/**
 * Endpoints that are full URLs pass through unchanged, and the newsfeed uses the feed URL held in
 * its name. Everything else becomes the base URL plus /api plus the name, or plus the endpoint
 * when the name is null or empty. For example, /orders/recent with no name, sent as POST, becomes
 * getBaseUrl() + /api/orders/recent/.
 */
private String buildUrl(ApiRequest request)
{
	String postUrl = null;

	// First deal with endpoints that take in exact url, no qualifications
	if (NewsfeedActivity.CONFIG_BRANDS_URL.equals(request.getEndpoint()) ||
					NewsfeedActivity.CONFIG_URL.equals(request.getEndpoint()) ||
			"https://downloads.example/download/app/order_tracking_test_response.json".equals(request.getEndpoint()) ||
			feedbackEndpoint.equals(request.getEndpoint())) {

		postUrl = request.getEndpoint();
	} else if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
		postUrl = request.getName();  // only for full URL
	} else {

		// expand relative URL to fully qualified url
		postUrl = resolveBaseUrl(request) + request.getEndpoint();
		if (request.getName() != null && !request.getName().equals("")) {
			postUrl = resolveBaseUrl(request) + request.getName();
		}

		if ("/api/list".equals(request.getEndpoint())) {
			// /api/list requests must carry a MenuItem as data, or the cast throws
			// ClassCastException.
			MenuItem item = (MenuItem) request.getData();
			// The menu item's type picks the URL. The categories types put the item's apiurl under
			// the localised production base plus /api/list, wiggle_api uses the item's own ApiUrl,
			// and other types keep the URL built above.
			String itemType = item.getString("type");

			if ("categories".equals(itemType) || "end_category_open_url".equals(itemType)) {
				String prefix = AppUtils.localizeUrl(baseUrlProd) + request.getEndpoint();
				postUrl = prefix + "/" + item.getString("apiurl");
			} else if ("wiggle_api".equals(itemType)) {
				postUrl = item.getString("ApiUrl");
			}

				// Splitting the URL and rebuilding it through the multi-argument URI constructor
				// percent-encodes characters not allowed in each part, and toASCIIString encodes
				// non-ASCII ones, so a path segment a b becomes a%20b. If either step throws, the
				// unencoded URL is kept.
				try {
					URL url = new URL(postUrl);
					URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
					postUrl = new URL(uri.toASCIIString()).toString();
				} catch (MalformedURLException e) {
					Logger.log(tag, "" + e.getMessage(), 21);
				} catch (URISyntaxException e) {
					Logger.log(tag, "" + e.getMessage(), 21);
				}

		}
		else if (typeaheadUrl.equals(request.getEndpoint())) {
			postUrl = AppUtils.localizeUrl(typeaheadUrl);
		}

		// For a GET with a title, the title is taken as a ready query string and appended after a
		// single ?, so base/api/search with title q=1 gives base/api/search?q=1. Any other request
		// gets a trailing slash, added only when missing.
		if (request.getSequence() == 0 && request.getTitle() != null) { // Request.Method of GET signified by 0 code
			String params = request.getTitle();
			if (!postUrl.endsWith("?")) postUrl += "?";
			postUrl += params;
		} else {
			if (!postUrl.endsWith("/")) postUrl += "/";
		}
	}
	return postUrl;
}

	/**
	 * Recent orders get the SecureLogin cookie, and most endpoints get X-Auth-Token from the last
	 * login. Feedback gets a form Content-Type plus a header whose name and prefix are decoded
	 * from EncodedSettings. ConcurrentHashMap rejects null keys and values, so a null token or
	 * decoded value throws NullPointerException here.
	 */
	private ConcurrentHashMap<String, String> buildHeaders(ApiRequest request) {
		ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();

		String param2 = null;    // the header name - either the cookie or the X-Auth-Token
		String param1 = "";

		if ("/orders/recent".equals(request.getEndpoint()))  // requires the "SecureLogin" cookie
		{
			param1 = "SecureLogin=" + AppUser.getInstance().getString("Token");
			param2 = "Cookie";
		} else {
			if (feedbackEndpoint.equals(request.getEndpoint())) {
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				EncodedSettings encStore = new EncodedSettings();
				String user = encStore.decodeValue("Color7");

				try {
					// NO_WRAP keeps the Base64 output on one line with no trailing newline, as a
					// header value needs.
					param1 = Base64.encodeToString(user.getBytes("UTF-8"), Base64.NO_WRAP);
					headers.put(encStore.decodeValue("PixelHeight"), encStore.decodeValue("PixelDensity") +" " +param1);
					return headers;
				} catch (UnsupportedEncodingException uee) {
					Logger.log(tag, "getHeaderParams() for Mailgun failed", 21);
					return headers;
				}
			} else {
				param1 = getAuthToken();
				param2 = "X-Auth-Token";
			}
		}
		headers.put(param2, param1);   // whether it's the SecureLogin Cookie or the auth token
		return headers;
	}

	/**
	 * Only login and feedback get body parameters; every other endpoint gets an empty map. Login
	 * needs an AppUser as request data and feedback a GenericObject, or the cast throws
	 * ClassCastException. A null email, password or decoded address throws NullPointerException,
	 * since ConcurrentHashMap rejects null values.
	 */
	private ConcurrentHashMap<String, String> buildBody(ApiRequest request) {
		ConcurrentHashMap<String, String> bodyParams = new ConcurrentHashMap<String, String>();

		if ("/session/authenticate".equals(request.getEndpoint())) {

			AppUser user = (AppUser) request.getData();
			bodyParams.put("username", user.getString("email"));
			bodyParams.put("password", user.getPassword());
		}
		else if (feedbackEndpoint.equals(request.getEndpoint())) {

			EncodedSettings encStore = new EncodedSettings();
			String from = encStore.decodeValue("Color5");
			String to = encStore.decodeValue("Color6");
			String feedback = ((GenericObject) request.getData()).getString("name"); // message data carried by the ApiRequest

			String version = "App Version: Android " + AppUtils.getAppVersionName();
			String device = "Device: " + AppUtils.getDeviceName();
            String userId = "Customer ID: " + AppUser.getInstance().getString("CustomerId");
            String lang = "Language: " + Locale.getDefault().getLanguage();
			// The user's message is preceded by one line each for app name, version, device,
			// customer ID and language, then a separator.
			String message = "App Name: Spokeshop (Android)\n"+version+"\n"+device+"\n"+userId+"\n"+lang+"\n\nFEEDBACK MESSAGE:\n=================\n" + feedback;

			bodyParams.put("from", from);
			bodyParams.put("to", to);
			bodyParams.put("subject", "Spokeshop App Feedback");
			bodyParams.put("text", message);
			bodyParams.put("attachment", "");
		}

		return bodyParams;
	}

	/**
	 * Returns an empty map for every endpoint except the fixed test endpoint, which puts two
	 * values under one name.
	 */
	private MultiValueParams buildMultipartParams(ApiRequest request)
	{
		MultiValueParams multi = new MultiValueParams();

		if (request.getEndpoint().equals("test-ignore-this")) {
			multi.put("name_1", Arrays.asList("value"));
			multi.put("name_2", Arrays.asList("value1", "value2,"));  // two values for one name
		}

		return multi;
	}

	/**
	 * Always an empty map, so multipart requests carry no file parts.
	 */
	private Map<String, File> buildFileMap(ApiRequest request)
	{
		return new HashMap<String, File>();
	}

	// shows the unauthorized message and notifies the activity when the password was wrong
	private void handlePasswordIncorrect(ApiRequest request)
	{
		// Reached from processJsonResponse when setApiResponseFields has marked the request; the
		// activity then hears of it with code 0 through dispatchToActivity.
		if ("PasswordIncorrect".equals(request.getTag()))
		{
			AppUtils.showMessage(ApplicationContextProvider.getAppContext().getString(R.string.str_api_error_message_unauthorized_user_feedback), false);
			dispatchToActivity(request, 0, null);
		}
	}


	/**
	 * Returns true as soon as parsing is handed to a new thread, before the JSON is checked. If
	 * the text then fails to parse, the stored entry for that country and key is deleted and the
	 * request is sent to the server instead. Null or empty text returns false without starting a
	 * thread.
	 */
	private boolean readFileCache(final ApiRequest request)
	{
		if (!cacheableEndpoints.contains(request.getEndpoint())) return false;

			final String endpoint = request.getEndpoint(); // ident only for messages here
			final String identifier = getCacheKey(request);

			Logger.log("Cache performance", endpoint + " reading file start", 6);
			final String country = AppUser.getInstance().getString("country");
			final String cachedText = DataStore.readText(country, identifier, getEncodingForUrl(request.getEndpoint()));
			Logger.log("Cache performance", endpoint + " reading file end", 6);
			if (cachedText != null && !cachedText.equals("")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Logger.log("Cache performance", endpoint + "Build JSON from String - start", 6);
							JSONObject cachedData = new JSONObject(cachedText);
							Logger.log("Cache performance", endpoint + "Build JSON from String - end", 6);

							Logger.log("Cache performance", endpoint + "Parse JSON - start", 6);
							processJsonResponse(request, cachedData, true);
							AppUtils.showMessage("Read from cache: " +endpoint, true);
							Logger.log("Cache performance", endpoint + "Parse JSON - end", 6);

						} catch (JSONException je) {
							Logger.log("Cache performance", "Error getting Data from cache: " + je.toString(), 21);
							DataStore.remove(country, identifier);
							request.enqueue(); // just enqueue to send to server
						}
					}
				}).start();
				return true;
			} else
			{
				return false;
			}
	}

	/**
	 * Uses the same gate and read as readFileCache, but hands the text to handleStringResponse
	 * with fromCache true. A feed that fails to parse there is reported to the newsfeed as a
	 * failure, and the stored text is kept.
	 */
	private boolean loadCachedString(final ApiRequest request) {

		if (!cacheableEndpoints.contains(request.getEndpoint())) return false;

		final String endpoint = request.getEndpoint();
		final String identifier = getCacheKey(request);

		Logger.log("Cache performance", endpoint + " reading file start", 6);
		final String cachedText = DataStore.readText(AppUser.getInstance().getString("country"), identifier, getEncodingForUrl(request.getEndpoint()));
		Logger.log("Cache performance", endpoint + " reading file end", 6);
		if (cachedText != null && !cachedText.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Logger.log("Cache performance", endpoint + "Parse String - start", 6);
					handleStringResponse(request, cachedText, true);
					Logger.log("Cache performance", endpoint + "Parse String - end", 6);
				}
			}).start();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Each newsfeed request carries its feed URL in its name, so keying by the name gives one
	 * stored entry and one Etag per feed. All other endpoints are keyed by endpoint.
	 */
	private String getCacheKey(ApiRequest request)
	{
		String endpoint = request.getEndpoint();
		if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
			endpoint = request.getName();
		}
		return endpoint;
	}


	/**
	 * When the cache answers, the caller's action stays on the request and travels to the parser.
	 * The action is replaced with RETRIEVE_ORDERS_AFTER_AUTHENTICATION only when the request goes
	 * to the server.
	 */
	public void startRequest(Context context, RequestAction action) {

		ApiRequest request = new ApiRequest(context, null, getRecentOrdersEndpoint(), Request.Method.GET,
					null, null, action);

				// only get orders from server if nothing is cached
				if (!loadFromCache(request)) {
					request.setAction(RequestAction.RETRIEVE_ORDERS_AFTER_AUTHENTICATION);
					request.enqueue();
				}

	}

	/**
	 * Send an asynchronous request using Volley. When offline, cacheable endpoints are served
	 * from the cache; otherwise a HEAD request is sent first to check whether the cache is usable.
	 *
	 * @param request the ApiRequest object to send.
	 */
	public void sendRequest(ApiRequest request) {

		// Offline, the four listed endpoints are served from storage, and a newsfeed with nothing
		// stored is reported as failed so its screen stops waiting. In every other case, including
		// other endpoints while offline, a HEAD request is sent and checkCacheValidity decides
		// what follows.
		if (request == null) {
			Logger.log(tag, "No request details supplied", 21);
			return;

		} else {

			boolean retrieved = false;
			boolean available = isNetworkAvailable();
		if (!available && ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint()) || NewsfeedActivity.CONFIG_BRANDS_URL.equals(request.getEndpoint())
								|| NewsfeedActivity.CONFIG_URL.equals(request.getEndpoint()) || getRecentOrdersEndpoint().equals(request.getEndpoint())))
			{
				retrieved = loadFromCache(request);
				if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint()) && !retrieved) {
					notifyNewsfeedActivity(request,retrieved);
				}
			}
			else
			{
					String postUrl = buildUrl(request);
					ConcurrentHashMap<String, String> headerParams = buildHeaders(request);
					executeMultipartRequest(request, postUrl, buildBody(request), headerParams, buildMultipartParams(request),
							buildFileMap(request), true);
			}
		}
	}

	// a direct submission to the server, without a cache check first
	public void dispatchRequest(ApiRequest request) {

		// Offline, stored data is tried first. dispatchToActivity and the no-network message then
		// follow whether or not the cache answered.
		if (request == null) {
			Logger.log(tag, "No request details supplied", 21);
			return;
		} else {

            boolean available = isNetworkAvailable();
			if (!available) {
				// A newsfeed with nothing cached is reported as failed, from another thread as a cached
				// one is, so the activity stops waiting.
				if (!loadFromCache(request)) {
					final ApiRequest failed = request;
					new Thread(new Runnable() {
						@Override
						public void run() {
							notifyNewsfeedActivity(failed, false);
						}
					}).start();
				}
				dispatchToActivity(request, 0, null); // shut off loading indicators if any
				AppUtils.showMessage("No network!", true);
			} else {

			String postUrl = buildUrl(request);

				 // The URL is shown as a message when testServerUrl is non-empty or AppUtils is
				 // not ready.
				 if (!"".equals(AppUtils.testServerUrl) || !AppUtils.isReady())
	        AppUtils.showMessage("Requesting:\n" + postUrl, false);

			final ConcurrentHashMap<String, String> headerParams = buildHeaders(request);
			final ConcurrentHashMap<String, String> postParams = buildBody(request);
			final MultiValueParams multiParams = buildMultipartParams(request);
			final Map<String, File> filesForUpload = buildFileMap(request);

			// Transport is chosen by endpoint, then by method. The newsfeed goes as a string GET
			// and feedback as a form POST. Other POSTs go as JSON with the body from
			// buildJsonBody, and everything else as a multipart request with the request's own
			// method.
			if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
				executeStringRequest(request, postUrl);
			} else if (feedbackEndpoint.equals(request.getEndpoint())) {
				executeFormRequest(request, postUrl, headerParams, postParams);
			} else {
				if (Request.Method.POST == request.getSequence()){
					JSONObject jsonBody = buildJsonBody(request, postParams);
					executeJsonRequest(request, jsonBody, postUrl, postParams, headerParams);
				} else {
					executeMultipartRequest(request, postUrl, postParams, headerParams, multiParams, filesForUpload, false);
				}
			}
		}
	}}

	/**
	 * Returns the localised staging URL while AppUtils.isReady is false, and the localised
	 * production URL once it is true.
	 */
	public String getBaseUrl() {
		String localizedUrl = AppUtils.localizeUrl(baseUrlProd);
		String.format(localizedUrl, AppSession.getInstance().getLocale().getCountry());
		return !AppUtils.isReady() ? AppUtils.localizeUrl(baseUrlStaging) : localizedUrl;
	}

	/**
	 * Loads the bundled navigation JSON for local_data requests from a raw resource,
	 * chosen by the customer's country and the device language
	 *
	 * @param request
	 * @return true if data was read and is being parsed
	 */
	public boolean loadRawResource(final ApiRequest request)
	{
		// Only local_data requests choose a resource. The checks run in order, and the first
		// country match whose language differs from the device language wins. A German device with
		// the French country code gets the France non-French resource, while a French device in
		// France matches none and falls back to the generic navigation. The English resource
		// covers the uk, us, au and nz codes.
		int resourceId = 0;

		String currentLocale = Locale.getDefault().getLanguage();
		Locale frenchLocale = new Locale("fr", "FR");
		Locale spanishLocale = new Locale("es", "ES");
		Locale italianLocale = new Locale("it", "IT");
		Locale chineseLocale = new Locale("zh", "CN");
		Locale japaneseLocale = new Locale("ja", "JP");
		Locale englishLocale = new Locale("en", "");
		Locale germanLocale = new Locale("de", "DE");
		Locale swedishLocale = new Locale("sv", "SE");
		Locale dutchLocale = new Locale("nl", "NL");

		if ("local_data".equals(request.getEndpoint())) {

			if (!frenchLocale.getLanguage().equals(currentLocale) &&
							request.getContext().getString(R.string.str_locale_country_iso_code_fr).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_france_non_french_locale;
			} else if (!spanishLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_es).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_spain_non_spanish_locale;
			} else if (!italianLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_it).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_italy_non_italian_locale;
			} else if (!chineseLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_cn).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_china_non_chinese_locale;
			} else if (!japaneseLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_jp).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_japan_non_japanese_locale;
			} else if (!englishLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_uk).equals(AppUser.getInstance().getString("country"))
					|| (!englishLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_us).equals(AppUser.getInstance().getString("country")))
					|| (!englishLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_au).equals(AppUser.getInstance().getString("country")))
					|| (!englishLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_nz).equals(AppUser.getInstance().getString("country")))) {
				resourceId = R.raw.top_level_navigation_english_non_english_locale;
			} else if (!germanLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_de).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_germany_non_german_locale;
			} else if (!swedishLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_se).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_sweden_non_swedish_locale;
			} else if (!dutchLocale.getLanguage().equals(currentLocale) && request.getContext().getString(R.string.str_locale_country_iso_code_nl).equals(AppUser.getInstance().getString("country"))) {
				resourceId = R.raw.top_level_navigation_country_dutch_non_dutch_locale;
			} else {
				resourceId = R.raw.top_level_navigation;
			}
		}

		String jsonDataString = "";

		try {
			InputStream inputStream = request.getContext().getResources().openRawResource(resourceId);
			if (inputStream != null) {
				String customerCountry = AppUser.getInstance().getString("country");
				String encoding = "ISO-8859-1";
				// China and Japan resources are read as UTF-8; all others as ISO-8859-1.
				if (request.getContext().getString(R.string.str_locale_country_iso_code_cn).equals(customerCountry) ||
				    request.getContext().getString(R.string.str_locale_country_iso_code_jp).equals(customerCountry))  encoding="UTF-8";
				InputStreamReader inputreader = new InputStreamReader(inputStream, encoding);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String streamLine;
				StringBuilder text = new StringBuilder();

				// readLine drops the line breaks, which JSON does not need between tokens.
				while ((streamLine = buffreader.readLine()) != null) {
					text.append(streamLine);
				}
				inputStream.close(); // close the stream
				jsonDataString = text.toString();
			}
		} catch (IOException e) {
			Logger.log(tag, "Can not read raw resource for " + resourceId + " due to " + e.toString(), 16);

			return false;
		}

		// An empty resource returns false. Otherwise true is returned as soon as parsing starts on
		// a new thread, and a later JSON error is only logged.
		if (jsonDataString == null || "".equals(jsonDataString)) {
			return false;
		} else {
			final String rawJson = jsonDataString;
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject globalMenu;
					try {
						Logger.log(tag, request.getEndpoint() + "Build JSON from String - start", 6);
						globalMenu = new JSONObject(rawJson);
						Logger.log(tag, request.getEndpoint() + "Build JSON from String - end", 6);

						Logger.log(tag, request.getEndpoint() + "Parse JSON - start", 6);
						processJsonResponse(request, globalMenu, true);
						Logger.log(tag, request.getEndpoint() + "Parse JSON - end", 6);

					} catch (JSONException je) {
						Logger.log(tag, "Error getting Data from raw resource: " + je.toString(), 21);
					}
				}
			}).start();
			return true;
		}
	}

    public void onLog(String msg) {
    }

	// Added as NetworkInfo.isAvailable() not useful, need .isConnected()
	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager)
				ApplicationContextProvider.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null) return false;
		else
			return networkInfo.isConnected();
	}

	/**
	 * Carried by ApiRequest to say what should follow a response; this class itself assigns only
	 * NO_ACTION and RETRIEVE_ORDERS_AFTER_AUTHENTICATION.
	 */
	public enum RequestAction {
		NO_ACTION,
		START_WEBVIEW_ACTIVITY,
		OPEN_RETURN_URL,
		REFRESH_NAVIGATION_DRAWER,
		RETRIEVE_ORDERS_AFTER_AUTHENTICATION,
		SUBMIT_ORDER_TRACKING_REQUEST,
		RETRIEVE_USER_RELATED_DATA
	}
}
