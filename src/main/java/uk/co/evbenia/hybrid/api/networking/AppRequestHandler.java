/*
 * Sends API, config, feedback and RSS requests through one lazily created singleton. The singleton
 * owns a Volley queue with redirects turned off and hands each parsed response to the helper and
 * activity waiting for it. submitRequest is the cache-aware path: offline it reads cached data for
 * a few endpoints, otherwise it queues a HEAD request whose ETag and Last-Modified headers let
 * checkCacheFreshness choose between cached data and request.submit(). dispatchNetworkRequest
 * sends the real request, choosing a string, form, JSON or multipart Volley request by endpoint
 * and method. Full responses are decoded on a new background thread, routed by processJsonResponse
 * to AuthenticationHelper, and failures go through handleVolleyError, which may re-authenticate,
 * use the cache or show a message. Static state is shared by all callers: the singleton, the
 * feedback endpoint read from settings and the auth token sent as a header.
 */
package uk.co.evbenia.hybrid.api.networking;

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
import uk.co.evbenia.hybrid.api.handlers.AuthenticationHelper;
import uk.co.evbenia.hybrid.api.handlers.RssFeedParser;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.cache.CacheManager;
import uk.co.evbenia.hybrid.application.datamodel.objects.AppSettings;
import uk.co.evbenia.hybrid.application.datamodel.objects.FeedbackData;
import uk.co.evbenia.hybrid.application.datamodel.objects.NavigationData;
import uk.co.evbenia.hybrid.application.datamodel.objects.RequestData;
import uk.co.evbenia.hybrid.application.datamodel.objects.UserData;
import uk.co.evbenia.hybrid.application.logging.BKTSEventLogger;
import uk.co.evbenia.hybrid.application.session.SessionManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.Alert;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

/**
 * Single point of entry for making API requests.
 */
public class AppRequestHandler {
    /**
     * Set once by the first getInstance() call, which also loads the settings and the feedback
     * endpoint.
     */
    private static AppRequestHandler instance = null;
    private static AppSettings settings;

    /**
     * Action a RequestData carries for after its response; this class only assigns values and
     * never branches on them: RETRIEVE_ORDERS_AFTER_AUTHENTICATION when orders are fetched after a
     * new login, NO_ACTION for the re-authentication after a 412.
     */
    public enum ON_RESPONSE_ACTION {
        NO_ACTION,
        START_WEBVIEW_ACTIVITY,
        OPEN_RETURN_URL,
        REFRESH_NAVIGATION_DRAWER,
        RETRIEVE_ORDERS_AFTER_AUTHENTICATION,
        SUBMIT_ORDER_TRACKING_REQUEST,
        RETRIEVE_USER_RELATED_DATA
    }

    /**
     * Read from string resources during class initialisation, so
     * ApplicationContextProvider.getContext() must already return a Context when AppRequestHandler
     * is first touched; getBaseUrl picks between the prod and staging value.
     */
    public static final String prodServerUrl = ApplicationContextProvider.getContext().getString(R.string.str_base_url_prod_server);
    public static final String stagingServerUrl = ApplicationContextProvider.getContext().getString(R.string.str_base_url_staging_server);
    public static final String typeaheadUrl = ApplicationContextProvider.getContext().getString(R.string.str_url_typeahead);
    /**
     * Empty until getInstance() fills it from the setting named Color8; URL building, headers,
     * post body and the response handlers compare endpoints against it to pick the form-encoded
     * feedback path.
     */
    public static String feedbackEndpoint = "";
    /**
     * Sent as the X-Auth-Token header by buildHeaders on every request that is neither recent
     * orders nor feedback.
     */
    private static String authToken = ""; //Auth Token
    private String logTag = "AppRequestHandler";
    /**
     * Endpoints whose responses readJsonFromCache and readStringFromCache may serve from the
     * cache; for any other endpoint those reads return false. The newsfeed entry is the endpoint
     * constant, while its cache key is the feed URL (see getCacheKey).
     */
    private ArrayList<String> cacheableEndpoints = new ArrayList<>(Arrays.asList("NEWSFEED_RSS_TYPE_1",
            "http://www.wigglestatic.com/presentation/app/config/config-brands.json",
            "http://www.wigglestatic.com/presentation/app/config/config.json",
            AppRequestHandler.getRecentOrdersPath()));
    /**
     * Header spellings tried in list order when looking up the ETag; the first non-null value
     * wins.
     */
    private ArrayList<String> etagHeaderNames = new ArrayList<>(Arrays.asList(
            "Etag", "ETag"));

    /**
     * Field initialisers, including requestQueue, run before this body, so the queue already
     * exists when start() is called; the private constructor leaves getInstance() as the only way
     * to get an instance.
     */
    private AppRequestHandler() {
        //Start the Volley request queue
        requestQueue.start();
    }

    // Get Auth Token
    public static String getAuthToken() {
        return authToken;
    }

    /**
     * One source for the recent-orders endpoint, used by cacheableEndpoints, buildHeaders,
     * processJsonResponse, submitRequest and requestRecentOrders.
     */
    public static String getRecentOrdersPath() {
        return "/orders/recent";
    }

    /**
     * Main request queue instance.
     */

