/*
 * Hosts a WebView that shows shop pages inside a tabbed activity, picks the first page from the
 * view id and target URL passed in its arguments, and keeps the app's user preferences in step
 * with what the pages do. onCreate reads the arguments, and onViewCreated binds the views and
 * configures the WebView; that setup ends by clearing the cache and calling navigateForMenu, so
 * the first load starts while the view is being created. loadUrl, used by navigation, reload and
 * the preference checks, records the URL in pendingUrl and loadTargetUrl and writes the session
 * cookie before loading. The WebViewClient diverts phone, map, mail, PDF and login URLs. After
 * each page finishes, it updates breadcrumbs and the basket count, copies currency, destination
 * and language from the customer cookie or query string into AppUser, and switches store when the
 * host's domain changes. Static fields keep the most recently created fragment, which getInstance
 * returns.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.events;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.NestedWebView;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

@SuppressLint("NewApi")
public class WebShopFragment extends Fragment {

    /**
     * Argument keys: CALLER_KEY holds the view id that opened the fragment and LOAD_TARGET_URL_KEY
     * an explicit start URL; onCreate reads both, with defaults of 0 and an empty string.
     */
    public static String CALLER_KEY = "WEB_VIEW_CALLER";
    public static String LOAD_TARGET_URL_KEY = "LOAD_TARGET_URL";
    public static String BREADCRUMB_TEXT_KEY = "BREADCRUMB_TEXT";

    // <editor-fold ** globals **>
    String callingActivity = "";

    /**
     * The host context, cast in onAttach; attaching to a context that doesn't implement
     * MessageListener fails at once.
     */
    MessageListener listener;
    private NestedWebView webView;
    ProgressBar progressBar;
    TextView breadcrumbView;
    TextView currentLinkView;
    private TextView errorView;
    private RelativeLayout pleaseWaitLayout;
    private ImageView pleaseWaitImage;

    /**
     * Set in onCreate: instance for every newly created fragment, plus one of the other two
     * depending on whether the usage is "webView". A later fragment replaces an earlier one, so
     * these hold the most recently created fragment, not necessarily the visible one.
     */
    private static WebShopFragment instance = null;
    private static WebShopFragment shopInstance = null;
    private static WebShopFragment webViewInstance = null;


    /**
     * URL of the last explicit load, or the return URL after a login redirect; updateBreadcrumb
     * leaves the breadcrumb alone for it, and loadPendingUrl replays it and clears it.
     */
    String pendingUrl;
    /**
     * View id of the button or tab that opened this fragment; navigateForMenu and
     * getBreadcrumbText switch on it, and 0 matches none of their cases.
     */
    int caller = 0;
    /**
     * Starts as the URL from the arguments and is overwritten by each loadUrl, so reload repeats
     * the latest explicit load; navigateForMenu uses it when no case supplies its own URL.
     */
    String loadTargetUrl = "";
    String fragmentUsage = "";
    String lastUrl = "";
    /**
     * Set by markClearHistory and consumed by the next onPageFinished.
     */
    boolean clearHistoryOnFinish = false;

    // </editor-fold ** globals **>

    // <editor-fold ** Fragment boilerplate **>

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (MessageListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the argument checks, so getInstance returns this fragment even if
        // onCreate then throws.
        instance = this;

        Bundle arguments = getArguments();

        // Both keys are mandatory; a missing one throws, and the message dumps the whole Bundle to
        // show what was passed.
        if(!arguments.containsKey("CALLING_ACTIVITY")) {
            throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " + arguments);
        }

        if(!arguments.containsKey("CONST_FRAGMENT_USAGE")) {
            throw new IllegalArgumentException("The CONST_FRAGMENT_USAGE must be passed as extra for the intent. The content of the extras is " + arguments);
        }

        callingActivity = arguments.getString("CALLING_ACTIVITY");
        fragmentUsage = arguments.getString("CONST_FRAGMENT_USAGE");

        // Any usage other than "webView", including "webShop" or an unknown value, registers as
        // the shop instance.
        if("webView".equals(fragmentUsage)) {
            webViewInstance = this;
        }
        else {
            shopInstance = this;
        }

        caller = arguments.getInt(CALLER_KEY, 0);
        loadTargetUrl = arguments.getString(LOAD_TARGET_URL_KEY, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_shop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding the views also configures the WebView and starts the first load, so by the end
        // of this call a page is already loading.
        initViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // </editor-fold ** Fragment boilerplate **>

    // <editor-fold ** class functions **>

    public void bindViews(View rootView) {

        webView = rootView.findViewById(R.id.main_webView);
        progressBar = rootView.findViewById(R.id.main_pbLoadProgress);
        breadcrumbView = rootView.findViewById(R.id.main_tvBreadcrumb);
        errorView = rootView.findViewById(R.id.main_tvErrorMessage);
        pleaseWaitLayout = rootView.findViewById(R.id.main_lytPleaseWait);
        pleaseWaitImage = rootView.findViewById(R.id.main_ivPleaseWait);

        currentLinkView = rootView.findViewById(R.id.hybridActivity_tvCurrentLink);
        currentLinkView.setVisibility(View.GONE);
        // The current-link label, which onPageStarted fills with each URL, is shown whenever a
        // test server URL is set or AppUtils reports it isn't ready.
        if(!"".equals(AppUtils.testServerUrl) || !AppUtils.isReady())
            currentLinkView.setVisibility(View.VISIBLE);

        // Must come after the lookups above: setup uses webView, and the load it starts triggers
        // callbacks that write to currentLinkView and breadcrumbView.
        initWebView();
    }

    /**
     * The fragment's only WebViewClient, installed by setupWebView; its callbacks drive URL
     * diversion, breadcrumbs, cookie syncing and store switching.
     */
    WebViewClient webViewClient = new WebViewClient() {

        // First URL seen by onPageStarted for the current load; onPageFinished compares the final
        // URL with it to log redirects, then resets it to null for the next load.
        String redirectUrl = null;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        // Returns true when the URL was handled here and must not load in the WebView. Checks run
        // in order: offline, external scheme, login page, PDF; anything else returns false.
        // Example: an https page whose path contains /Account/LogOn matches the lowercase login
        // check and goes to handleLoginRequired.
        private boolean handleUrl(WebView view, String url) {

            // Offline: the activity shows its load error and the current load stops.
            if(!AppUtils.isNetworkAvailable()) {
                TabbedHybridActivity.getInstance().showWebViewLoadError(url);
                view.stopLoading();
                return true;
            }
            else
                setPleaseWaitVisible(false);

            // The schemes are matched as substrings anywhere in the URL, and the URL is handed to
            // whatever app handles ACTION_VIEW for it.
            if(url.contains("callto:") || url.contains("tel:") || url.contains("geo:") || url.contains("mailto:")) {
                openExternal(url);
                return true;
            }
            else if(url.toLowerCase().contains("myaccount/logon")
                    || url.toLowerCase().contains("account/logon")
                    || url.toLowerCase().contains("checkout/logon")) {
                handleLoginRequired(url);
                return true;
            }
            else if(AppUtils.isPdfUrl(url)) {
                // A PDF viewer app gets the URL first; if none is installed, the WebView opens the
                // file through an online document viewer, with the original URL encoded as a query
                // parameter.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");

                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    webView.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                }

                return true;
            }
            else
            return false;
        }

        private void openExternal(String url) {
            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload: links the WebView would follow pass through handleUrl, and a
            // true result cancels the navigation.
            return handleUrl(view, url);
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse) {

            if(request != null) {
                request.getUrl();
            }
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

            if(req != null) {
                req.getUrl();
            }
        }

        // Legacy error callback: loading about:blank in place of the failed page hides the
        // WebView's default error page, and that blank page still runs through onPageFinished.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            view.loadUrl("about:blank");
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Null lets the WebView fetch every request itself.
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentLinkView.setText(url);
            setBreadcrumb(url);

            // Only the first start of a redirect chain is kept.
            if(redirectUrl == null)
                redirectUrl = url;

            // Runs for every load, including those started by loadUrl, which bypass
            // shouldOverrideUrlLoading, so the same URL rules apply to them; the boolean from
            // handleUrl is ignored here.
            handleUrl(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The callback can arrive after the fragment is detached, when getString would throw,
            // so such finishes are dropped.
            if(!isAdded())
                return;

            // On the Home tab, the activity's breadcrumb shows the home text only at the root
            // page; once there is back history, it shows blank spaces instead.
            boolean isHomePage = R.id.navigation_Home == TabbedHybridActivity.getInstance().getSelectedTabId();
            if(isHomePage) {
                String text = webView.canGoBack()
                        ? "    "
                        : getString(R.string.shop_Home_breadcrumb_text);
                TabbedHybridActivity.getInstance().setBreadcrumb(text);
            }

            if (!url.equals(redirectUrl)) {
                Logger.log("FragmentWebShop", "Detected HTTP redirect " + redirectUrl + "->" + url, 6);
            }
            redirectUrl = null;

            // The cookie sync and the URL checks below can each call loadUrl and start a new load
            // of this URL; the steps after them still run for the page that just finished.
            updateBreadcrumb(view.getTitle(), url);
            updateBasketCookie();
            syncCustomerCookie(AppUtils.localizeUrl(getString(R.string.str_http_header_domain)), url);
            applyUrlSettings(url);


            // Clearing at finish rather than when the load was requested leaves the newly finished
            // page as the only history entry, because clearHistory keeps the current item.
            if(clearHistoryOnFinish) {
                webView.clearHistory();
                clearHistoryOnFinish = false;
            }

            hidePleaseWait();
            // Matched case-insensitively anywhere in the URL; the review prompt is requested with
            // false.
            if(url.toLowerCase().contains("orderthankyou")) {
                TabbedHybridActivity.getInstance().showAppReviewPrompt(false);
            }
        }
    };

    private void applyUrlSettings(String url) {

        // With a test server configured, page URLs never change store or preferences.
        if(!"".equals(AppUtils.testServerUrl))
            return;

        Uri u = Uri.parse(url);

        String fullUrlDomain = u.getHost();
        String currentUserDomain = AppUser.getInstance().getString("store");

        // Pages without a host (about:blank) and insurance product URLs never trigger a store
        // switch or preference reload.
        if(fullUrlDomain == null || ContentfulUtils.isInsuranceProductUrl(url))
            return;

        int j = fullUrlDomain.indexOf(".");
        String urlDomain = fullUrlDomain.substring(j + 1);

        j = currentUserDomain.indexOf(".");
        currentUserDomain = currentUserDomain.substring(j + 1);

        if(!urlDomain.equals(currentUserDomain)) {

            if(!urlDomain.contains("exampleshop"))
                return;
            if(fullUrlDomain.startsWith("www.exampleshopstatic."))
                return;

            // Store switch: saveUriSettings replaces the whole AppUser first, so the country
            // written afterwards lands on the new user; then history is cleared, navigation data
            // is reloaded and the home tab is selected.
            if(AppUtils.isCoreDomain(urlDomain)) {
                saveUriSettings(u);

                TabbedHybridActivity.getInstance().showPleaseWait();
                TabbedHybridActivity.getInstance().popBackStackToEntry(0);
                MenuStore.getInstance().setRootItem(null);
                String country = AppUtils.getCountryForDomain(urlDomain);
                AppUser.getInstance().setString("country", country);
                AppUser.getInstance().putField("country", country);
                webView.clearHistory();
                TabbedHybridActivity.getInstance().loadNavigationData();
                TabbedHybridActivity.getInstance().clickHomeTab();
            }
            else {
                // unsupported store
                TabbedHybridActivity.getInstance().showUnsupportedStoreDialog(urlDomain);
                // Leaves the unsupported page by loading the caller's URL: the last explicitly
                // loaded URL, unless the caller's case supplies its own.
                navigateForMenu(caller);

                return;
            }
        }
        else {
            // Same store: each non-empty query value that differs from AppUser is stored, and any
            // change reloads the page through loadUrl. Example: ?curr=EUR while AppUser holds GBP
            // stores EUR and reloads; an empty ?curr= changes nothing.
            boolean userPrefsChanged = false;

            String value = u.getQueryParameter("curr");
            if(value != null && !"".equals(value) && !value.equals(AppUser.getInstance().getString("curr"))) {
                userPrefsChanged = true;
                AppUser.getInstance().putField("curr", value);
            }

            value = u.getQueryParameter("dest");
            if(value != null && !"".equals(value) && !value.equals(AppUser.getInstance().getString("dest"))) {
                userPrefsChanged = true;
                AppUser.getInstance().putField("dest", value);
            }

            value = u.getQueryParameter("language");

            if(value != null && !"".equals(value) && !value.equals(AppUser.getInstance().getString("language"))) {
                userPrefsChanged = true;
                AppUser.getInstance().putField("language", value);
            }

            if(userPrefsChanged) {
                setPleaseWaitVisible(false);

                loadUrl(url);
            }
        }

    }

    /**
     * Builds a fresh AppUser from the URL alone: store is the full host, country and language come
     * from the domain, and currency and destination come from the query, null when absent. It then
     * becomes the shared instance.
     */
    private void saveUriSettings(Uri u) {
        AppUser newUser = new AppUser();

        String domain = u.getHost();

        newUser.setString("store", domain);
        newUser.setString("country", AppUtils.getCountryForDomain(domain));
        newUser.setString("curr", u.getQueryParameter("curr"));
        newUser.setString("dest", u.getQueryParameter("dest"));
        newUser.setString("language", AppUtils.getLanguageForDomain(domain));

        AppUser.getInstance().setInstance(newUser);
    }

    /**
     * Handles the UI changes to show Load in process
     * @param visible User visible
     */
    private void setPleaseWaitVisible(boolean visible) {
        // Only true does anything; hiding is done by hidePleaseWait, so a call with false leaves
        // the overlay as it is.
        if(!visible) {
            return;
        }

        if(pleaseWaitLayout != null)
            pleaseWaitLayout.setVisibility(View.VISIBLE);

        if(pleaseWaitImage != null)
            AppUtils.startFloatingAnimation(getActivity(), pleaseWaitImage);
    }

    /**
     * Derives the breadcrumb from the page title, keeping the text after the last "|". Example:
     * "Road Bikes | Cycling | Store" becomes "Store". A null or empty title leaves the breadcrumb
     * unchanged.
     */
    private void updateBreadcrumb(String pageTitle, String url) {

        // the explicitly loaded URL keeps its breadcrumb
        if(url.equals(pendingUrl))
            return;

        // The localized home URL with a trailing slash always maps to the home breadcrumb text,
        // whatever the title.
        if(url.equals(AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home)) + "/")) {
            setBreadcrumb(getString(R.string.shop_Home_breadcrumb_text));
            return;
        }

        if(pageTitle == null || "".equals(pageTitle)) {
            return;
        }

        if(pageTitle.contains("|")) {
            pageTitle = pageTitle.substring(pageTitle.lastIndexOf("|"));
            if (pageTitle != null)
                pageTitle = pageTitle.replace("|", "").trim();
        }

        setBreadcrumb(pageTitle);
    }

    /**
     * Stores the return URL for loadPendingUrl. If the user chose to remember credentials, it logs
     * in silently. If the session doesn't remember them, it sends the activity to its logout flow
     * with this fragment registered as pending. If only the session remembers credentials, nothing
     * happens here beyond storing the return URL.
     */
    private void handleLoginRequired(String sourceUrl) {
        // determine return url
        pendingUrl = buildReturnUrl(sourceUrl);

        if(AppUser.getInstance().getBoolean("remember_credentials"))
            submitSilentLogin();
        else if(!AppSession.getInstance().isRememberCredentials()) {
            hidePleaseWait();
            // notify user to login to have access
            TabbedHybridActivity.getInstance().setPendingFragment(instance);
            TabbedHybridActivity.getInstance().onLogout();
        }
    }

    /**
     * Example: .../account/logon?returnUrl=/basket gives the localized https home URL plus
     * /basket. With neither spelling of the parameter, the home URL itself is returned;
     * getQueryParameter returns the decoded value.
     */
    private String buildReturnUrl(String url) {
        Uri u = Uri.parse(url);

        String returnUrl = u.getQueryParameter("returnUrl");

        // just in case ..
        if(returnUrl == null)
            returnUrl = u.getQueryParameter("returnurl");
        if(returnUrl == null)
            returnUrl = "";

        return AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home_https)) + returnUrl;
    }

    /**
     * Stores the text but always hides this view; the breadcrumb the user sees is the activity's,
     * set separately.
     */
    private void setBreadcrumb(String breadcrumb) {
        breadcrumbView.setText(breadcrumb);
        breadcrumbView.setVisibility(View.GONE);
    }

    /**
     * Applies the font overrides.
     */
    private void applyTypeface() {

        breadcrumbView.setTypeface(FontManager.getInstance().regular);
        currentLinkView.setTypeface(FontManager.getInstance().regular);
    }

    private void setupWebView() {
        webView.setWebViewClient(webViewClient);
        // Progress values from 0 to 100 go straight to the activity's load indicator.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                TabbedHybridActivity.getInstance().updateLoadProgress(progress);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String userAgent = webView.getSettings().getUserAgentString();

        // Remote WebView debugging follows the app's debuggable flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean debuggable = (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            webView.setWebContentsDebuggingEnabled(debuggable);
        }

        // The cache is disabled only on exactly KitKat.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // The string resource is a format pattern that takes the app version name; the result is
        // appended to the default user agent.
        userAgent += String.format(getString(R.string.str_browser_header_user_agent_value), AppUtils.getAppVersionName());
        webView.getSettings().setUserAgentString(userAgent);

        onSetupDone();


        // maxDays 0 moves the cutoff to now, so every cache file last modified before this call is
        // deleted.
        clearCache(getActivity(), 0);

        // Starts the first page load, for the caller that opened the fragment.
        navigateForMenu(caller);
    }

    // currently nothing happens here
    private void onSetupDone() {

    }

    /**
     * Logs how many files deleteFilesOlderThan removed from the app's cache directory.
     */
    public static void clearCache(Context ctx, int maxDays) {
        Logger.log("FragmentWebShop", "Deleted " + deleteFilesOlderThan(ctx.getCacheDir(), maxDays) + " cache files", 6);
    }

    /**
     * Reads the basket cookie for the localized header domain and passes its Count field to the
     * activity; getCookieValue can return an empty string or null, and findParamValue receives
     * either unchanged.
     */
    private void updateBasketCookie() {
        String cookieHeader = getCookieValue(AppUtils.localizeUrl(getString(R.string.str_http_header_domain)), getString(R.string.str_http_cookie_wiggle_shopping_basket));
        String basketCount = AppUtils.findParamValue(cookieHeader, "Count", "&", "=");

        TabbedHybridActivity.getInstance().setBasketCount(basketCount);
    }

    private void submitSilentLogin() {
        AppUtils.showMessage("Submitting silent login ..", true);
        setPleaseWaitVisible(false);
        // Registers this fragment as pending with the activity before enqueuing the authenticate
        // request with the current AppUser.
        TabbedHybridActivity.getInstance().setPendingFragment(instance);
        String silentLogin = "/session/authenticate";

        ApiRequest req = new ApiRequest(TabbedHybridActivity.getInstance(), null, silentLogin, 1, AppUser.getInstance(), null, RequestHandler.RequestAction.NO_ACTION);
        req.enqueue();
    }

    /**
     * Removes all old files from the web cache.
     * @param dir local storage path
     * @param maxDays files older than this value gets deleted
     * @return Number of deleted cache files
     */
    static int deleteFilesOlderThan(File dir, int maxDays) {
        // Recursive: a subdirectory's contents are handled first, then the directory itself is
        // deleted like a file if it is old enough, which File.delete only does when it is empty.
        // Example: maxDays 2 puts the cutoff 172800000 ms before now. Any exception stops the walk
        // and keeps the count reached so far.
        if(dir== null || !dir.isDirectory()) {
            return 0;
        }
        int count = 0;
        File[] files = null;

        try {
            files = dir.listFiles();
        } catch (Exception e) {
            Logger.log("FragmentWebShop", "Failed to clean the cache " + e.getMessage(), 21);
            return count;
        }

        // a missing listing fails in the loop and is logged like any other error
        try {
            for (File file : files) {

                if (file.isDirectory()) {
                    count += deleteFilesOlderThan(file, maxDays);
                }

                // Recomputed for each file, so the cutoff moves forward slightly during a long
                // walk.
                long maxAge = new Date().getTime() - (maxDays * 86400000L);
                if (file.lastModified() < maxAge) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        count ++;
                    }
                }
            }
        }
        catch(Exception e) {
            Logger.log("FragmentWebShop", "Failed to clean the cache " + e.getMessage(), 21);
        }

        return count;
    }


    public int getCaller() {
        return caller;
    }

    /**
     * Takes the first ";"-separated entry containing the key as a substring. It returns "" when
     * the domain has no cookies and null when no entry matches. For example, " Basket=Count=2&x=1"
     * becomes "Count=2&x=1", without the leading space.
     */
    public String getCookieValue(String domain, String key) {

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);

        if(cookies == null)
            return "";

        for (String next : cookies.split(";"))
        {
            if (next.contains(key)) {
                return next.trim().replace(key + "=", "");
            }
        }

        return null;
    }

    /**
     * Reads the customer cookie for cookieDomain, copies any non-empty currency, destination and
     * language that differ from AppUser into it, and reloads url when anything changed. A missing
     * cookie header or a missing customer entry returns early.
     */
    public void syncCustomerCookie(String cookieDomain, String url) {

        String cookies = CookieManager.getInstance().getCookie(cookieDomain);

        if(cookies == null)
            return;

        // Value holder for the four fields parsed from the cookie; toString feeds the message
        // shown when preferences change.
        class CustomerCookie {
            private String currency;
            private String destination;
            private String language;
            private String domain;

            public CustomerCookie(String currency, String destination, String language, String domain) {
                this.currency = currency;
                this.destination = destination;
                this.language = language;
                this.domain = domain;
            }

            public String getCurrency() {
                return currency;
            }

            public String getDestination() {
                return destination;
            }

            public String getLanguage() {
                return language;
            }

            public String getDomain() {
                return domain;
            }

            @Override
            public String toString() {
                return "Currency: " + getCurrency() + "; Language: " + getLanguage() + "; Destination: " + getDestination() + "; Domain: " + getDomain();
            }
        }

        CustomerCookie customerCookie = null;

        // Entries are matched by substring and the loop keeps going, so the last matching entry
        // wins. Each entry is split on "&" and fields are recognized by prefix. Example:
        // "Name=Id=7&Cur=EUR&Dest=FR&Language=fr" yields EUR, FR and fr, with the domain left
        // empty.
        for (String next : cookies.split(";")) {
            if(next.contains("WiggleCustomer2")) {
                String domainName = "";
                String language = "";
                String destination = "";
                String currency = "";

                for (String field : next.split("&")) {
                    if(field.startsWith("Cur="))
                        currency = field.replace("Cur=", "");
                    if(field.startsWith("Dest="))
                        destination = field.replace("Dest=", "");
                    if(field.startsWith("Language="))
                        language = field.replace("Language=", "");
                    if(field.startsWith("SiteDomainName="))
                        domainName = field.replace("SiteDomainName=", "");
                }

                customerCookie = new CustomerCookie(currency, destination, language, domainName);
            }
        }

        if(customerCookie == null)
            return;

        boolean userPrefsChanged = false;

        String currency = customerCookie.getCurrency();
        if(currency != null && !"".equals(currency) && !currency.equals(AppUser.getInstance().getString("curr"))) {
            AppUser.getInstance().putField("curr", currency);
            userPrefsChanged = true;
        }

        String destination = customerCookie.getDestination();
        if(destination != null && !"".equals(destination) && !destination.equals(AppUser.getInstance().getString("dest"))) {
            AppUser.getInstance().putField("dest", destination);
            userPrefsChanged = true;
        }

        String language = customerCookie.getLanguage();
        if(language != null && !"".equals(language) && !language.equals(AppUser.getInstance().getString("language"))) {
            AppUser.getInstance().putField("language", language);
            userPrefsChanged = true;
        }

        // the cookie's domain is read but not applied
        customerCookie.getDomain();

        if(userPrefsChanged) {
            AppUtils.showMessage("Customer Cookie found! " + customerCookie.toString(), true);
            setPleaseWaitVisible(false);
            loadUrl(url);
        }
    }

    /**
     * Starts from loadTargetUrl, or from the home shop URL when that is empty. Account and login
     * ids replace it and push a screen event, while Home, order tracking and unmatched ids keep
     * it. Example: caller myAccount_tvHelp loads the help URL and sets the help breadcrumb, even
     * when a target URL was passed.
     */
    public void navigateForMenu(int menuId) {
        // zero falls back to the caller passed in the arguments
        if(menuId == 0) {
            menuId = caller;
        }

        String url = loadTargetUrl;
        if(url == null || "".equals(url)) {
            url = AppUtils.buildUrl(getString(R.string.str_url_wiggle_home), "homeShop");
        }

        switch (menuId) {
            case R.id.navigation_Home:
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.shop_Home_breadcrumb_text));
                break;

            case R.id.startup_btnShop:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "homeShop");
                url = AppUtils.buildUrl(getString(R.string.str_url_wiggle_home), "homeShop");
                break;

            case R.id.navigation_Wishlist:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "homeWishlist");
                url = AppUtils.buildUrl(getString(R.string.str_url_my_wishlist), "homeWishlist");
                break;

            case R.id.login_tvForgotPassword:
            case R.id.userLogin_tvForgotPassword:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_signin), "signinFgtPwd");
                url = AppUtils.buildUrl(getString(R.string.str_url_forgot_password), "signinFgtPwd");
                break;

            case R.id.login_btnRegister:
            case R.id.myAccount_btnRegister:
            case R.id.userLogin_btnRegister:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_signin), "signinRegister");
                url = AppUtils.buildUrl(getString(R.string.str_url_registration), "signinRegister");
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.login_tvRegister));
                break;

            case R.id.myAccount_tvDetails:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "homeMyAccount");
                url = AppUtils.buildUrl(getString(R.string.str_url_my_account), "homeMyAccount");
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.myAccount_tvDetails));
                break;

            case R.id.myAccount_tvContactUs:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "myAccountContactUs");
                url = AppUtils.buildUrl(getString(R.string.str_url_contact_us), "myAccountContactUs");
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.myAccount_tvContactUs));
                break;

            case R.id.myAccount_tvHelp:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "myAccountHelp");
                url = AppUtils.buildUrl(getString(R.string.str_url_help), "myAccountHelp");
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.myAccount_tvHelp));
                break;

            case R.id.myAccount_tvDeliveryDestination:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "myAccountDeliveryDestination");
                url = AppUtils.buildUrl(getString(R.string.str_url_currency), "myAccountDeliveryDestination");
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.myAccount_tvDeliveryDestination));
                break;

            case R.id.myAccount_tvCurrency:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "myAccountCurrency");
                url = AppUtils.buildUrl(getString(R.string.str_url_currency), "myAccountCurrency");
                TabbedHybridActivity.getInstance().setBreadcrumb(getString(R.string.myAccount_tvCurrency));
                break;

            case R.id.startup_lytTrackMyOrder:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "homeTrackOrder");
                TabbedHybridActivity.getInstance().showOrderTracking(false);
                break;
        }

        // An empty URL here can only come from AppUtils.buildUrl; in that case the fragment is
        // hidden instead of loading anything.
        if(url == null || "".equals(url)) {
            TabbedHybridActivity.getInstance().hideFragment(this);
            return;
        }
        if (!url.startsWith("https://") && !url.startsWith("http://"))
            url = "http://" + url;

        loadUrl(url);
    }

    /**
     * Both usage checks compare fragmentUsage exactly, so any other value makes both false.
     */
    public boolean isWebShop() {
        return "webShop".equals(fragmentUsage);
    }

    public boolean isWebView() {
        return "webView".equals(fragmentUsage);
    }

    /**
     * The flag lasts until the next page finishes, so several calls before then lead to a single
     * clear.
     */
    public void markClearHistory() {
        this.clearHistoryOnFinish = true;
    }

    /**
     * Null until the first onCreate; after that, the most recently created fragment of either
     * usage.
     */
    public static WebShopFragment getInstance() {
        return instance;
    }

    public void initViews(View rootView) {
        bindViews(rootView);
        applyTypeface();
    }

    /**
     * Each call refreshes the session cookie through setSessionCookies before the WebView loads,
     * and records the URL so reload and loadPendingUrl can repeat it. Without a WebView, the
     * activity removes this fragment instead.
     */
    public void loadUrl(String url) {
        pendingUrl = url;
        loadTargetUrl = url;
        if(webView != null) {
            webView.loadUrl(url, setSessionCookies());
        }
        else {
            // web view not initialized or detached
            TabbedHybridActivity.getInstance().removeFragment(this);
        }
    }

    public void initWebView() {
        setupWebView();
    }

    public void hidePleaseWait() {
        if(pleaseWaitImage != null)
            AppUtils.clearViewAnimation(getActivity(), pleaseWaitImage);
        if(pleaseWaitLayout != null)
            pleaseWaitLayout.setVisibility(View.GONE);
    }

    /**
     * Navigates to the history stack
     * @return If the load action is queued
     */

    public boolean goBackIfPossible() {
        // Hides the wait overlay in every case, then returns false when there is no WebView or no
        // back history.
        hidePleaseWait();

        if(webView == null)
            return false;

        if(webView.canGoBack()) {
            goBack();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Requires bindViews to have run, since webView is null before that.
     */
    public void goBack() {
        webView.goBack();
    }

    // The user stays in the app: the page the dialog followed is dropped from the back list.
    public void onStoreRedirectCancelled() {
        webView.clearHistory();
    }

    // Loads the current page again, so it gets the session cookie as it is now (e.g. after logout).
    public void reload() {
        loadUrl(loadTargetUrl);
    }

    /**
     * Writes the session cookie as name=token onto the user's store domain, or onto the localized
     * header domain when no store is held, then returns an empty header map for loadUrl to pass
     * along.
     */
    public Map<String, String> setSessionCookies() {

        Map<String, String> extraHeaders = new HashMap<>();

        String customerCookieName = getString(R.string.str_http_cookie_name_customer);
        String customerCookieValue = getString(R.string.str_http_cookie_name_customer_pattern);
        customerCookieValue = String.format(customerCookieValue, AppUser.getInstance().getString("CustomerId"),
                AppUser.getInstance().getString("Discount"), AppUser.getInstance().getString("curr"),
                AppUser.getInstance().getString("dest"), AppUser.getInstance().getString("language"));


        String domain = AppUser.getInstance().getString("store");

        if(domain == null || "".equals(domain)) {
            domain = AppUtils.localizeUrl(getString(R.string.str_http_header_domain));
        }

        String sessionCookieName = getString(R.string.str_http_cookie_name_session);
        String sessionCookieValue = AppUser.getInstance().getString("Token");

        customerCookieName += "=" + customerCookieValue;
        sessionCookieName += "=" + sessionCookieValue;

        CookieManager.getInstance().setCookie(domain, sessionCookieName);
        return extraHeaders;
    }

    public void loadPendingUrl() {
        // loadUrl sets pendingUrl to the same URL, so it is nulled afterwards to make the replay
        // one-shot; with nothing pending, this does nothing.
        if(pendingUrl != null) {
            loadUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * Maps the caller id to its label; register and forgot-password ids from different screens
     * share one label, and any other caller, including 0, gives an empty string.
     */
    public String getBreadcrumbText() {

        int resId;

        switch (caller) {
            case R.id.myAccount_tvDetails:
                resId = R.string.myAccount_tvDetails;
                break;

            case R.id.myAccount_tvContactUs:
                resId = R.string.myAccount_tvContactUs;
                break;

            case R.id.myAccount_tvHelp:
                resId = R.string.myAccount_tvHelp;
                break;

            case R.id.myAccount_tvDeliveryDestination:
                resId = R.string.myAccount_tvDeliveryDestination;
                break;

            case R.id.myAccount_tvCurrency:
                resId = R.string.myAccount_tvCurrency;
                break;

            case R.id.myAccount_btnRegister:
            case R.id.login_btnRegister:
            case R.id.userLogin_btnRegister:
                resId = R.string.login_tvRegister;
                break;

            case R.id.login_tvForgotPassword:
            case R.id.userLogin_tvForgotPassword:
                resId = R.string.login_tvForgotPassword;
                break;

            case R.id.navigation_Home:
                resId = R.string.shop_Home_breadcrumb_text;
                break;

            default:
                return "";
        }

        return getString(resId);
    }

}
