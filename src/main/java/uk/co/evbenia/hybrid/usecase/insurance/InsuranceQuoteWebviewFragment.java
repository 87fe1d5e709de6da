/*
 * Hosts a WebView that loads the quote URL taken from the fragment arguments, and moves that
 * WebView between sitting directly in the container and sitting inside a ScrollView, depending on
 * the resource URLs seen while pages load. Arguments are read in onCreate. onViewCreated then runs
 * initViews, bindViews and setupWebView, which attaches the WebView and starts the load. The
 * shared webViewClient sends each navigation through handleUrl: no network shows an error dialog,
 * supported domains exit through LegalActivity, call, map and mail schemes open externally, and
 * PDFs open in a viewer. Page progress drives LegalActivity's progress bar, so that activity's
 * static instance must exist while pages load. A static field keeps the most recently created
 * fragment for getInstance.
 */
package uk.co.evbenia.hybrid.usecase.insurance;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class InsuranceQuoteWebviewFragment extends Fragment {

    /**
     * Required argument key: onCreate throws IllegalArgumentException when the arguments bundle
     * lacks it.
     */
    public static final String CALLING_ACTIVITY = "CALLING_ACTIVITY";
    /**
     * Argument key for the start URL. onCreate copies it into productUrl without a presence check,
     * and configureWebView calls startsWith on that value, so the key must be supplied.
     */
    public static final String INSURANCE_PRODUCT_QUOTELINE_URL = "INSURANCE_PRODUCT_QUOTELINE_URL";

    // ============================================================================================
    // START Static Methods

    public static String getLogTag() {
        return "InsuranceFragmentQuoteline";
    }

    // END Static Methods
    // ============================================================================================

    //region Fields
    private static InsuranceQuoteWebviewFragment instance;
    /**
     * Set in onAttach from the host context. Attaching to a context that is not a MessageListener
     * throws a RuntimeException.
     */
    MessageListener selfCloseListener;

    //region View Items
    RelativeLayout container;
    /**
     * Shows the URL of each page as it starts loading. bindViews decides whether it is visible.
     */
    TextView currentLinkView;
    //endregion


    //region Activity parameters
    String callingActivity = "";
    /**
     * The default is overwritten in onCreate with the argument value before configureWebView reads
     * it.
     */
    String productUrl = "about:blank";

    /**
     * Created in setupWebView and destroyed in onDestroyView. At any time its parent is either the
     * container or the scrollView, never both.
     */
    WebView webView;
    /**
     * Wrapper that holds the WebView only while showWebviewInScrollView is in effect. It is
     * attached to the container only in that state.
     */
    ScrollView scrollView;

    //endregion

    //endregion

    private void showLoadError(String url) {
        // The dialog is shown through the activity's support fragment manager, so the fragment
        // must be attached when handleUrl calls this. The last button label is passed as an empty
        // string.
        ConfirmDialogFragment dialog = new ConfirmDialogFragment(getActivity(),
                getString(R.string.hybridActivity_webview_load_error_title),
                getString(R.string.hybridActivity_webview_load_error_message),
                getString(R.string.hybridActivity_webview_load_error_ok_button).toUpperCase(),
                "");
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_WEBVIEW_LOAD_ERROR");
    }

    /**
     * Returns the fragment most recently created. It is null before any onCreate and after that
     * fragment's onDestroy.
     */
    public static InsuranceQuoteWebviewFragment getInstance() {
        return instance;
    }

    /**
     * Called for every resource the WebView loads. The three checks are independent ifs, not
     * else-ifs, so if one URL matched several patterns the last matching branch would decide the
     * layout.
     */
    private void handlePaymentUrl(String url) {

        // A matching frame resource wraps the WebView in the ScrollView and scrolls it to the top.
        if (url.contains("https://checkout.paypal.com/pwpp/") && url.contains("/html/braintree-frame.html#")) {
            Logger.log(getLogTag(), url, Log.ERROR);
            showWebviewInScrollView();
        }
        // A matching cancel-frame resource puts the WebView back directly in the container.
        if (url.contains("https://checkout.paypal.com/pwpp/") && url.contains("/html/cancel-frame.html?")) {
            Logger.log(getLogTag(), url, Log.ERROR);
            showStandardWebview();

        }
        // A matching authorize call also restores the plain layout.
        if (url.contains("https://www.paypal.com/webapps/hermes/api/checkout/") && url.contains("/session/authorize")) {
            Logger.log(getLogTag(), url, Log.ERROR);
            showStandardWebview();
        }

    }

    /**
     * Both views must exist before showStandardWebview touches them, and the container must
     * already be bound by bindViews. configureWebView runs last because it starts the load, so the
     * first callbacks find the WebView already attached.
     */
    private void setupWebView() {

        webView = new WebView(getActivity());
        scrollView = new ScrollView(getActivity());

        showStandardWebview();

        configureWebView();

    }

    private void applyTypeface() {
        // The regular face comes from the shared FontManager singleton.
        currentLinkView.setTypeface(FontManager.getInstance().regular);
    }


    /**
     * Installs the clients, enables JavaScript, extends the user agent, normalises productUrl and
     * starts loading it. Call it only once the WebView is attached.
     */
    private void configureWebView() {

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false means no new window is created; the user only sees a message.
                AppUtils.showMessage("new window", false);
                return false;
            }

            // This has no @Override annotation, but its signature matches
            // WebChromeClient.onProgressChanged, so it still overrides it. Each step shows the bar
            // and sets its value. For example, progress 40 shows the bar at 40, and progress 100
            // hides it.
            public void onProgressChanged(WebView view, int progress) {

                // There is no null check here, unlike onPause and onStart.
                LegalActivity.getInstance().getProgressBar().setVisibility(View.VISIBLE);
                LegalActivity.getInstance().getProgressBar().setProgress(progress);

                if (progress == 100) {
                    LegalActivity.getInstance().getProgressBar().setVisibility(View.GONE);
                }
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        String userAgent = webView.getSettings().getUserAgentString();

        // Remote debugging of web contents is turned on only on KitKat or later, and only for
        // debuggable builds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The formatted string resource, filled with the app version name, is appended to the
        // WebView's default user agent rather than replacing it.
        userAgent += String.format(getString(R.string.str_browser_header_user_agent_value), AppUtils.getAppVersionName());

        webView.getSettings().setUserAgentString(userAgent);


        if (!productUrl.startsWith("https://") && !productUrl.startsWith("http://")) {
            productUrl = "http://" + productUrl;
        }
        webView.loadUrl(productUrl);

    }

    /**
     * The scroll is posted so it runs after the view hierarchy has processed the newly added
     * WebView. Scrolling immediately could act on a layout that is not yet measured.
     */
    private void scrollToTop() {
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }


    /**
     * Both parents are emptied first so the WebView is detached from wherever it was. Adding a
     * view that still has a parent throws IllegalStateException.
     */
    private void showStandardWebview() {

        container.removeAllViews();
        scrollView.removeAllViews();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        container.addView(webView);
        Logger.log(getLogTag(), "useStandardWebview", Log.ERROR);
    }


    /**
     * Same detach-first order as showStandardWebview. The scrollView joins the container before
     * the WebView is placed inside it.
     */
    private void showWebviewInScrollView() {


        container.removeAllViews();
        scrollView.removeAllViews();

        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutparams);

        container.addView(scrollView);
        scrollView.addView(webView);
        scrollToTop();


        Logger.log(getLogTag(), "putWebviewInsideScrollview", Log.ERROR);
    }

    // true while the webview is hosted inside the scroll view
    private boolean isWebviewInScrollView() {
        // getParent is null when the WebView is detached, and instanceof is false for null, so
        // that case reads as not in the scroll view.
        ViewGroup parent = (ViewGroup) webView.getParent();
        return (parent instanceof ScrollView);
    }

    // ============================================================================================
    // START Instance Methods

    public void initViews(View view) {
        // bindViews must come first because it assigns currentLinkView, which applyTypeface uses.
        bindViews(view);
        applyTypeface();
    }

    /**
     * Assigned as a field initializer, so it already exists when configureWebView installs it.
     */
    WebViewClient webViewClient = new WebViewClient() {


        // If no app can handle the intent, the URL is only logged and nothing is shown to the
        // user.
        private void openExternalUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.log(getLogTag(), "No activity to open: " + url, Log.ERROR);
            }
        }

        // Handle urls based on their type
        private boolean handleUrl(WebView view, String url) {

            if (!AppUtils.isNetworkAvailable()) {
                showLoadError(url);
                // Halts the page already in progress, since this path can run from onPageStarted.
                view.stopLoading();
                return true;
            } else if (AppUtils.isSupportedDomain(Uri.parse(url).getHost())) {
                // Supported domains are handled by the activity instead of this webview
                LegalActivity.getInstance().exitToShop();
                return true;
            } else if (url.startsWith("callto:") || url.startsWith("tel:") || url.startsWith("geo:") || url.startsWith("mailto:")) {
                // Let the system open this with an appropriate handler
                openExternalUrl(url);
                return true;
            } else if (AppUtils.isPdfUrl(url)) {

                // Tries an installed PDF viewer first. If none exists, the WebView loads the
                // hosted document viewer with the PDF URL appended as given, without encoding.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    webView.loadUrl("https://docs.google.com/viewer?url=" + url);
                }

                return true;
            }

            // Any other URL returns false and loads normally in the WebView.
            return false;
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.log(getLogTag(), "onLoadResource: " + url, Log.ERROR);

            // Every subresource URL is checked, so layout switches can happen in the middle of a
            // page.
            handlePaymentUrl(url);

            super.onLoadResource(view, url);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.log(getLogTag(), "onPageFinished: " + url, Log.ERROR);
        }

        // Each new page start resets the layout to the plain container. Any scroll wrapping lasts
        // only until the next navigation, unless a later resource matches again.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log(getLogTag(), "onPageStarted: " + url, Log.ERROR);

            if (isWebviewInScrollView()) {
                showStandardWebview();
            }

            // The text is updated even when the view is hidden.
            currentLinkView.setText(url);

            // URLs loaded through loadUrl, such as productUrl, do not pass through
            // shouldOverrideUrlLoading, so they are routed through handleUrl here as well.
            handleUrl(view, url);
        }


        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request == null) {
                return;
            }
            Uri url = request.getUrl(); // don't throw an NPE
        }


        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse error) {
            if (request == null) {
                return;
            }
            Uri url = request.getUrl(); // don't throw an NPE
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Maps the primary certificate error to a message resource. Any code not listed falls
            // to the generic default.
            int messageDialog;
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    // The date of the website's certificate is invalid, either the site isn't valid yet, or the cert has expired
                    messageDialog = R.string.notification_error_ssl_date_invalid;
                    break;
                case SslError.SSL_EXPIRED:
                    // The site's certificate has expired
                    messageDialog = R.string.notification_error_ssl_expired;
                    break;
                case SslError.SSL_IDMISMATCH:
                    // The host name on the website's certificate does not match
                    messageDialog = R.string.notification_error_ssl_idmismatch;
                    break;
                case SslError.SSL_INVALID:
                    // Some other error occurred with website's certificate
                    messageDialog = R.string.notification_error_ssl_invalid;
                    break;
                case SslError.SSL_NOTYETVALID:
                    // The site's certificate isn't yet valid
                    messageDialog = R.string.notification_error_ssl_not_yet_valid;
                    break;
                case SslError.SSL_UNTRUSTED:
                    // The site's certificate isn't trusted
                    messageDialog = R.string.notification_error_ssl_untrusted;
                    break;
                default:
                    messageDialog = R.string.notification_error_ssl_cert_invalid;
                    break;
            }

            // The load is cancelled for every certificate error. The dialog only informs the user,
            // and its single button leaves through LegalActivity's back handling.
            handler.cancel();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.ssl_security_title));
            builder.setMessage(messageDialog);
            builder.setNegativeButton(getString(R.string.ssl_security_message_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    LegalActivity.getInstance().onBackPressed();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning null lets the WebView fetch every request itself.
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // The request-based overload forwards to the String overload, so both API levels share
            // the same handleUrl path.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log(getLogTag(), "shouldOverrideUrlLoading: " + url, Log.ERROR);

            return handleUrl(view, url);
        }
    };

    /**
     * Must run before setupWebView, which needs container. currentLinkView starts hidden.
     */
    public void bindViews(View view) {

        container = (RelativeLayout) view.findViewById(R.id.insuranceQuoteWebview_lytWebviewContainer);
        currentLinkView = (TextView) view.findViewById(R.id.insuranceQuoteWebview_tvCurrentLink);
        currentLinkView.setVisibility(View.GONE);

        // The link view is shown when a test server URL is set or the app is not ready.
        if (!"".equals(AppUtils.testServerUrl) || !AppUtils.isReady()) {
            currentLinkView.setVisibility(View.VISIBLE);
        }

        setupWebView();


    }

    /**
     * Valid only after onViewCreated has created the WebView. After onDestroyView, the field still
     * refers to a destroyed WebView.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    // END Instance Methods
    // ============================================================================================


    // ============================================================================================
    // START Fragment Life Cycle Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            selfCloseListener = (MessageListener) context;
        } catch (ClassCastException e) {
            // Note that the message uses getActivity rather than the context that failed the cast.
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // getInstance returns the most recently created fragment. onDestroy clears it.
        instance = this;

        // The fragment must be created with an arguments bundle; a null bundle fails on
        // containsKey.
        Bundle bundle = getArguments();
        if (!bundle.containsKey(CALLING_ACTIVITY)) {
            throw new IllegalArgumentException("The " + CALLING_ACTIVITY + " must be passed as extra for the intent. " +
                    "The content of the extras is " + bundle);
        }
        this.callingActivity = bundle.getString(CALLING_ACTIVITY);
        this.productUrl = bundle.getString(INSURANCE_PRODUCT_QUOTELINE_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.insurance_quote_webview, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // webView is null only if the view was never set up. The WebView is removed from both
        // possible parents and stopped before destroy.
        if (webView != null) {
            container.removeAllViews();
            scrollView.removeAllViews();
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static is cleared only if it still points to this fragment, so destroying an older
        // instance does not clear a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the bar on pause, because a load left in progress would otherwise keep it visible.
        if (LegalActivity.getInstance() != null) {
            LegalActivity.getInstance().getProgressBar().setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the bar on start. onProgressChanged hides it again when a load reaches 100.
        if (LegalActivity.getInstance() != null) {
            LegalActivity.getInstance().getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // This is where the WebView is created and the first load begins.
        initViews(rootView);
    }

    // END Fragment Life Cycle Methods
    // ============================================================================================


}