    RequestQueue requestQueue = Volley.newRequestQueue(ApplicationContextProvider.getContext(), new HurlStack() {
        /**
         * Disables automatic following of redirects.
         */
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            // Every connection this queue opens has redirect following turned off, so a 3xx reply
            // is what Volley sees instead of the page it points to; handleVolleyError inspects
            // error messages for the logon page.
            HttpURLConnection connection = super.createConnection(url);
            connection.setInstanceFollowRedirects(false);
            return connection;
        }
    });

    private JSONObject buildJsonBody(RequestData requestData, ConcurrentHashMap<String, String> params) {

        final Map<String, String> postBodyParams = params;
        JSONObject postParams = null;

        //Quoting params
        for (String key : postBodyParams.keySet()) {
            // Values are replaced in the caller's map while iterating its keys, which
            // ConcurrentHashMap allows without an exception; the same map object holds the quoted
            // values after this call.
            postBodyParams.put(key, JSONObject.quote(postBodyParams.get(key)));
        }
        try {
            postParams = new JSONObject(postBodyParams.toString());
        } catch (JSONException e) {
            BKTSEventLogger.log(logTag, "Error in getJSONBodyToPost() " + e.getMessage(), 21);
        }

        return postParams;
    }

    /**
     * For the authenticate and navigation-list endpoints, finds the waiting screen from the type
     * of the request's context and calls its onRequestFinished(request, 0, null) on the UI thread;
     * the response and body arguments are not passed on. Any other endpoint only acts when the
     * context is an Alert that still has an instance.
     */
    private void notifyActivityOfResult(RequestData request, int response, JSONObject body) {

        //Special case: If the API response was 'authenticate' or the navigation list then notify the requesting activity
        if ("/session/authenticate".equals(request.getEndpoint()) || "/api/list".equals(request.getEndpoint())) {

            if (request.getContext() instanceof StartupActivity) {
                // The Thread is only used as a Runnable: runOnUiThread calls its run() on the UI
                // thread and no new thread is started. getInstance() is checked again inside run()
                // because the posted code runs later than the type check.
                StartupActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        if (StartupActivity.getInstance() != null) {
                            StartupActivity.getInstance().onRequestFinished(request, 0, null);
                        }
                    }
                }));
            } else if (request.getContext() instanceof HybridActivity) {
                HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        if (HybridActivity.getInstance() != null) {
                            HybridActivity.getInstance().onRequestFinished(request, 0, null);
                        }
                    }
                }));
            } else if (request.getContext() instanceof TabbedHybridActivity) {
                TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        if (TabbedHybridActivity.getInstance() != null) {
                            TabbedHybridActivity.getInstance().onRequestFinished(request, 0, null);
                        }
                    }
                }));
            }
        } //All other requests
        else if (request.getContext() instanceof Alert && Alert.getInstance() != null) {

            // Any other endpoint whose request came from a live Alert is reported as a failed
            // feedback send; handleStringResponse reports the success case.
            Alert.getInstance().runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    if (Alert.getInstance() != null) {
                        Alert.getInstance().onFeedbackFailed();
                    }
                }
            }));
        }

    }

    /**
     * Handles multipart responses other than the newsfeed, on the thread started by the success
     * listener. The body is gunzipped when Content-Encoding says gzip, decoded with the charset
     * HttpHeaderParser finds in the headers and passed to processJsonResponse. A gzip failure is
     * logged and the response dropped without telling any screen.
     */
    private void handleJsonResponse(final RequestData request, final NetworkResponse response) {

        byte[] dataStream;
        if (isGzipEncoded(response)) {
            try {
                dataStream = gunzip(response.data);
            } catch (IOException e) {
                BKTSEventLogger.log(logTag, "gzip decode error:" + e, 21);
                return;
            }
        } else {
            dataStream = response.data;
        }

        String jsonString;
        try {
            jsonString = new String(dataStream, HttpHeaderParser.parseCharset(response.headers));
            // An empty body is ignored: nothing is parsed and no screen is told.
            if (jsonString != null && !"".equals(jsonString)) {
                JSONObject jsonResponse = new JSONObject(jsonString);

                processJsonResponse(request, jsonResponse, false);
            }
        } catch (UnsupportedEncodingException e) {
            BKTSEventLogger.log(logTag, request.getEndpoint() + ": " + e.toString(), 21);
        } catch (JSONException e) {
            BKTSEventLogger.log(logTag, request.getEndpoint() + ": " + e.toString(), 21);
            AppUtils.showMessage(request.getEndpoint() + ": " + e.toString(), true);
        }
    }

    /**
     * Shared error path for the form, JSON and multipart requests. Branches are tried in order and
     * only the first match runs: newsfeed, feedback, network or no-connection, timeout, any other
     * error on the navigation list, then the general case that reads the error message as the
     * server's JSON reply.
     */
    private void handleVolleyError(RequestData request, VolleyError error) {

        BKTSEventLogger.log(logTag, "Volley error: " + error.getMessage(), 21);

        if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
            // The newsfeed screen is told of the failure; nothing is shown to the user here.
            notifyNewsfeed(request, false);
        } else if (AppRequestHandler.feedbackEndpoint.equals(request.getEndpoint())) {
            //handle mailgun error
            notifyActivityOfResult(request, 0, null);
            // Volley generic errors
        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {

            if (error instanceof NoConnectionError && !isNetworkAvailable()) {

            }
            // Network failures only tell the waiting screen with status 0; no message is shown.
            notifyActivityOfResult(request, 0, null);


        } else if (error instanceof TimeoutError) { //Volley generic timeout error. Apps default timeout is 10s

            // fall back to cached data
            if ("/session/authenticate".equals(request.getEndpoint()) || "/api/list".equals(request.getEndpoint())) {
                // Only the authenticate and navigation-list endpoints try the cache after a
                // timeout, and the screen is told either way. With the retry policy used for these
                // requests a timeout arrives after a 10 s attempt and a 20 s retry.
                tryReadFromCache(request);
            }

            notifyActivityOfResult(request, 0, null);
            // API issues
        } else if (error instanceof VolleyError && "/api/list".equals(request.getEndpoint())) {

            // Reached for /api/list with any error type not handled above, since every non-null
            // error here is a VolleyError; the user sees a language hint and no screen is
            // notified.
            AppUtils.showMessage("The Wiggle store in " + AppUtils.getStoreCountryName() + " can only be navigated if your device language is set to English.", true);
            // other server errors
        } else {

            //redirected to the logon page: authenticate again
            if ("/orders/recent".equals(request.getEndpoint()) && ("" + error.getMessage()).toLowerCase()
                    .contains("myaccount/logon")) {

                // A recent-orders error whose message mentions myaccount/logon triggers a new
                // authenticate POST with the stored UserData, tagged
                // RETRIEVE_ORDERS_AFTER_AUTHENTICATION; the status handling below still runs
                // afterwards.
                AppUtils.showMessage("Submitting login..", true);
                (new RequestData(
                        request.getContext(),
                        null,
                        "/session/authenticate",
                        Request.Method.POST,
                        UserData.getInstance(),
                        null,
                        ON_RESPONSE_ACTION.RETRIEVE_ORDERS_AFTER_AUTHENTICATION)).submit();

            }

            int httpStatus;
            // The error message is read as the server's JSON reply; preprocessResponse runs on it
            // as in processJsonResponse before getErrorStatus derives the status used below.
            if (error != null && error.getMessage() != null) {

                final String responseMsg = error.getMessage().toString();

                try {
                    JSONObject apiServerResponse = new JSONObject(responseMsg);
                    AuthenticationHelper.getInstance().preprocessResponse(request, apiServerResponse);
                    httpStatus = AuthenticationHelper.getErrorStatus(request, apiServerResponse, error);

                    // Statuses map as follows: 412 restarts the session, 401 only reacts to
                    // PasswordIncorrect, 400 tells login failures from others, 404 and 501 stay
                    // silent, and every other status, 500 and 503 included, shows Server error
                    // with the number.
                    if (httpStatus == 412) { //Precondition Failed

                        SessionManager.getInstance().clearSession();
                        (new RequestData(
                                request.getContext(),
                                null,
                                "/session/authenticate",
                                Request.Method.POST,
                                null,
                                null,
                                ON_RESPONSE_ACTION.NO_ACTION)).submit();


                    } else if (httpStatus == 401) {//Unauthorised API error.


                        // Other 401 causes pass without a message or notification.
                        if ("PasswordIncorrect".equals(request.getErrorCode())) {

                            AppUtils.showMessage(ApplicationContextProvider.getContext().getString(R.string.str_api_error_message_unauthorized_user_feedback), false);
                            notifyActivityOfResult(request, httpStatus, null);
                        }

                    } else if (httpStatus == 400) {//General API error eg. incorrect login details

                        if ("/session/authenticate".equals(request.getEndpoint())) {
                            AppUtils.showMessage("Invalid login - this message needs to be changed.", false);

                        } else {

                            AppUtils.showMessage("Server error " + httpStatus, true);

                        }

                    } else if (httpStatus == 500 || httpStatus == 503) {

                        AppUtils.showMessage("Server error " + httpStatus, true);

                    } else if (httpStatus == 404 || httpStatus == 501) {

                    } else {

                        //Other status codes: inform user.
                        AppUtils.showMessage("Server error " + httpStatus, true);

                    }

                } catch (JSONException e) {

                    // An error message that is not JSON, such as plain text, is shown as it is.
                    AppUtils.showMessage("Server message: " + responseMsg, true);
                    e.printStackTrace();
                }


            } else { //Error return is null

                // Reached when the error or its message is null.
                AppUtils.showMessage("Unknown error - please contact support", true);
                BKTSEventLogger.log(logTag, request.getEndpoint() + ": Unknown error", 6);
            }
        }
    }

    /**
     * Send a GET string request, used for RSS feeds.
     */
    private void sendStringRequest(final RequestData request, String fullUrl) {

        request.getMethod();
        // Newsfeed requests are always GETs to the URL from buildRequestUrl, whatever method the
        // request holds; the body goes to handleStringResponse as live data and an error only
        // tells the newsfeed screen.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, fullUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        handleStringResponse(request, response, false);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyNewsfeed(request, false);
                    }
                }
        );

        //10s timeout, one retry
        DefaultRetryPolicy mDefaultRetryPolicy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),
                1, 1f);
        // A 10 000 ms first timeout, one retry and multiplier 1 give the retry a timeout of 10 000
        // + 10 000 × 1 = 20 000 ms; the other request types use the same policy.
        stringRequest.setRetryPolicy(mDefaultRetryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Used only for the feedback endpoint: the built post body goes as form parameters through
     * ParamsRequest with the headers from buildHeaders. Success reaches handleStringResponse,
     * which calls Alert.onFeedbackSent, and failure reaches handleVolleyError, which ends in
     * onFeedbackFailed.
     */
    private void sendParamsRequest(final RequestData request, String fullUrl, Map<String, String> headers, Map<String, String> postParams) {

        int method = request.getMethod();
        ParamsRequest stringRequest = new ParamsRequest(method, fullUrl,
                postParams,
                headers,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        handleStringResponse(request, response, false);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        handleVolleyError(request, error);
                    }
                }
        );

        //10s timeout, one retry
        DefaultRetryPolicy mDefaultRetryPolicy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 1, 1f);
        stringRequest.setRetryPolicy(mDefaultRetryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Queues a MultipartRequest for both halves of the cache check. With headerOnly the method
     * becomes HEAD and the success listener only compares freshness headers; without it the
     * request's own method is used and the body is processed.
     */
    private void queueFullRequest(final RequestData request, String fullUrl, Map<String, String> stringParams, Map<String, String> headers, CustomHttpParams customParams, Map<String, File> fileParams, boolean headerOnly) {

        int method = request.getMethod();
        if (headerOnly) {
            method = Request.Method.HEAD;
            BKTSEventLogger.log(logTag, request.getEndpoint() + " - add HEAD request to Volley queue", 6);
        } else {
            BKTSEventLogger.log(logTag, request.getEndpoint() + " - add full request to Volley queue", 6);
        }
        MultipartRequest multipartRequest = new MultipartRequest(method, fullUrl, stringParams, headers, customParams, fileParams,
                createSuccessListener(request, headerOnly), createErrorListener(request));
        // Priority is only set when the request carries one; otherwise Volley's default applies.
        Request.Priority reqPriority = request.getPriority();
        if (reqPriority != null) {
            multipartRequest.setPriority(reqPriority);
        }


        //10s timeout, one retry
        DefaultRetryPolicy mDefaultRetryPolicy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 1, 1f);
        multipartRequest.setRetryPolicy(mDefaultRetryPolicy);

        // Volley's own response cache is off for these requests; freshness is judged by
        // checkCacheFreshness against CacheManager instead.
        multipartRequest.setShouldCache(false);

        requestQueue.add(multipartRequest);
    }

    /**
     * Handles string bodies from the live RSS request, from readStringFromCache (fromCache true)
     * and the feedback reply. Newsfeed text is parsed by RssFeedParser and the newsfeed screen is
     * told of success or failure. A feedback reply only reaches an Alert that still exists, and
     * other endpoints are ignored.
     */
    private void handleStringResponse(final RequestData request, String response, boolean fromCache) {

        // handling XML (RSS) responses
        if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
            try {
                // getBytes() uses the platform default charset, UTF-8 on Android, before decoding
                // again. getResponseCharset is given the endpoint constant, which matches none of
                // its ISO-8859-1 cases, so this decodes as UTF-8.
                response = new String(response.getBytes(), getResponseCharset(request.getEndpoint()));
            } catch (UnsupportedEncodingException e) {
                // A decoding failure leaves the original text in place and parsing goes on.
                BKTSEventLogger.log(logTag, "handleStringResponse: Volley response decoding failed" + request.getUrl(), 16);
            }

            try {
                BKTSEventLogger.log(logTag, "Received String (XML) response for: " + request.getUrl(), 6);
                RssFeedParser.getInstance().parseFeed(request, response, fromCache, false);
                notifyNewsfeed(request, true);
            } catch (XmlPullParserException e) {
                BKTSEventLogger.log(logTag, "handleStringResponse: XmlPullParserException for endpoint\n" + request.getUrl() + "\n" + e.getMessage(), 21);
                notifyNewsfeed(request, false);
            } catch (IOException e) {
                BKTSEventLogger.log(logTag, "handleStringResponse: IOException" + e.getMessage(), 21);
                notifyNewsfeed(request, false);
            }

        } else if (AppRequestHandler.feedbackEndpoint.equals(request.getEndpoint()) &&
                request.getContext() instanceof Alert && Alert.getInstance() != null) {
            Alert.getInstance().onFeedbackSent();
        }
    }


    /**
     * checkModified true marks the HEAD response from submitRequest: only its headers are used, to
     * choose between cache and a real request. Otherwise the ETag is stored first, then decoding
     * and parsing move to a new thread so the thread Volley delivers on, the main thread by
     * default, is not blocked.
     */
    private Response.Listener<NetworkResponse> createSuccessListener(final RequestData request, final boolean checkModified) {

        Response.Listener<NetworkResponse> successListener = new Response.Listener<NetworkResponse>() {
            public void onResponse(final NetworkResponse response) {

                if (checkModified) {
                    checkCacheFreshness(request, response.headers);
                } else {
                    storeEtag(request, response.headers);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The newsfeed goes the raw-bytes way; every other endpoint is read as
                            // JSON.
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

        return successListener;
    }

    /**
     * Takes the first ETag found and Last-Modified as epoch milliseconds, or 0 when absent, and
     * asks CacheManager whether the cache for the user's country and this request's key is
     * outdated. An outdated cache, or a cache read that finds nothing, leads to request.submit().
     * The || short-circuits, so the cache is not read once it is known to be outdated.
     */
    private void checkCacheFreshness(final RequestData request, final Map<String, String> headers) {

        String eTag = null;

        for (int i = 0; i < etagHeaderNames.size(); i++) {
            eTag = headers.get(etagHeaderNames.get(i));
            if (eTag != null) {
                break;
            }
        }
        String modifiedSince = headers.get("Last-Modified");
        long lastModified = 0;
        if (modifiedSince != null) {
            lastModified = HttpHeaderParser.parseDateAsEpoch(modifiedSince);
        }

        String cacheKey = getCacheKey(request);

        // check cache for existence and freshness
        boolean updateCache = CacheManager.isCacheOutdated(UserData.getInstance().getField("country"), cacheKey, lastModified, eTag);
        if (updateCache) {
            BKTSEventLogger.log(logTag, request.getEndpoint() + " - no cache or out of date. Submit Server request", 6);
        } else {
            BKTSEventLogger.log(logTag, request.getEndpoint() + " - cache usable - get Data from Cache", 6);
        }
        //submit server request
        if (updateCache || !tryReadFromCache(request)) {
            request.submit();
        }
    }

    /**
     * Send Volley JSON request instance.
     */
    private void sendJsonRequest(final RequestData request, JSONObject jsonObject, String fullUrl, Map<String, String> headers, Map<String, String> postParams) {

        // Sends a JsonApiRequest carrying the body from buildJsonBody; the parsed reply goes to
        // processJsonResponse on a new thread and errors go to handleVolleyError. Unlike the
        // multipart path, no ETag is stored for these responses.
        int method = request.getMethod();
        JsonApiRequest jsonRequest = new JsonApiRequest(method,
                fullUrl, jsonObject,
                headers,
                postParams,
                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {

                        final JSONObject finalResponse = response;
                        // Process the response off the main thread
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    processJsonResponse(request, finalResponse, false);

                                    BKTSEventLogger.log(logTag, request.getEndpoint() + " - response processed", 6);
                                } catch (JSONException e) {
                                    // A processing failure is logged and shown; no screen is
                                    // notified from here.
                                    BKTSEventLogger.log(logTag, request.getEndpoint() + ": " + e.toString(), 21);
                                    BKTSEventLogger.log("error", e.getMessage());

                                    AppUtils.showMessage(request.getEndpoint() + ": " + e.toString(), true);
                                }
                            }
                        }).start();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        handleVolleyError(request, error);

                    }
                }
        );

        //Set Request priority if specified by the request object
        Request.Priority reqPriority = request.getPriority();
        if (reqPriority != null) {
            jsonRequest.setPriority(reqPriority);
        }

        //10s timeout, one retry
        DefaultRetryPolicy mDefaultRetryPolicy = new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 1, 1f);
        jsonRequest.setRetryPolicy(mDefaultRetryPolicy);


        BKTSEventLogger.log(logTag, request.getEndpoint() + " - add request to Volley queue", 6);
        requestQueue.add(jsonRequest);

    }

    /**
     * Identify correct handler depending on the request endpoint and pass the JSON response to it
     */
    private void processJsonResponse(final RequestData request, JSONObject jsonResponse, boolean fromCache) throws JSONException {

        // Live, cached and bundled JSON all pass preprocessResponse before the unauthorized flag
        // is read, so any flag it sets is seen here. The branches are exclusive: an unauthorized
        // reply never reaches its endpoint handler.
        AuthenticationHelper.getInstance().preprocessResponse(request, jsonResponse);

        if (request.isUnauthorized()) { //Request flagged as unauthorized

            // The tabbed activity is handled on its UI thread
            if(request.getContext() instanceof TabbedHybridActivity){
                // A TabbedHybridActivity caller gets handleUnauthorized on its UI thread; other
                // callers run it on the current thread, which for every caller in this class is a
                // thread started with new Thread.
                TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        handleUnauthorized(request);
                    }
                }));
            }else{
                handleUnauthorized(request);
            }

        } else if ("/session/authenticate".equals(request.getEndpoint())) { //Session authenticate response: save login data

            // The request returned by handleAuthentication is sent through the cache-aware
            // submitRequest, which only logs when it is null.
            RequestData stashedRequest = AuthenticationHelper.getInstance().handleAuthentication(request, jsonResponse);
            submitRequest(stashedRequest);

            // A follow-up request takes precedence; AppUtils.onAuthenticationComplete is only
            // called when there is none.
            if (request.getFollowUpRequest() != null) {
                request.getFollowUpRequest().submit();
            } else {
                AppUtils.onAuthenticationComplete();
            }

        } else if ("/api/list".equals(request.getEndpoint())) { //Top level navigation response

            AuthenticationHelper.getInstance().handleNavigation(request, jsonResponse, fromCache);

        } else if ("local_data".equals(request.getEndpoint())) { //Locally stored top level navigation
            AuthenticationHelper.getInstance().handleLocalNavigation(request, jsonResponse);

        } else if (AppRequestHandler.typeaheadUrl.equals(request.getEndpoint())) {

            AuthenticationHelper.getInstance().handleTypeahead(request, jsonResponse);

        } else if ("http://www.wigglestatic.com/presentation/app/config/config-brands.json".equals(request.getEndpoint())) {

            AuthenticationHelper.getInstance().handleBrandsConfig(request, jsonResponse);

        } else if ("http://www.wigglestatic.com/presentation/app/config/config.json".equals(request.getEndpoint())) {

            AuthenticationHelper.getInstance().handleAppConfig(request, jsonResponse);

        } else if (getRecentOrdersPath().equals(request.getEndpoint())) {

            // fromCache is passed only to the navigation and recent-orders handlers.
            AuthenticationHelper.getInstance().handleRecentOrders(request, jsonResponse, fromCache);
        }
    }

    private void processBytes(final RequestData request, byte[] dataStream, boolean fromCache) {

        if ("any bytestream endpoint".equals(request.getEndpoint())) {

        }
    }

    /**
     * True when a Content-Encoding header, looked up by that exact key, contains gzip, as in gzip
     * or x-gzip; a null or empty header map counts as not encoded.
     */
    private boolean isGzipEncoded(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        if (headers != null && !headers.isEmpty() && headers.containsKey(
                "Content-Encoding") && headers.get("Content-Encoding").contains("gzip")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inflates the whole gzip body into memory in 8 KB reads until read() returns -1; a corrupt or
     * truncated stream throws IOException and the caller drops the response.
     */
    private byte[] gunzip(byte[] data) throws IOException {

        ByteArrayOutputStream out = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream gis = new GZIPInputStream(bais);

            byte[] buffer = new byte[8192];
            int len;
            out = new ByteArrayOutputStream();
            while ((len = gis.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            data = out.toByteArray();

            return data;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * This method is for direct access to the raw network responses
     */
    private void handleRawResponse(final RequestData request, final NetworkResponse response) {

        // Used for newsfeed replies on the multipart path, with the same gzip handling as
        // handleJsonResponse; the bytes then go to processBytes, and any exception there is logged
        // and reported to the newsfeed screen as a failure.
        byte[] dataStream;
        if (isGzipEncoded(response)) {
            try {
                dataStream = gunzip(response.data);
            } catch (IOException e) {
                BKTSEventLogger.log("gzip decode error", e.toString(), 21);
                return;
            }
        } else {
            dataStream = response.data;
        }

        try {
            processBytes(request, dataStream, false);
            BKTSEventLogger.log(logTag, request.getEndpoint() + " - response processed", 6);
        } catch (Exception e) {
            BKTSEventLogger.log(logTag, request.getEndpoint() + "\n" +
                    request.getUrl() + "\nParse error: " + e.getMessage(), 21);

            notifyNewsfeed(request, false);
        }
    }

    /**
     * Add response ETag to Shared Preferences.
     */
    private void storeEtag(RequestData request, Map<String, String> headers) {

        // A missing or empty ETag leaves the stored value as it was in SHARED_PREF_ETAG_STORE
        // under the request's cache key.
        String eTag = null;

        for (int i = 0; i < this.etagHeaderNames.size(); i++) {
            eTag = headers.get(etagHeaderNames.get(i));
            if (eTag != null) {
                break;
            }
        }

        if (eTag != null && !"".equals(eTag)) {

            CacheManager.savePreference("SHARED_PREF_ETAG_STORE", getCacheKey(request), eTag);
        }
    }

    /**
     * Only newsfeed requests with a live NewsfeedActivity are reported: success calls
     * onFeedLoaded, failure calls onRequestFinished with status -1. Other endpoints are ignored,
     * so callers need not check the endpoint first.
     */
    private void notifyNewsfeed(final RequestData request, final boolean wasSuccessful) {

        //Special case: If the API response was part of the Newsfeed endpoint(s)
        final NewsfeedActivity newsfeedActivity = NewsfeedActivity.getInstance();
        if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint()) && newsfeedActivity != null) {

            newsfeedActivity.runOnUiThread(new Thread(new Runnable() {
                public void run() {

                    if (NewsfeedActivity.getInstance() != null) {

                        if (wasSuccessful) {
                            NewsfeedActivity.getInstance().onFeedLoaded(request, null);
                        } else {
                            NewsfeedActivity.getInstance().onRequestFinished(request, -1, null);
                        }
                    }
                }
            }));
        }
    }

    /**
     * Returns instance of AppRequestHandler singleton
     *
     * @return instance of AppRequestHandler
     */
    public static AppRequestHandler getInstance() {

        // The first call creates the handler, which builds and starts the request queue, then
        // reads the feedback endpoint from the setting named Color8; later calls return the same
        // object and do not read that setting again.
        if (instance == null) {
            instance = new AppRequestHandler();

            settings = new AppSettings();
            AppRequestHandler.feedbackEndpoint = settings.getSetting("Color8");
        }

        return instance;
    }

    /**
     * Intentionally does nothing.
     */
    public void noOp(String message) {
    }

    private String buildApiUrl(RequestData requestData) {

        // The API root is the base URL from getBaseUrl plus /api; the request argument does not
        // change it.
        String apiUrl = getBaseUrl();
        apiUrl += "/api";

        return apiUrl;
    }

    private String resolveBaseUrl(RequestData requestData) {

        // The feedback endpoint is its own base; every other endpoint goes under the API root.
        String baseUrl = AppRequestHandler.feedbackEndpoint.equals(requestData.getEndpoint()) ? AppRequestHandler.feedbackEndpoint
                : buildApiUrl(requestData);

        return baseUrl;
    }

    /**
     * Picks the string or JSON cache reader by endpoint. True means cached text was found and
     * handed to a background thread, not that it parsed; false means the endpoint is not cacheable
     * or nothing is stored.
     */
    private boolean tryReadFromCache(RequestData requestData) {

        boolean result = false;
        if ("any_endpoint_for_immediate_reading".equals(requestData.getEndpoint())) {
            //special endpoint or criteria for immediate read

        }

        if ("NEWSFEED_RSS_TYPE_1".equals(requestData.getEndpoint())) {
            result = readStringFromCache(requestData);
        } else {
            result = readJsonFromCache(requestData);
        }
        return result;
    }

    private String buildRequestUrl(RequestData requestData) {

        // The two static config endpoints, the order-tracking test endpoint and the feedback
        // endpoint are already absolute and used as they are. The newsfeed takes the request's
        // URL, and every other endpoint is appended to the API root.
        String fullUrl = "";

        if ("http://www.wigglestatic.com/presentation/app/config/config-brands.json".equals(requestData.getEndpoint()) ||
                "http://www.wigglestatic.com/presentation/app/config/config.json".equals(requestData.getEndpoint())) {
            fullUrl = requestData.getEndpoint();
        } else if ("https://andromedia.biz/download/wiggle/order_tracking_test_response.json".equals(requestData.getEndpoint())) {

            fullUrl = requestData.getEndpoint();

        } else if (AppRequestHandler.feedbackEndpoint.equals(requestData.getEndpoint())) {

            fullUrl = requestData.getEndpoint();

        } else if ("NEWSFEED_RSS_TYPE_1".equals(requestData.getEndpoint())) {

            // The newsfeed endpoint is only a constant, so the feed address travels in the
            // request's URL.
            fullUrl = requestData.getUrl();

        } else { //generic for the rest of the supported endpoints
            // Example: with base B, a GET for /orders/recent with no parameters ends as
            // B/api/orders/recent/. A non-empty request URL replaces the endpoint part, giving
            // B/api followed by that URL.
            fullUrl = resolveBaseUrl(requestData) + requestData.getEndpoint();

            //Check if a full URL was set as parameters. Some request endpoints will use a complete url specified here
            if (requestData.getUrl() != null && !requestData.getUrl().equals("")) {
                fullUrl = resolveBaseUrl(requestData) + requestData.getUrl();
            }

            // /api/list requests carry NavigationData, whose type field decides the URL.
            // categories and end_category_open_url build it from the HTTP API resource plus
            // apiurl, wiggle_api takes ApiUrl whole, and any other type keeps the URL built above.
            if ("/api/list".equals(requestData.getEndpoint())) {

                NavigationData nd = (NavigationData) requestData.getData();

                if ("categories".equals(nd.getField("type")) || "end_category_open_url".equals(nd.getField("type"))) {

                    fullUrl = AppUtils.formatUrl(ApplicationContextProvider.getContext().getString(R.string.str_url_wiggle_http_api)) + requestData.getEndpoint();
                    fullUrl = fullUrl + "/" + nd.getField("apiurl");

                } else if ("wiggle_api".equals(nd.getField("type"))) {

                    fullUrl = nd.getField("ApiUrl");

                }

                // Encode the URL components
                URL url = null;
                // Rebuilding through the multi-argument URI constructor quotes characters a URL
                // may not carry, so a path /a b becomes /a%20b, and toASCIIString percent-encodes
                // non-ASCII text. If either step throws, the unencoded URL is kept.
                try {
                    url = new URL(fullUrl);
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                            url.getHost(), url.getPort(), url.getPath(),
                            url.getQuery(), url.getRef());
                    url = new URL(uri.toASCIIString());

                    fullUrl = url.toString();

                } catch (MalformedURLException e) {

                    BKTSEventLogger.log(logTag, "" + e.getMessage(), 21);

                } catch (URISyntaxException e) {
                    BKTSEventLogger.log(logTag, "" + e.getMessage(), 21);
                }
            }
            else if (AppRequestHandler.typeaheadUrl.equals(requestData.getEndpoint())) {

                // The typeahead endpoint swaps the whole URL for the formatted typeahead URL; GET
                // parameters are still appended below.
                fullUrl = AppUtils.formatUrl(AppRequestHandler.typeaheadUrl);
            }

            //Append the GET parameters for GET requests
            if (Request.Method.GET == requestData.getMethod() && requestData.getParameters() != null) {

                // GET parameters are added after a single ?: if getParameters() prints as a=1,
                // B/api/x becomes B/api/x?a=1. Any request that is not a GET with parameters gets
                // a trailing slash instead, if it lacks one.
                String parameters = "" + requestData.getParameters();
                if (!fullUrl.endsWith("?")) {
                    fullUrl += "?";
                }
                fullUrl += parameters;
            } else if (!fullUrl.endsWith("/")) {
                fullUrl += "/";
            }
        }

        return fullUrl;
    }

    private Response.ErrorListener createErrorListener(final RequestData request) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Multipart requests report failures through the same handleVolleyError path as
                // the form and JSON requests.
                handleVolleyError(request, error);
            }

        };

        return errorListener;
    }

    private ConcurrentHashMap<String, String> buildHeaders(RequestData requestData) {

        // Each request gets one kind of header set. Recent orders send the user's Token as a
        // SecureLogin cookie, the feedback endpoint sends a form content type plus one header
        // whose name and value come from settings, and every other endpoint sends X-Auth-Token.
        final ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
        if (AppRequestHandler.getRecentOrdersPath().equals(requestData.getEndpoint())) { // This will add a Cookie

            headers.put("Cookie", "SecureLogin=" + UserData.getInstance().getField("Token"));
        } else if (AppRequestHandler.feedbackEndpoint.equals(requestData.getEndpoint())) { //header parms for Mailgun


            headers.put("Content-Type", "application/x-www-form-urlencoded");

            AppSettings apiSettings = new AppSettings();
            String apiKey = apiSettings.getSetting("Color7");
            String authHeader = null;
            try {
                // The header value is the setting PixelDensity, a space, and the Base64 of the
                // UTF-8 bytes of the setting Color7, under the name given by the setting
                // PixelHeight; NO_WRAP keeps the Base64 on one line so no newline enters the
                // header.
                authHeader = Base64.encodeToString(apiKey.getBytes("UTF-8"), Base64.NO_WRAP);
                headers.put(apiSettings.getSetting("PixelHeight"), apiSettings.getSetting("PixelDensity") + " " + authHeader);
            } catch (UnsupportedEncodingException e) {
                BKTSEventLogger.log(logTag, "getHeaderParams() for Mailgun failed", 21);
            }

        } else { //all other endpoints
            headers.put("X-Auth-Token", AppRequestHandler.getAuthToken());

        }
        return headers;
    }

    private ConcurrentHashMap<String, String> buildPostBody(RequestData requestData) {

        // Only the authenticate and feedback endpoints get a body; every other request gets an
        // empty map. The authenticate body sends the email field as username plus the password
        // from UserData.
        ConcurrentHashMap<String, String> postBodyParams = new ConcurrentHashMap<String, String>();

        if ("/session/authenticate".equals(requestData.getEndpoint())) {//Application authentication

            UserData authData = (UserData) requestData.getData();
            postBodyParams.put("username", authData.getField("email"));
            postBodyParams.put("password", authData.getPassword());
        } else if (AppRequestHandler.feedbackEndpoint.equals(requestData.getEndpoint())) {//params for Mailgun

            AppSettings apiSettings = new AppSettings();

            String configKey = "Color5";
            // Sender and recipient come from the settings named Color5 and Color6.
            String from = apiSettings.getSetting(configKey);

            configKey = "Color6";
            String to = apiSettings.getSetting(configKey);

            FeedbackData contents = (FeedbackData) requestData.getData();
            // The message is read from the FeedbackData field called name and placed after lines
            // for app, version, device, customer ID and language and a separator.
            String feedbackMsg = contents.getField("name");

            String appVerson = "App Version: Android " + AppUtils.getAppVersion();
            String deviceModel = "Device: " + AppUtils.getDeviceName();
            String customerId = "Customer ID: " + UserData.getInstance().getField("CustomerId");
            String language = "Language: " + Locale.getDefault().getLanguage();

            String systemInfo = "App Name: " + "Wiggle" + " (" + "Android" + ")\n"
                    + appVerson + "\n"
                    + deviceModel + "\n"
                    + customerId + "\n"
                    + language;
            String formatSeparator = "\n\nFEEDBACK MESSAGE:\n" +
                    "=================\n";

            String text = systemInfo + formatSeparator + feedbackMsg;

            postBodyParams.put("from", from);
            postBodyParams.put("to", to);
            postBodyParams.put("subject", "Wiggle App Feedback");
            postBodyParams.put("text", text);
            postBodyParams.put("attachment", "");

        }
        return postBodyParams;
    }

    private CustomHttpParams buildHttpParams(RequestData requestData) {

        // Every request except test-ignore-this gets an empty CustomHttpParams.
        CustomHttpParams httpParams = new CustomHttpParams();
        if (requestData.getEndpoint().equals("test-ignore-this")) {

            httpParams.put("name_1", Arrays.asList("value"));
            httpParams.put("name_2", Arrays.asList("value1", "value2,"));
        }

        return httpParams;
    }

    private Map<String, File> buildFileParams(RequestData requestData) {

        Map<String, File> fileParams = new HashMap<String, File>();

        return fileParams;
    }

    private boolean readJsonFromCache(RequestData requestData) {

        // Reads the cached text for the user's country and this request's cache key with the
        // endpoint's charset, then builds and routes the JSON on a new thread with fromCache true.
        // Returns true as soon as non-empty text is found, before parsing finishes.
        boolean result = false;
        String data;


        if (cacheableEndpoints.contains(requestData.getEndpoint())) {

            String cacheKey = getCacheKey(requestData);
            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + " reading file start", 6);
            String appDomain = UserData.getInstance().getField("country");
            data = CacheManager.readCache(appDomain, cacheKey, getResponseCharset(requestData.getEndpoint()));

            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + " reading file end", 6);
            if (data != null && !data.equals("")) {

                final String finalData = data;

                new Thread(new Runnable() {

                    public void run() {
                        try {
                            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + "Build JSON from String - start", 6);
                            final JSONObject finalJObj = new JSONObject(finalData);
                            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + "Build JSON from String - end", 6);

                            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + "Parse JSON - start", 6);
                            processJsonResponse(requestData, finalJObj, true);

                            AppUtils.showMessage("Read from cache: " + requestData.getEndpoint(), true);
                            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + "Parse JSON - end", 6);

                        } catch (JSONException e) {

                            // A cache entry that does not parse is deleted and the request is
                            // submitted again, so the same broken entry is not read a second time.
                            BKTSEventLogger.log("Cache performance", "Error getting Data from cache: " + e.toString(), 21);

                            CacheManager.deleteCache(appDomain, cacheKey);

                            requestData.submit();//retry
                        }
                    }
                }).start();

                result = true;
            }
        }
        return result;
    }


    private void handleUnauthorized(RequestData requestData){

        // Only the PasswordIncorrect error code gives feedback, a message plus status 0 to the
        // waiting screen; any other unauthorized reply passes without notice.
        if ("PasswordIncorrect".equals(requestData.getErrorCode())) {

            AppUtils.showMessage(ApplicationContextProvider.getContext().getString(R.string.str_api_error_message_unauthorized_user_feedback), false);
            notifyActivityOfResult(requestData, 0, null);

        }
    }

    private boolean readStringFromCache(final RequestData requestData) {
        // Same lookup as readJsonFromCache, but the text goes to handleStringResponse with
        // fromCache true; a parse failure there is reported to the newsfeed screen and the cache
        // entry is kept.
        boolean cachedReading = false;
        String data;

        if (cacheableEndpoints.contains(requestData.getEndpoint())) {

            String cacheKey = getCacheKey(requestData);

            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + " reading file start", 6);
            data = CacheManager.readCache(UserData.getInstance().getField("country"), cacheKey, getResponseCharset(requestData.getEndpoint()));
            BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + " reading file end", 6);

            if (data != null && !data.equals("")) {

                final String finalData = data;

                new Thread(new Runnable() {

                    public void run() {

                        BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + "Parse String - start", 6);
                        handleStringResponse(requestData, finalData, true);
                        BKTSEventLogger.log("Cache performance", requestData.getEndpoint() + "Parse String - end", 6);
                    }
                }).start();

                cachedReading = true;
            }
        }
        return cachedReading;
    }

    /**
     * Get a cache key for this request: the endpoint, or the full URL for newsfeed requests
     *
     * @return cacheKey data string
     */
    private String getCacheKey(RequestData requestData) {

        // All newsfeeds share one endpoint constant, so each feed is keyed by its own URL: two
        // feeds with different URLs get separate cache entries and stored ETags.
        String cacheKey = requestData.getEndpoint();

        if ("NEWSFEED_RSS_TYPE_1".equals(requestData.getEndpoint())) {
            cacheKey = requestData.getUrl();//this is actually the full URL
        }

        return cacheKey;
    }

    /**
     * Charset used to decode the response of the given endpoint: ISO-8859-1 for some feeds and the navigation list,
     * UTF-8 otherwise.
     */
    public String getResponseCharset(final String requestDaataEndod) {

        // Matches on the exact string passed in, so the feed URLs only reach the ISO-8859-1 branch
        // when a caller passes the URL itself rather than an endpoint constant.
        String charset;
        if ("http://inspiration.goreapparel.com/feed/atom/".equals(requestDaataEndod)
                || "http://www.wigglehighfive.com/feed/".equals(requestDaataEndod)
                || "http://www.garmin.blogs.com/ukpr/fitness.xml".equals(requestDaataEndod)
                || "http://www.garmin.blogs.com/ukpr/outdoor.xml".equals(requestDaataEndod)) {

            charset = "ISO-8859-1";
        } else if ("/api/list".equals(requestDaataEndod)) {
            charset = "ISO-8859-1";
        } else {
            charset = "UTF-8";
        }

        return charset;
    }

    /**
     * Read cached data when offline for supported endpoints, otherwise queue a HEAD request to check the cache.
     */
    public void submitRequest(RequestData request) {

        // Offline, only the newsfeed, the two config endpoints and recent orders are served from
        // cache, and only a newsfeed with nothing cached is reported as failed. Other endpoints
        // still go through the HEAD step below when offline, and its failure reaches
        // handleVolleyError.
        if (request == null) {
            BKTSEventLogger.log(logTag, "No request details supplied", 21);
        } else if (!isNetworkAvailable() && ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())
                || "http://www.wigglestatic.com/presentation/app/config/config-brands.json".equals(request.getEndpoint())
                || "http://www.wigglestatic.com/presentation/app/config/config.json".equals(request.getEndpoint())
                || getRecentOrdersPath().equals(request.getEndpoint()))) {

            boolean fromCache = tryReadFromCache(request);
            if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint()) && !fromCache) {
                notifyNewsfeed(request, false);
            }
        } else {

            String fullUrl = buildRequestUrl(request);
            ConcurrentHashMap<String, String> headerParams = buildHeaders(request);
            // The HEAD request carries the same URL, headers and body as the real one; its reply
            // goes to checkCacheFreshness, which calls request.submit() when fresh data is needed.
            queueFullRequest(request, fullUrl, buildPostBody(request), headerParams, buildHttpParams(request), buildFileParams(request), true);
        }
    }

    /**
     * Request the recent orders, reading them from the cache if possible.
     */
    public void requestRecentOrders(Context context, ON_RESPONSE_ACTION action) {

        // The caller's action is kept only when the orders come from cache; a network fetch is
        // switched to RETRIEVE_ORDERS_AFTER_AUTHENTICATION before submit().
        RequestData request = new RequestData(context, null, getRecentOrdersPath(), Request.Method.GET, null, null, action);
        if (!tryReadFromCache(request)) {
            request.setResponseAction(ON_RESPONSE_ACTION.RETRIEVE_ORDERS_AFTER_AUTHENTICATION);
            request.submit();
        }
    }

    /**
     * Send the request with the method matching its endpoint.
     */
    public void dispatchNetworkRequest(RequestData request) {

        // Offline, the cache is tried without checking its result, the waiting screen gets status
        // 0 and a No network message is shown, whether or not cached data was found.
        if (request == null) {
            BKTSEventLogger.log(logTag, "No request details supplied", 21);
        } else if (!isNetworkAvailable()) {

            tryReadFromCache(request);
            notifyActivityOfResult(request, 0, null);
            AppUtils.showMessage("No network!", true);
        } else {

            String fullUrl = buildRequestUrl(request);
            // The requested URL is shown whenever debugMode is non-empty or the app is not in live
            // mode.
            if (!"".equals(AppUtils.debugMode) || !AppUtils.isLiveMode()) {
                AppUtils.showMessage("Requesting:\n" + fullUrl, false);
            }
            ConcurrentHashMap<String, String> headerParams = buildHeaders(request);
            ConcurrentHashMap<String, String> postParams = buildPostBody(request);
            CustomHttpParams httpParams = buildHttpParams(request);
            Map<String, File> fileParams = buildFileParams(request);

            // Newsfeed and feedback are matched by endpoint before the method is looked at, so a
            // feedback POST goes as form parameters rather than JSON; other POSTs get a JSON body
            // and everything else, GET included, a full multipart request.
            if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) { //handle this response with an RSS parser

                sendStringRequest(request, fullUrl);

            } else if (AppRequestHandler.feedbackEndpoint.equals(request.getEndpoint())) { //send native POST params

                sendParamsRequest(request, fullUrl, headerParams, postParams);

            } else if (Request.Method.POST == request.getMethod()) { //JSON POST request

                JSONObject jsonObject = buildJsonBody(request, postParams);

                sendJsonRequest(request, jsonObject, fullUrl, postParams, headerParams);

            } else if (Request.Method.GET == request.getMethod()) { //GET / OPTIONS

                queueFullRequest(request, fullUrl, postParams, headerParams, httpParams, fileParams, false);

            } else {// fallback method for DELETE, DOWNLOAD etc.
                queueFullRequest(request, fullUrl, postParams, headerParams, httpParams, fileParams, false);
            }
        }
    }


    public boolean loadLocalRawData(RequestData requestData) {

        boolean localReading = false;
        String data;

        // Chooses the bundled navigation JSON for local_data from the user's country and the
        // device language. With the de country code and language en the Germany file is used. With
        // the de code and language de every check passes over it and top_level_navigation is used.
        // Language de with the UK code keeps this initial file, since no branch matches.
        int resourceId = R.raw.top_level_navigation_english_non_english_locale;
        String currentDeviceLocaleLang = Locale.getDefault().getLanguage();
        Locale spanishLocale = new Locale("es", "ES");
        Locale swedishLocale = new Locale("sv", "SE");
        Locale dutchLocale = new Locale("nl", "NL");

        if ("local_data".equals(requestData.getEndpoint())) {
            // Each country file for France, Spain, Italy, China and Japan is used only when the
            // device language differs from that country's language.
            if (!Locale.FRENCH.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_fr).equals(UserData.getInstance().getField("country"))) {

                resourceId = R.raw.top_level_navigation_country_france_non_french_locale;

            } else if (!spanishLocale.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_es).equals(UserData.getInstance().getField("country"))) {

                resourceId = R.raw.top_level_navigation_country_spain_non_spanish_locale;

            } else if (!Locale.ITALIAN.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_it).equals(UserData.getInstance().getField("country"))) {

                resourceId = R.raw.top_level_navigation_country_italy_non_italian_locale;

            } else if (!Locale.CHINESE.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_cn).equals(UserData.getInstance().getField("country"))) {

                resourceId = R.raw.top_level_navigation_country_china_non_chinese_locale;

            } else if (!Locale.JAPANESE.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_jp).equals(UserData.getInstance().getField("country"))) {

                resourceId = R.raw.top_level_navigation_country_japan_non_japanese_locale;

            } else if (Locale.ENGLISH.getLanguage().equals(currentDeviceLocaleLang) ||
                    !(requestData.getContext().getString(R.string.str_locale_country_iso_code_uk).equals(UserData.getInstance().getField("country")) ||
                            requestData.getContext().getString(R.string.str_locale_country_iso_code_us).equals(UserData.getInstance().getField("country")) ||
                            requestData.getContext().getString(R.string.str_locale_country_iso_code_au).equals(UserData.getInstance().getField("country")) ||
                            requestData.getContext().getString(R.string.str_locale_country_iso_code_nz).equals(UserData.getInstance().getField("country")))) {

                // Germany, Sweden and the Netherlands are only checked when the device language is
                // English or the country is outside the UK, US, AU and NZ codes; when that outer
                // test fails the initial file stays.
                if (!Locale.GERMAN.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_de).equals(UserData.getInstance().getField("country"))) {

                    resourceId = R.raw.top_level_navigation_country_germany_non_german_locale;

                } else if (!swedishLocale.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_se).equals(UserData.getInstance().getField("country"))) {

                    resourceId = R.raw.top_level_navigation_country_sweden_non_swedish_locale;

                } else if (!dutchLocale.getLanguage().equals(currentDeviceLocaleLang) && requestData.getContext().getString(R.string.str_locale_country_iso_code_nl).equals(UserData.getInstance().getField("country"))) {

                    resourceId = R.raw.top_level_navigation_country_dutch_non_dutch_locale;

                } else {
                    //Default resource file
                    resourceId = R.raw.top_level_navigation;
                }
            }
        } else {

            resourceId = 0;
        }

        InputStream is;
        try {
            is = requestData.getContext().getResources().openRawResource(resourceId);
            if (is != null) {
                // Files are read as ISO-8859-1, except for the China and Japan codes, which use
                // UTF-8; readLine drops line breaks, which the JSON text does not need.
                String responseCharset = "ISO-8859-1"; //Default charset
                String countryCode = UserData.getInstance().getField("country");
                if (requestData.getContext().getString(R.string.str_locale_country_iso_code_cn).equals(countryCode) ||
                        requestData.getContext().getString(R.string.str_locale_country_iso_code_jp).equals(countryCode)) {
                    responseCharset = "UTF-8";

                }
                InputStreamReader inputreader = new InputStreamReader(is, responseCharset);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                StringBuilder text = new StringBuilder();
                while ((line = buffreader.readLine()) != null) {
                    text.append(line);
                }
                is.close();
                data = text.toString();
            } else {
                data = "";
            }
        } catch (IOException e) {

            // A read failure returns false without telling any screen.
            BKTSEventLogger.log(logTag, "Can not read raw resource for " + resourceId + " due to " + e.toString(), 16);
            return localReading;
        }

        if (data != null && !"".equals(data)) {

            // Parsing and routing run on a new thread with fromCache true, so processJsonResponse
            // sends local_data to handleLocalNavigation; true is returned before that finishes,
            // and a JSON error is only logged.
            final String getJsonData = data;

            new Thread(new Runnable() {

                public void run() {
                    try {
                        BKTSEventLogger.log(logTag, requestData.getEndpoint() + "Build JSON from String - start", 6);
                        final JSONObject finalJObj = new JSONObject(getJsonData);
                        BKTSEventLogger.log(logTag, requestData.getEndpoint() + "Build JSON from String - end", 6);

                        BKTSEventLogger.log(logTag, requestData.getEndpoint() + "Parse JSON - start", 6);
                        processJsonResponse(requestData, finalJObj, true);
                        BKTSEventLogger.log(logTag, requestData.getEndpoint() + "Parse JSON - end", 6);

                    } catch (JSONException e) {

                        BKTSEventLogger.log(logTag, "Error getting Data from raw resource: " + e.toString(), 21);
                    }
                }
            }).start();

            localReading = true;
        }

        return localReading;
    }

    /**
     * Method to determine whether a network is available.
     *
     * @return Boolean true if a connection is available.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager cm =
                (ConnectivityManager) ApplicationContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as offline; otherwise the answer is NetworkInfo.isConnected(),
        // which is false while a connection is still being set up.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork == null ? false : activeNetwork.isConnected();

    }


    public String getBaseUrl() {

        // Both server URLs pass through AppUtils.formatUrl; buildApiUrl appends /api to the value
        // returned here.
        String baseUrl = AppUtils.formatUrl(prodServerUrl);
        String.format(baseUrl, SessionManager.getInstance().getLocale().getCountry());

        //use the staging server outside live mode
        if (!AppUtils.isLiveMode()) {
            baseUrl = AppUtils.formatUrl(stagingServerUrl);
        }
        return baseUrl;
    }
}
