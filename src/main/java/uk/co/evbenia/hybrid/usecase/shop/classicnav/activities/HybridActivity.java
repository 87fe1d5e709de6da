/*
 * Hosts the shop's web pages in a WebView and surrounds them with native screens: a typeahead
 * product search, an order tracking list with a detail panel, a navigation drawer, and action bar
 * badges with a hint pop-up. Page loads pass through webViewClient. It diverts dial, map, mail,
 * login-wall, events and PDF links, and when a page finishes it copies cookie, store and region
 * settings back into AppUser. Network replies arrive in onRequestSuccess and onRequestError, which
 * resume a pending URL or menu item after login, or refresh the order views. A static instance and
 * shared fields such as pendingScreenId, pendingUrl, currentItem and notificationState tie these
 * flows together across callbacks.
 */
package uk.co.evbenia.hybrid.usecase.shop.classicnav.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.network.RequestHandler.RequestAction;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceHomeFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalHomeFragment;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.orders.list.OrderTrackingListAdapter;
import uk.co.evbenia.hybrid.usecase.orders.tracking.OrderTrackingUtils;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.adapters.TextSearchListAdapter;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments.NavigationDrawerFragment;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

/**
 * Implements View.OnClickListener for the drawer login, logout, search-clear and order-detail
 * buttons. It implements ConfirmDialogFragment.ConfirmDialogListener for the dialogs it shows,
 * telling them apart by fragment tag. It also implements MessageListener, whose onMessage pops the
 * fragment back stack.
 */
@SuppressLint("NewApi")
public class HybridActivity extends FragmentActivity
        implements View.OnClickListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        MessageListener
{
    // Intent extra keys
    public static String webViewCallerKey = "WEB_VIEW_CALLER";
    /**
     * Intent extra carrying a URL to open instead of the localized home page; loadScreen reads it,
     * and isOpenedFromNativeScreen reports whether it is present.
     */
    public static String nativeUrlKey = "LOAD_TARGET_URL_FROM_NATIVE_SCREEN";
    /**
     * Intent extra with a startup URL; loadScreen reads it after nativeUrlKey, so when both are
     * present this one wins.
     */
    public static String startupUrlKey = "LOAD_TARGET_URL_FROM_STARTUP_MENU";
    /**
     * Intent extra holding breadcrumb text; updateBreadcrumb shows it only while an insurance
     * product URL is loading.
     */
    public static String breadcrumbKey = "BREADCRUMB_TEXT";

    /**
     * Static handle to the live activity, assigned in onCreate and again in onResume; the
     * typeahead request and returnToHome reach the activity through it, and getInstance returns
     * null before the first onCreate.
     */
    private static HybridActivity instance;

    /**
     * Id of a screen opened on purpose, such as R.id.lytOrderTracking. While it is non-zero, the
     * next showNavItem call resets it to 0 instead of hiding order tracking, so the drawer
     * selection made on resume does not close the screen that was just opened.
     */
    int pendingScreenId = 0;
    /**
     * Popup state with three forms: empty means nothing to show, other text is a hint waiting to
     * be shown, and the marker SUPPRESS_POPUP means the hint was already shown. updateAlertMenu
     * fills it, showBasketPopup sets the marker and logout empties it.
     */
    private String notificationState = "";
    /**
     * Host of an unsupported store awaiting the user's answer in the unsupported-store dialog; the
     * positive button opens it in a browser, and both buttons reset it to empty.
     */
    String pendingStore = "";

    /**
     * Set before a home load so onPageFinished clears the WebView history once that page is done,
     * leaving Back nothing earlier to return to; onPageFinished resets it after use.
     */
    boolean resetHistory = false;
    /**
     * True after a pull-to-refresh until the recent orders reply arrives; onRequestSuccess then
     * clears it and sends pending session data.
     */
    boolean refreshing = false;
    /**
     * One-shot flag telling OrderListUpdater to keep the list position; it is set when Back closes
     * the detail panel, and OrderListUpdater resets it.
     */
    boolean skipScrollToTop = false;
    /**
     * True between onStart and onStop; finishIfNoHistory never finishes the activity while this is
     * set.
     */
    boolean inForeground = false;

    /**
     * Created on the thread that constructs the activity, so restartTask runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Posted by scheduleRestart, after logging out the one account compared in onLogoutOrRegister
     * and after a country change.
     */
    private Runnable restartTask =  new Runnable()
    {
        public void run()
        {
            restartApp();
        }
    };

    /**
     * Drawer item currently selected. Null makes ensureNavigationDrawer rebuild or reload the
     * navigation on the next resume, and handleStoreChange nulls it after a store switch.
     */
    MenuItem selectedNavItem;

    private WebView webView;
    ProgressBar loadProgress;
    TextView currentLinkText;
    TextView breadcrumbText;
    TextView loginText;
    TextView registerText;
    TextView helloText;
    ProgressBar loginProgress;
    private TextView errorMessage;
    TextView cartCounter;
    LinearLayout accountActions;
    ImageView countryFlag;

    private RelativeLayout pleaseWaitLayout;
    private ImageView pleaseWaitImage;
    RelativeLayout webViewLayout;

    LinearLayout nativeSearchLayout;
    EditText searchInput;
    ImageView searchClearIcon;
    ListView searchResultList;
    TextView searchGroupHeader;
    LinearLayout searchDynamicHeader;

    RelativeLayout orderTrackingLayout;
    RelativeLayout orderListLayout;
    AbsListView orderListView;
    TextView noDataText;
    LinearLayout orderGroupHeader;
    TextView orderGroupHeaderText;
    ScrollView orderDetailView;
    TextView orderListTitle;
    TextView orderDetailTitle;

    SwipeRefreshLayout orderListRefresh;
    OrderTrackingListAdapter orderListAdapter;

    TextView deliveryStatusText;
    TextView deliveryStatusDate;
    ImageView productImage;
    TextView productBrandName;
    TextView productVariety;
    TextView productPrice;
    TextView deliveryAddressLabel;
    TextView deliveryAddressText;
    TextView orderNumberLabel;
    TextView orderNumberText;
    TextView moreDetailsText;
    LinearLayout trackingGraph;

    TextSearchListAdapter searchResultsAdapter;

    private NavigationDrawerFragment navigationDrawer;
    private CharSequence title;
    android.view.MenuItem searchMenuItem;
    android.view.MenuItem alertMenuItem;
    RelativeLayout alertLayout;
    TextView alertText;
    TextView alertCounterText;
    PopupWindow alertPopup;
    View alertPopupView;
    TextView alertPopupHint;

    /**
     * Order item last opened in the detail panel, or null. openMoreDetails reads its order's
     * DetailsUrl, and handleBackInOrders uses it to return from that page to the panel. Search,
     * basket and home clear it, so Back no longer leads into orders.
     */
    CustomObject currentItem;

    SearchResultsUpdater searchUpdater;
    /**
     * Last URL passed to loadUrl, or the return target set by handleLoginReturn; openPendingUrl
     * replays it after a login.
     */
    String pendingUrl;

    /**
     *      Logs the user in silently with the stored session data
     */
    private void submitSilentLogin()
    {
        AppUtils.showMessage("Submitting silent login ..", true);
        // showPleaseWait returns at once for false, so no overlay is shown here.
        showPleaseWait(false);

        // onRequestSuccess and onRequestError match the reply by this endpoint path: success
        // resumes the pending menu item or URL, and failure falls back to the interactive login
        // screen.
        ApiRequest request = new ApiRequest(this, null,
                "/session/authenticate", 1, AppUser.getInstance(), null, RequestAction.NO_ACTION);
        request.enqueue();
    }

    /**
     *      Managing search operations
     */
    private void toggleSearch()
    {
        int targetId = R.id.lytWebView;

        // A visible search layout makes the web view the target. Otherwise a search screen event
        // is pushed and the search layout becomes the target. switchScreen then hides the other
        // layouts and shows or hides the keyboard.
        if (nativeSearchLayout.getVisibility() == View.VISIBLE)
        {
            targetId = R.id.lytWebView;
        }
        else
        {
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_shop), "shopSearch");
            targetId = R.id.lytNativeSearch;
        }

        switchScreen(targetId);
    }

    /**
     *      Show the clear icon of the search input
     */
    private void showSearchClear()
    {
        searchClearIcon.setVisibility(ImageView.VISIBLE);
    }

    /**
     *      Clear search
     */
    private void clearSearch()
    {
        // Resets search to its empty state and puts the keyboard back up; called from the clear
        // icon and from searchTextWatcher when the text is deleted down to nothing.
        searchClearIcon.setVisibility(ImageView.GONE);
        searchInput.setText("");
        searchResultList.setVisibility(ListView.GONE);
        searchDynamicHeader.setVisibility(LinearLayout.GONE);
        showSearchKeyboard();
    }

    /**
     *      Hide the keyboard
     */
    private void hideKeyboard()
    {
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED. The decor view's
        // window token works whichever view holds focus.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Update the dynamic tab string at scroll move
     */
    private void setupResultListScroll()
    {
        // Keeps the sticky group header in step with the typeahead list. On every scroll, the name
        // of the first visible row's parent, or the row's own name for a row without a parent, is
        // written to the header.
        searchResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (searchResultList != null && searchResultList.getCount() > 0) {

                    int scrolledPos = searchResultList.getFirstVisiblePosition();

                    // Example: when the first visible row has a parent whose Name is Shoes, the
                    // header reads Shoes; a row without a parent shows its own Name.
                    TypeaheadResponse item = (TypeaheadResponse) searchResultList.getItemAtPosition(scrolledPos);
                    TypeaheadResponse parent = item.getParent();
                    String departmentName = parent != null ? item.getParent().getString("Name") : item.getString("Name");

                    searchDynamicHeader.setVisibility(LinearLayout.VISIBLE);
                    searchGroupHeader.setText(departmentName);
                }
                else
                {
                    // An empty list hides the header instead of leaving a stale name on screen.
                    searchDynamicHeader.setVisibility(LinearLayout.GONE);
                }

            }
        });
    }

    /**
     *      Show the keyboard for the search input
     */
    private void showSearchKeyboard()
    {
        // Focus is requested first because showSoftInput targets the focused view. SHOW_IMPLICIT
        // marks the request as not coming directly from the user, so the system may decline it.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reads this package's versionName from PackageManager and shows it in the version dialog; a
     * NameNotFoundException is only logged, and then no dialog appears.
     */
    private void showAppVersion()
    {
        try
        {
            PackageManager pm = this.getPackageManager();
            PackageInfo pInfo;
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            showVersionDialog(pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.log(getLogTag(), e.toString(), 21);
        }
    }

    /**
     *      Returns to the Shop Home page
     */
    private void resetToShopHome()
    {
        TagManagerHelper.getInstance().pushScreenEvent(
                getString(R.string.str_gtm_page_name_shop), "shopHome");
        // resetHistory makes onPageFinished clear the WebView history after the home page loads,
        // and currentItem is dropped so Back no longer leads into orders.
        resetHistory = true;
        currentItem = null;
        // Precondition: buildNavigation returns a root with at least one child, because get(0) is
        // taken without a check. The first child is the shop category, run through showNavItem
        // first.
        MenuItem shopCategory = MenuStore.getInstance().buildNavigation(getLogTag()).getChildren().get(0);
        setCurrentNavItem(shopCategory, false);
        // The root is selected last, so selectedNavItem ends on the root and not on the category.
        setCurrentNavItem(MenuStore.getInstance().buildNavigation(getLogTag()), false);
        NavigationDrawerFragment.getInstance().refreshMenus();
    }

    /**
     *      Loads the navigation into the Drawer layout if no item is selected yet
     */
    private void ensureNavigationDrawer()
    {
        // Runs on every onResume but acts only when nothing is selected, which is at first start
        // or after handleStoreChange nulled the selection.
        if (selectedNavItem == null)
        {
            // Without a built tree, the navigation is loaded from a bundled raw resource, and the
            // request is tagged REFRESH_NAVIGATION_DRAWER for its completion.
            if (MenuStore.getInstance().buildNavigation(getLogTag()) == null)
            {
                ApiRequest request = new ApiRequest(this,
                    null, "local_data", 0, null, null, RequestAction.REFRESH_NAVIGATION_DRAWER);

                RequestHandler.getInstance().loadRawResource(request);
            }
            else
            {
                setCurrentNavItem(MenuStore.getInstance().buildNavigation(getLogTag()), false);
            }
        }
    }

    /**
     *      Checks and triggers version upgrades
     */
    private void upgradeVersionLog()
    {
        // Upgrade bookkeeping kept in a preferences file. An empty value means no upgrade was
        // recorded, so all WebView cookies are cleared once and the current version name is
        // stored; later launches find a value and skip the clearing.
        String logFileName = "VERSION_UPGRADE_LOG";
        String logValueName = "LAST_SUCCESSFUL_UPGRADE_TARGET_VERSION";
        String lastUpgradedTo = DataStore.getPreference(logFileName, logValueName);

        if (lastUpgradedTo.equals(""))
        {
            clearAllCookies();
            DataStore.setPreference(logFileName, logValueName, AppUtils.getAppVersionName());
        }
        else if (lastUpgradedTo.equals("1.03"))
        {
            // no upgrade steps from 1.03
        }
    }

    private void clearAllCookies()
    {
        CookieManager cookieManager = CookieManager.getInstance();

        // removeAllCookies with a callback exists from Lollipop on; older platforms use the
        // synchronous removeAllCookie. The callback only logs whether anything was removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            cookieManager.removeAllCookies(new ValueCallback() {
                @Override
                public void onReceiveValue(Object value)
                {
                    onAllCookiesRemoved((Boolean) value);
                }

                public void onAllCookiesRemoved(Boolean removedAllCookies)
                {
                    Logger.log(getLogTag(), "clearAllCookies - removedAllCookies: " + removedAllCookies, 6);
                }
            });
        }
        else
        {
            cookieManager.removeAllCookie();
        }
    }

    /**
     *      Activate the Order Tracking section
     */
    private void loadOrderTracking()
    {
        // Placeholder text shows until the reply arrives; onRequestSuccess then swaps in the final
        // no-data text.
        noDataText.setText(R.string.orderList_tvNoData_pleaseWait);
        // pendingScreenId is set before refreshOrderView so that the next showNavItem does not
        // hide the tracking screen.
        pendingScreenId = R.id.lytOrderTracking;
        refreshOrderView();

        // only fetch the orders first time
        if (OrdersManager.getInstance().size() == 0)
        {
            // The spinner is switched on by hand because this fetch may not come from a swipe;
            // OrderListUpdater switches it off. A pull-to-refresh empties OrdersManager first, so
            // it also lands here and fetches again.
            orderListRefresh.setRefreshing(true);
            RequestHandler.getInstance().startRequest(this, RequestAction.SUBMIT_ORDER_TRACKING_REQUEST);
        }
    }

    /**
     *      Prepares the order list adapter
     */
    private void setupOrderList()
    {
        // The adapter is created once here; refreshOrderView does nothing until it exists.
        orderListAdapter = new OrderTrackingListAdapter(this);
        orderListView.setAdapter(orderListAdapter);
    }

    /**
     *      Offers the review dialog for a recently delivered order
     */
    private void showJustDeliveredOrder()
    {
        // Only the first just-delivered order is offered; showReviewDialog itself returns early
        // once a review offer has been recorded.
        if (OrdersManager.getInstance().getJustDelivered().size() > 0)
        {
            showReviewDialog(OrdersManager.getInstance().getJustDelivered().get(0));
        }
    }

    /**
     *      Sets up pull-to-refresh of the order list
     */
    private void setupOrderRefresh()
    {
        // A swipe empties the order store and reuses loadOrderTracking, whose size check then
        // starts a fresh fetch; refreshing is set so the reply also sends pending session data.
        orderListRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                OrdersManager.getInstance().clear();
                loadOrderTracking();
                refreshing = true;
            }
        });

        // Four entries alternating between two resource colours make up the spinner's colour
        // cycle.
        orderListRefresh.setColorSchemeResources(
                R.color.orangeButton, R.color.backgroundGreyDark, R.color.orangeButton, R.color.backgroundGreyDark);
    }

    /**
     *      Initialize the UI components
     */
    private void initContent()
    {
        // Order matters. setupWebView starts the first page load through loadScreen, and
        // applyFonts needs every view bound by bindViews, which calls this method last.
        setupWebView();
        updateLoginUi();
        applyFonts();
        // The search adapter starts empty; SearchResultsUpdater fills it from typeahead results.
        searchResultsAdapter = new TextSearchListAdapter();
        searchResultList.setAdapter(searchResultsAdapter);
        setupResultListScroll();
    }

    /**
     *       Setup handlers for key events while in Search mode
     */
    private void setupSearchInput()
    {
        // The text watcher drives typeahead requests, and the editor action listener below handles
        // the Go key.
        searchInput.addTextChangedListener(searchTextWatcher);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
       {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
           {
               // Only the Go action is consumed; other actions return false so the default
               // handling runs.
               final int requiredAction = EditorInfo.IME_ACTION_GO;

               if (actionId == requiredAction)
               {
                   // Empty text sends no search, but the keyboard still closes and the web view is
                   // shown.
                   if (!"".equals(searchInput.getText().toString()))
                   {
                       try
                       {
                           // Keywords are upper-cased, logged as search and view-all events,
                           // URL-encoded as UTF-8 and appended as the s parameter of the localized
                           // home URL. For example, bike helmet becomes ?s=BIKE+HELMET.
                           String keywords = searchInput.getText().toString().toUpperCase();

                           Map<String , Object> fields = new HashMap<String , Object>();
                           fields.put("keyword", keywords);

                           TagManagerHelper.getInstance().pushEventWithMap(
                                   getString(R.string.str_gtm_page_name_search),
                                   "searchSearch",
                                   fields);

                           TagManagerHelper.getInstance().pushEventWithMap(
                                   getString(R.string.str_gtm_page_name_search),
                                   "searchViewAll",
                                   fields);

                           keywords = URLEncoder.encode(keywords, "UTF-8");
                           String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home)) + "?s=" + keywords;
                           loadUrl(url);
                       }
                       catch (UnsupportedEncodingException e)
                       {
                           // UTF-8 is a charset every Java platform must support, so this handler
                           // exists because URLEncoder.encode declares the exception.
                           Logger.log(getLogTag(), "" + e.getMessage(), 21);
                       }
                   }

                   hideKeyboard();
                   switchScreen(R.id.lytWebView);
                   return true;
               }
               return false;
           }
       });
    }

    /**
     *      Check the typing in the search input
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Reacts only to growth or to clearing. count > before means characters were added,
            // and length 0 with before > 0 means the last characters were deleted, so deleting
            // down to a non-empty text sends nothing. Example: typing b, i, k, e one at a time
            // gives count 1 and before 0 each time, and a request goes out at the fourth
            // character.
            if (count > before || (s.length() == 0 && before > 0))
            {
                if (s.length() > 0)
                {
                    showSearchClear();

                    // quietly load the server's typeahead list
                    if (s.length() > 3)
                    {
                        try
                        {
                            // Uses the same upper-casing and UTF-8 encoding as the Go search;
                            // showSearchResults is the entry point that puts typeahead results on
                            // the list.
                            String keywords = s.toString().toUpperCase();

                            Map<String , Object> fields = new HashMap<String , Object>();
                            fields.put("keyword", keywords);

                            TagManagerHelper.getInstance().pushEventWithMap(
                                    getString(R.string.str_gtm_page_name_search),
                                    "searchSearch",
                                    fields);

                            keywords = URLEncoder.encode(keywords, "UTF-8");
                            String params = "s=" + keywords;

                            // The request goes to the typeahead URL with the encoded keywords as
                            // its s parameter, built with the static activity instance.
                            ApiRequest request =
                                new ApiRequest(HybridActivity.getInstance(), null,
                                    RequestHandler.typeaheadUrl, 0, null, params, RequestAction.NO_ACTION);
                            request.enqueue();
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            Logger.log(getLogTag(), "" + e.getMessage(), 21);
                        }
                    }
                }
                else
                {
                    // clearSearch sets the text to empty again, which calls this watcher with
                    // before 0 and count 0; neither branch matches then, so the clearing does not
                    // repeat.
                    clearSearch();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     *      Sets the session cookie for the current store; returns the (empty) extra headers map
     */
    private Map<String, String> setSessionCookies()
    {
        // Always returns an empty map, which loadUrl passes as extra headers; its effect is
        // writing the session cookie for the store host before each load.
        Map<String, String> params = new HashMap<String, String>();

        String cookieName = getString(R.string.str_http_cookie_name_customer);
        String cookieValue = String.format(getString(R.string.str_http_cookie_name_customer_pattern),
                AppUser.getInstance().getString("CustomerId"),
                AppUser.getInstance().getString("Discount"),
                AppUser.getInstance().getString("curr"),
                AppUser.getInstance().getString("dest"),
                AppUser.getInstance().getString("language"));

        String store = AppUser.getInstance().getString("store");

        // With no store saved on the user, the cookie goes to the localized default domain.
        if (store == null || "".equals(store))
        {
            store = AppUtils.localizeUrl(getString(R.string.str_http_header_domain));
        }

        String cookie = cookieName + "=" + cookieValue;

        cookieName = getString(R.string.str_http_cookie_name_session);
        cookieValue = AppUser.getInstance().getString("Token");
        // onLogoutOrRegister calls this after clearSession, so the session cookie is rewritten
        // from the cleared user's Token.
        String sessionCookie = cookieName + "=" + cookieValue;
        CookieManager.getInstance().setCookie(store, sessionCookie);

        return params;
    }

    /**
     *      Routes page loads: external schemes, login walls, events links and PDFs
     */
    WebViewClient webViewClient =
        new WebViewClient()
        {
            // First URL seen by onPageStarted since the last reset; onPageFinished compares the
            // finished URL against it to log redirects.
            String requestedUrl = null;

            private void openInExternalApp(String url)
            {
                // Hands the URL to whatever app handles ACTION_VIEW for its scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            // Returns true when the URL was handled outside a normal load. Checks run in order: no
            // network shows an error dialog and stops loading; dial, map and mail schemes open
            // another app; login-wall pages go to handleLoginReturn; events links open natively;
            // PDFs open in a viewer. Anything else returns false and the WebView loads it.
            private boolean handleUrlOverride(WebView view, String url)
            {
                // check the current connectivity
                if (!AppUtils.isNetworkAvailable())
                {
                    showLoadError(url);
                    view.stopLoading();
                    return true;
                }

                showPleaseWait(false);

                // contains is used rather than startsWith, so these scheme texts match anywhere in
                // the URL.
                if (url.contains("callto:") || url.contains("tel:") || url.contains("geo:") || url.contains("mailto:"))
                {
                    openInExternalApp(url);
                    return true;
                }
                else if (url.toLowerCase().contains("myaccount/logon") ||
                            url.toLowerCase().contains("checkout/logon"))
                {
                    // Matched case-insensitively on the account or checkout logon path; the login
                    // is then done natively, either silently or through the login screen.
                    handleLoginReturn(url);
                    return true;
                }
                else if (handleEventsUrl(url))
                {
                    return true;
                }
                else if (AppUtils.isPdfUrl(url))
                {
                    // An installed PDF viewer is tried first; without one, the URL opens inside
                    // the WebView through an online document viewer.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");

                    try
                    {
                        view.getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        webView.loadUrl("https://docs.google.com/viewer?url=" + url);
                    }

                    return true;
                }

                return false;

            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (!url.equals(requestedUrl))
                {
                    Logger.log(getLogTag(), "Detected HTTP redirect " + requestedUrl + "->" + url, 6);
                    requestedUrl = null;
                }

                // The basket badge is re-read from the cookie, which the page may have changed.
                updateCartCounter();

                // Both steps may call loadUrl again when they adopt new currency, destination,
                // language or store values, so a finished page can trigger a reload.
                applyCustomerCookie(AppUtils.localizeUrl(getString(R.string.str_http_header_domain)), url);
                handleStoreChange(url);

                // Clearing history here, after the load completes, is what removes the pages that
                // came before a home reset.
                if (resetHistory)
                {
                    webView.clearHistory();
                    resetHistory = false;
                }

                hideWaitScreen();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                currentLinkText.setText(url);
                updateBreadcrumb(url);

                // Only the first start since the last reset is recorded, so later starts in a
                // redirect chain do not overwrite it.
                if (requestedUrl == null)
                {
                    requestedUrl = url;
                }

                // Also called here so the network check and routing run for loads that never reach
                // shouldOverrideUrlLoading, such as a loadUrl call. The return value is ignored
                // because the load has already begun.
                handleUrlOverride(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlOverride(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // Returning null lets the WebView fetch every resource itself.
                return null;
            }

            // Legacy error callback: the failing page is replaced by about:blank, which
            // handleStoreChange ignores because it has no host.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Stop local links/redirects
                view.loadUrl("about:blank");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                if (req != null)
                {
                    req.getUrl();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null)
                {
                    request.getUrl();
                }
            }
        };

    /**
     *      Applies the WebView settings and loads the first screen
     */
    private void setupWebView()
    {
        // The client above receives all navigation callbacks; the chrome client below drives the
        // load progress bar.
        webView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                loadProgress.setVisibility(View.VISIBLE);
                loadProgress.setProgress(progress);

                // At 100 percent the bar hides, and any later progress event shows it again.
                if (progress == 100)
                {
                    loadProgress.setVisibility(View.GONE);
                }
            }
        };

        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        String customUserAgent = webView.getSettings().getUserAgentString();

        // Remote WebView debugging is switched on only for debuggable builds on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // On Android 4.4 the page cache is disabled
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT)
        {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // The app version name is appended to the stock user agent through a string resource
        // pattern, so requests carry the app version.
        customUserAgent += String.format(getString(R.string.str_browser_header_user_agent_value),
                                            AppUtils.getAppVersionName());

        webView.getSettings().setUserAgentString(customUserAgent);

        onWebViewSetup();
        // A days value of 0 deletes cache files modified before now; loadScreen then starts the
        // first page load.
        clearCacheFiles(this, 0);
        loadScreen(0);
    }

    /**
     *      Delete old cache files in the app's cache folder
     */
    public static void clearCacheFiles(Context context, int days)
    {
        // Static so it needs only a Context; it logs how many files deleteOldFiles removed.
        File dir = context.getCacheDir();
        int deletedFiles = deleteOldFiles(dir, days);

        String message = "Deleted " + deletedFiles + " cache files";
        Logger.log("HybridActivity", message, 6);
    }

    /**
     *      Deletes files older than the given number of days, also in subfolders; returns how many were deleted
     */
    static int deleteOldFiles(File dir, int days)
    {
        // Recurses into a folder before testing the folder itself, so a folder emptied by the
        // recursion can be deleted too. File.delete fails on a non-empty folder, and such a folder
        // is not counted.
        int deletedFiles = 0;

        if (dir != null && dir.isDirectory())
        {
            try
            {
                for (File child : dir.listFiles())
                {
                    if (child.isDirectory())
                    {
                        deletedFiles += deleteOldFiles(child, days);
                    }

                    // The cut-off is now minus days × 86,400,000 ms, and the long literal keeps
                    // the product from overflowing int. Example: days 2 sets the cut-off
                    // 172,800,000 ms ago, so a file modified three days ago is deleted and one
                    // modified yesterday stays.
                    if (child.lastModified() < new Date().getTime() - days * 86400000L && child.delete())
                    {
                        deletedFiles++;
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a folder that cannot be listed, ends the loop and is
                // logged; files deleted before it still count.
                Logger.log("HybridActivity", "Failed to clean the cache " + e.getMessage(), 21);
            }
        }

        return deletedFiles;
    }

    /**
     *      Hides the please wait screen
     */
    private void hideWaitScreen()
    {
        // The floating animation is stopped before the overlay is hidden.
        AppUtils.clearViewAnimation(getBaseContext(), pleaseWaitImage);
        pleaseWaitLayout.setVisibility(View.GONE);
    }

    /**
     *      Shows the please wait screen when asked to
     */
    private void showPleaseWait(boolean show)
    {
        // false returns at once, so only callers passing true, such as openMoreDetails, show the
        // overlay; hideWaitScreen removes it.
        if (!show)
        {
            return;
        }

        pleaseWaitLayout.setVisibility(View.VISIBLE);
        AppUtils.startFloatingAnimation(getBaseContext(), pleaseWaitImage);
    }

    /**
     *      Hook for additional WebView init; does nothing
     */
    private void onWebViewSetup()
    {

    }

    /**
     *      Operate the Main Action Bar
     */
    public void updateActionBar()
    {
        // Called from onCreateOptionsMenu and onPrepareOptionsMenu, so every invalidateOptionsMenu
        // re-reads the basket and alert counts.
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);

        updateCartCounter();
        updateAlertMenu();
    }

    /**
     *      Shows the basket item count read from the basket cookie
     */
    private void updateCartCounter()
    {
        // cartCounter is bound only in onCreateOptionsMenu, so calls made before the menu exists
        // do nothing.
        if (cartCounter == null)
        {
            return;
        }

        // AppUtils.findParamValue is asked for the Count entry in the basket cookie's value, using
        // & between pairs and = between key and value.
        String count = AppUtils.findParamValue(
                getCookieValue(AppUtils.localizeUrl(getString(R.string.str_http_header_domain)),
                        getString(R.string.str_http_cookie_wiggle_shopping_basket)),
                "Count", "&", "=");

        // Zero, empty or missing counts hide the badge.
        if (count != null && !"".equals(count) && Integer.parseInt(count) > 0)
        {
            cartCounter.setText(count);
            cartCounter.setVisibility(View.VISIBLE);
        }
        else
        {
            cartCounter.setVisibility(View.GONE);
        }
    }

    /**
     *      Returns the value of the named cookie for the domain, "" if there are no cookies, null if not found
     */
    public String getCookieValue(String domain, String name)
    {
        // Splits the domain's cookie header on semicolons and returns the first piece containing
        // the name, trimmed and with name= removed. Example: cookies a=1; B=Count=3 with name B
        // give Count=3.
        String cookies = CookieManager.getInstance().getCookie(domain);

        if (cookies == null)
        {
            // Returns an empty string when the domain has no cookies at all, but null when cookies
            // exist without this one, so callers must handle both.
            return "";
        }

        for (String cookie : cookies.split(";"))
        {
            if (cookie.contains(name))
            {
                return cookie.trim().replace(name + "=", "");
            }
        }

        return null;
    }

    /**
     *      Shows the alert menu item with the count of new orders
     */
    private void updateAlertMenu()
    {
        // alertMenuItem exists only after onCreateOptionsMenu has run.
        if (alertMenuItem == null)
        {
            return;
        }

        // The item is hidden first and shown only when OrdersManager reports new orders, with
        // their count as the badge text.
        alertMenuItem.setVisible(false);
        int orderCount = OrdersManager.getInstance().getNewOrders().size();

        if (orderCount > 0)
        {
            alertCounterText.setText(String.valueOf(orderCount));
            alertMenuItem.setVisible(true);

            // Arms the hint text unless it was already shown; showAlertPopupIfNeeded displays it
            // once the action view is laid out.
            if (!"SUPPRESS_POPUP".equals(notificationState))
            {
                notificationState = getString(R.string.str_alert_notification_order_status);
            }
        }
    }

    /**
     *      Show the alert popup unless there is no message or it is suppressed
     */
    private void showAlertPopupIfNeeded()
    {
        // Shows nothing for the empty state or the suppressed marker.
        if (!"".equals(notificationState) && !"SUPPRESS_POPUP".equals(notificationState))
        {
            showBasketPopup(notificationState);
        }
    }

    /**
     *      Dismiss the alert status pop up if visible
     */
    private void dismissAlertPopup()
    {
        // The reference is dropped after dismissal, so showBasketPopup builds a fresh popup next
        // time.
        if (alertPopup != null && alertPopup.isShowing())
        {
            alertPopup.dismiss();
            alertPopup = null;
        }
    }

    /**
     *      Handle error response from the web server
     */
    public void onRequestError(ApiRequest request, int errorCode, JSONObject data)
    {
        // Only a failed silent login is handled; errors from other endpoints are ignored here.
        if ("/session/authenticate".equals(request.getEndpoint()))
        {
            AppUtils.showMessage("Please log in manually..", true);
            hideWaitScreen();
            openStartupLogin();
        }
    }

    /**
     *      Handle response from the web server
     */
    public void onRequestSuccess(ApiRequest request, JSONObject data)
    {
        // A silent login success resumes what triggered it: a menu item saved by openOrderTracking
        // takes precedence over the URL saved by handleLoginReturn.
        if ("/session/authenticate".equals(request.getEndpoint()))
        {
            hideWaitScreen();
            MenuItem pendingItem = AppSession.getInstance().getPendingMenuItem();

            if (pendingItem != null)
            {
                // forward to the requested section
                showNavItem(pendingItem, false);
                // Cleared after use so a later login does not reopen the same item.
                AppSession.getInstance().setPendingMenuItem(null);
            }
            else
            {
                openPendingUrl();
            }
        }
        else if (RequestHandler.getRecentOrdersEndpoint().equals(request.getEndpoint()))
        {
            // Orders reply: the no-data text changes from the please-wait placeholder to its final
            // wording.
            noDataText.setText(R.string.orderList_tvNoData);

            // Background retrievals of user data only update badges and leave the current screen
            // alone; other order replies show the tracking list.
            if (RequestAction.RETRIEVE_USER_RELATED_DATA.equals(request.getAction()))
            {
                updateAlertCount();
            }
            else
            {
                refreshOrderView();
            }

            // refreshing is set by the swipe listener; pending session data is sent once the
            // refreshed orders are in.
            if (refreshing)
            {
                refreshing = false;
                AppSession.getInstance().sendPendingData();
            }
        }
    }

    /**
     *      Open My Account, or the login screen when not logged in
     */
    private void onMyAccountClicked()
    {
        // Logged-in users get the account page in the web view, and others go to the native login
        // screen; both paths close the drawer.
        if (AppUser.getInstance().isLoggedIn())
        {
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_shop), "shopMyAccount");
            String url = AppUtils.buildUrl(getString(R.string.str_url_my_account), "shopMyAccount");
            loadUrl(url);
        }
        else
        {
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_shop), "shopSignin");
            openStartupLogin();
        }

        navigationDrawer.closeDrawer();
    }

    /**
     *      Logout of My Account. Clear user data. If using demo data, run the restart task
     */
    private void onLogoutOrRegister()
    {
        if (AppUser.getInstance().isLoggedIn())
        {
            // Read before the session is cleared; only the account whose email equals this literal
            // gets a restart after logout.
            boolean restartOnExit = "classicnavigation".equals(AppUser.getInstance().getString("email"));
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_shop), "shopLogOut");

            // Order matters: the session is cleared before the login labels and the session cookie
            // are refreshed from it, then the web view returns home and the popup state is
            // emptied.
            AppSession.getInstance().clearSession();
            updateLoginUi();
            setSessionCookies();
            resetToShopHome();
            notificationState = "";

            if (restartOnExit)
            {
                // The restart runs 800 ms later through restartTask.
                scheduleRestart();
            }
        }
        else
        {
            // When logged out, the same button carries the register label set by updateLoginUi, so
            // it opens the registration page instead.
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_shop), "shopRegister");

            String url = AppUtils.buildUrl(getString(R.string.str_url_registration), "shopRegister");
            loadUrl(url);
            navigationDrawer.closeDrawer();
        }
    }

    /**
     *      Interactively log user in
     */
    private void openStartupLogin()
    {
        // Sets the session flag that handleLoginReturn checks, so a second login wall does not
        // open another login screen; returnToHome clears it.
        AppSession.getInstance().setRememberCredentials(true);
        Intent intent = new Intent(this, StartupActivity.class);
        // CLEAR_TOP brings an existing startup activity forward instead of stacking a new one, and
        // the SHOW_LOGIN_SCREEN_ONLY extra is set for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SHOW_LOGIN_SCREEN_ONLY", true);
        startActivityForResult(intent, 0);
    }

    /**
     *      Load a URL target in the web view
     */
    public void loadUrl(String url)
    {
        // Events links open the native events screen and never reach the WebView.
        if (handleEventsUrl(url))
        {
            return;
        }

        // Remembered so that openPendingUrl can replay it after a login.
        pendingUrl = url;
        // setSessionCookies runs while the argument is evaluated, so the session cookie is written
        // before every load; the map it returns is empty.
        webView.loadUrl(url, setSessionCookies());
   }

    /**
     *      Update the login section of the navigation drawer
     */
    public void updateLoginUi()
    {
        // Logged in, the greeting uses the first name and the register button reads sign out.
        // Logged out, the default labels return and the order badge is recomputed.
        if (AppUser.getInstance().isLoggedIn())
        {
            loginText.setText(getString(R.string.navigation_tvLogin_loggedIn));
            registerText.setText(getString(R.string.str_sign_out));
            helloText.setText(String.format(getString(R.string.navigation_tvHello_loggedIn),
                                    AppUser.getInstance().getString("FirstName")));
        }
        else
        {
            loginText.setText(getString(R.string.navigation_tvLogin));
            registerText.setText(getString(R.string.navigation_tvRegister));
            helloText.setText(getString(R.string.navigation_tvHello));
            updateAlertCount();
        }
    }

    /**
     *      Open a URL on the web view
     */
    public void openUrlInWebView(String url)
    {
        // The keyboard is hidden and the web layout shown before loading, so a URL opened from
        // search or orders is visible.
        hideKeyboard();
        switchScreen(R.id.lytWebView);
        loadUrl(url);
    }

    /**
     *      Refreshes the login UI after login and loads the pending URL
     */
    public void returnToHome()
    {
        // Called after the login flow; clearing the remember flag lets a later login wall open the
        // login screen again, and then the URL saved at the wall is reloaded.
        getInstance().updateLoginUi();
        AppSession.getInstance().setRememberCredentials(false);
        openPendingUrl();
    }

    public void setActionBarColor()
    {
        ColorDrawable colorDrawable = new ColorDrawable(

                getResources().getColor(R.color.backgroundGreyDark));
        getActionBar().setBackgroundDrawable(colorDrawable);
    }

    /**
     * Null until the first onCreate; onResume updates it, so it tracks the most recently resumed
     * instance.
     */
    public static HybridActivity getInstance()
    {
        return instance;
    }

    public static String getLogTag()
    {
        return "HybridActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(AppUtils.getSlideInAnimation(), android.R.anim.fade_out);
        setContentView(R.layout.hybrid_activity);
        // Set before bindViews, which starts the first page load, so getInstance is valid for
        // anything that load triggers.
        instance = this;
        // Cookies are cleared on first launch before any page is loaded.
        upgradeVersionLog();
        setActionBarColor();
        // bindViews binds all views, wires listeners and, through initContent, configures the
        // WebView and starts loading; code on that path must not use navigationDrawer, which is
        // assigned only afterwards.
        bindViews();

        // The drawer is a framework fragment, so getFragmentManager is used here, while the
        // dialogs use getSupportFragmentManager.
        navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        title = getTitle();
        navigationDrawer.setUp(R.id.navigation_drawer,
            (DrawerLayout) findViewById(R.id.drawer_layout));

        // A deep link in the launching intent is handled after the default screen load has already
        // started.
        handleIntent();
    }

    /**
     *      Associate the fonts with the text surfaces
     */
    public void applyFonts()
    {
        currentLinkText.setTypeface(FontManager.getInstance().regular);
        breadcrumbText.setTypeface(FontManager.getInstance().bold);

        // Navigation Sidebar
        helloText.setTypeface(FontManager.getInstance().italic);
        loginText.setTypeface(FontManager.getInstance().italic);
        registerText.setTypeface(FontManager.getInstance().italic);

        // Text Search List
        searchInput.setTypeface(FontManager.getInstance().regular);
        searchGroupHeader.setTypeface(FontManager.getInstance().italic);

        // Order Tracking List & Details
        orderGroupHeaderText.setTypeface(FontManager.getInstance().regular);
        noDataText.setTypeface(FontManager.getInstance().italic);
        orderListTitle.setTypeface(FontManager.getInstance().italic);
        orderDetailTitle.setTypeface(FontManager.getInstance().italic);
        deliveryStatusText.setTypeface(FontManager.getInstance().regular);
        deliveryStatusDate.setTypeface(FontManager.getInstance().bold);
        productBrandName.setTypeface(FontManager.getInstance().bold);
        productVariety.setTypeface(FontManager.getInstance().regular);
        productPrice.setTypeface(FontManager.getInstance().bold);
        deliveryAddressLabel.setTypeface(FontManager.getInstance().bold);
        deliveryAddressText.setTypeface(FontManager.getInstance().regular);
        orderNumberLabel.setTypeface(FontManager.getInstance().bold);
        orderNumberText.setTypeface(FontManager.getInstance().regular);
        moreDetailsText.setTypeface(FontManager.getInstance().regular);
    }

    /**
     *      Shows the alert popup once the given View has been laid out
     */
    private void runAfterLayout(final View view)
    {
        // Defers the popup until the action view has a position on screen, because showBasketPopup
        // reads its location and width. The listener removes itself on the first layout pass, so
        // it fires once per menu creation; the pre-Jelly Bean method name is used on older
        // platforms.
        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                { view.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
                else
                { view.getViewTreeObserver().removeOnGlobalLayoutListener(this); }

                showAlertPopupIfNeeded();
            }
        });
    }

    /**
     *      Scrolls the list back to its first row
     */
    private void scrollListToTop(final AbsListView listView)
    {
        // Null lists are ignored.
        if (listView == null)
        {
            return;
        }

        // Posted so that the selection applies after the list has laid out the adapter's new rows.
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setSelection(0);
            }
        });
    }

    /**
     *      Show the alert hint next to the alert menu item
     */
    private void showBasketPopup(String notificationMessage)
    {
        // The popup is built lazily and rebuilt after each dismissal, and it is not shown again
        // while already showing or while the drawer is open.
        if (alertPopup == null)
        {
            createAlertPopup();
        }

        if (!alertPopup.isShowing())
        {
            boolean drawerOpen = navigationDrawer.isDrawerOpen();

            if (!drawerOpen)
            {
                alertPopupHint.setText(notificationMessage);

                int[] location = new int[2];
                alertLayout.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];

                // Measured without constraints so its natural width is known before it is placed.
                alertPopupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int width = alertPopupView.getMeasuredWidth();
                alertPopupView.getMeasuredHeight();

                // Aligns the popup's right edge with the alert icon's right edge. Example: an icon
                // at x 900 with width 100 and a popup 400 wide gives x 600, so both end at 1000.
                x = x - width + alertLayout.getWidth();

                alertPopup.showAtLocation(alertLayout, Gravity.NO_GRAVITY, x, AppUtils.dpToPixels(65));

                // Marks the hint as shown, so updateAlertMenu does not arm it again until logout
                // empties the state.
                notificationState = "SUPPRESS_POPUP";

                long hintTimeoutLimit = 8000L;
                // Dismisses the popup after 8 seconds; the 100 ms ticks do nothing.
                new CountDownTimer(hintTimeoutLimit, 100L)
                {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        dismissAlertPopup();
                    }
                }.start();
            }
        }
    }

    /**
     *      Show or hide breadcrumb header if available and when relevant
     */
    private void updateBreadcrumb(String url)
    {
        String breadcrumb;
        int visibility;

        // Shown only while an insurance product URL loads and the launching intent carries a
        // non-empty breadcrumb; every other page hides it.
        if (ContentfulUtils.isInsuranceProductUrl(url) &&
            (breadcrumb = getIntent().getStringExtra(breadcrumbKey)) != null &&
            !"".equals(breadcrumb))
        {
            breadcrumbText.setText(breadcrumb);
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }

        breadcrumbText.setVisibility(visibility);
    }

    /**
     *      Shows the page load error dialog
     */
    private void showLoadError(String url)
    {
        // Shown when a load is attempted without network; neither click callback has a branch for
        // this dialog's tag.
        new ConfirmDialogFragment(this,
            getString(R.string.hybridActivity_webview_load_error_title),
            getString(R.string.hybridActivity_webview_load_error_message),
            getString(R.string.hybridActivity_webview_load_error_ok_button).toUpperCase(), "")
                .show(getSupportFragmentManager(), "DIALOG_WEBVIEW_LOAD_ERROR");
    }

    private void hideOrderTracking()
    {
        // Pending session data is sent only when the tracking screen was actually open.
        if (orderTrackingLayout.getVisibility() == View.VISIBLE)
        {
            orderTrackingLayout.setVisibility(View.GONE);
            orderDetailView.setVisibility(View.GONE);
            AppSession.getInstance().sendPendingData();
        }
    }

    /**
     *      Shows the given screen and hides the native search and order tracking
     */
    private void switchScreen(int viewId)
    {
        // Native search and order tracking are hidden first, then the target is shown; the web
        // layout itself is never hidden here.
        nativeSearchLayout.setVisibility(View.GONE);
        hideOrderTracking();

        if (searchMenuItem != null)
        {
            Drawable icon = searchMenuItem.getIcon();
            // The search icon is tinted white while search is the target and orange otherwise.
            int colorId = viewId == R.id.lytNativeSearch ? R.color.white : R.color.orangeButton;
            icon.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        }

        if (viewId == R.id.lytNativeSearch)
        {
            showSearchKeyboard();
        }
        else
        {
            hideKeyboard();
        }

        findViewById(viewId).setVisibility(View.VISIBLE);
    }

    /**
     *      Setup handlers for key events for the Back button
     */
    @Override
    public void onBackPressed()
    {
        // Back works in this order: close the drawer, leave native search, step back through
        // orders, go back in web history. Only when none applies are orders, the pending item and
        // the login flag cleared and the activity finished.
        hideWaitScreen();

        if (navigationDrawer.isDrawerOpen())
        {
            navigationDrawer.closeDrawer();
        }
        else if (nativeSearchLayout.getVisibility() == View.VISIBLE)
        {
            switchScreen(R.id.lytWebView);
            return;
        }
        else if (handleBackInOrders())
        {
            return;
        }
        else if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_general), "generalBack");

            AppUtils.showMessage("Nothing more to go back to...", true);

            OrdersManager.getInstance().clear();
            AppSession.getInstance().setPendingMenuItem(null);
            AppSession.getInstance().setRememberCredentials(false);

            finish();
        }
    }

    private boolean handleBackInOrders()
    {
        // Case one is the state openMoreDetails leaves: the detail panel hidden but an item
        // remembered. A SalesItem brings back the tracking screen with its panel, the web view
        // also steps back, and currentItem is kept so the panel still has its item.
        if ((orderDetailView.getVisibility() == View.GONE) && currentItem != null)
        {
            if (currentItem instanceof SalesItem)
            {
                switchScreen(R.id.lytOrderTracking);
                orderDetailView.setVisibility(View.VISIBLE);
                orderDetailView.scrollTo(0, 0);
            }

            if (webView.canGoBack())
            {
                webView.goBack();
            }

            return true;
        }

        // Case two closes the detail panel and refreshes the list without scrolling to the top;
        // case three leaves the list for the web view. Both clear currentItem.
        if (orderDetailView.getVisibility() == View.VISIBLE)
        {
            orderDetailView.setVisibility(View.GONE);
            skipScrollToTop = true;
            refreshOrderView();
        }
        else if (orderTrackingLayout.getVisibility() == View.VISIBLE)
        {
            AppSession.getInstance().sendPendingData();
            switchScreen(R.id.lytWebView);
        }
        else
        {
            return false;
        }

        currentItem = null;
        return true;
    }

    /**
     *      Show the order tracking screen and refresh the order list
     */
    public void refreshOrderView()
    {
        // Shows the tracking screen if hidden, then, once the adapter exists, refreshes the list
        // through runOnUiThread, which runs at once on the UI thread and posts otherwise.
        if (orderTrackingLayout.getVisibility() == View.GONE)
        {
            switchScreen(R.id.lytOrderTracking);
        }

        if (orderListAdapter == null)
        {
            return;
        }

        runOnUiThread(orderListUpdater);
    }

    /**
     * One reusable Runnable; it reads the current OrdersManager contents each time it runs.
     */
    private OrderListUpdater orderListUpdater = new OrderListUpdater();

    /**
     * Reached from onCreate and onNewIntent; only intents carrying a data URI are treated as deep
     * links.
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if (data == null)
        {
            return;
        }

        handleDeepLink(data);
    }

    /**
     *      Finishes the activity unless the web view can go back or the activity is started
     */
    private void finishIfNoHistory()
    {
        // Keeps the activity when its web view has history or while it is visible; otherwise it
        // finishes, so a native screen opened from a deep link replaces it.
        if (webView != null && (webView.canGoBack()))
        {
            return;
        }

        if (inForeground)
        {
            return;
        }

        finish();
    }

    /**
     *      Updates the new order count in the navigation drawer and the action bar
     */
    public void updateAlertCount()
    {
        // Pushes the new-order count to the drawer badge and invalidates the options menu, which
        // re-runs updateActionBar and so refreshes the action bar badge.
        int orderCount = OrdersManager.getInstance().getNewOrders().size();

        NavigationDrawerFragment.getInstance().updateBadge("OrderTracking", orderCount);

        invalidateOptionsMenu();
    }

    /**
     * A data URI on the current intent marks an activity opened from a deep link; onNewIntent
     * replaces the intent this reads.
     */
    public boolean hasDeepLink()
    {
        return getIntent().getData() != null;
    }

    public boolean isOpenedFromNativeScreen()
    {
        return getIntent().getStringExtra(nativeUrlKey) != null;
    }

    /**
     *      Setup options menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // With the drawer open, no shop actions are inflated.
        if (navigationDrawer.isDrawerOpen())
        {
            // Only show global actions if the drawer isn't open.
            return super.onCreateOptionsMenu(menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.main, menu);
            final android.view.MenuItem basketItem = menu.findItem(R.id.action_viewShoppingBasket);
            View basketItemLayout = basketItem.getActionView();

            // Custom action views do not trigger onOptionsItemSelected on their own, so their
            // clicks are forwarded through performIdentifierAction.
            basketItemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    menu.performIdentifierAction(basketItem.getItemId(), 0);
                }
            });

            RelativeLayout cartLayout = (RelativeLayout)basketItem.getActionView();
            // Badge views are bound again on every menu creation, because a new menu brings new
            // action views.
            cartCounter = (TextView)cartLayout.findViewById(R.id.actionBar_tvCartCounter);
            cartCounter.setTypeface(FontManager.getInstance().bold);

            searchMenuItem = menu.findItem(R.id.action_search);

            alertMenuItem = menu.findItem(R.id.action_notificationAlert);
            View alertMenuItemLayout = alertMenuItem.getActionView();

            alertMenuItemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    menu.performIdentifierAction(alertMenuItem.getItemId(), 0);
                }
            });

            alertLayout = (RelativeLayout) alertMenuItem.getActionView();

            alertText = (TextView) alertLayout.findViewById(R.id.menu_notificationAlert_tvAlert);
            alertText.setTypeface(FontManager.getInstance().icons);

            alertCounterText = (TextView) alertLayout.findViewById(R.id.menu_notificationAlert_tvAlertCounter);
            alertCounterText.setTypeface(FontManager.getInstance().italic);

            // The alert hint is shown once this action view has been laid out.
            runAfterLayout(alertMenuItem.getActionView());

            // Fills the badges right after binding them.
            updateActionBar();

            return true;
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleIntent and the extra
        // readers rely on.
        setIntent(intent);
        handleIntent();
    }

    /**
     *      Handle options menu selection
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_search:
            {
                currentItem = null;
                toggleSearch();
                return true;
            }

            // The basket always opens in the web view, after clearing currentItem so Back does not
            // return into orders.
            case R.id.action_viewShoppingBasket:
            {
                currentItem = null;
                switchScreen(R.id.lytWebView);

                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_shop), "shopBasket");

                String url = AppUtils.buildUrl(getString(R.string.str_url_shopping_basket), "shopBasket");
                loadUrl(url);
                return true;
            }

            case R.id.action_webviewHome:
            {
                resetToShopHome();
                return true;
            }

            case R.id.action_changeCountry:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_shop), "shopCountry");

                // A country change clears the region, logs out a logged-in user and restarts the
                // app 800 ms later at the welcome screen.
                AppUser.getInstance().clearRegion();

                if (AppUser.getInstance().isLoggedIn())
                {
                    AppSession.getInstance().clearSession();
                }

                // wipe its stack and restore to startup
                scheduleRestart();

                return true;
            }

            case R.id.action_showVersion:
            {
                showAppVersion();
                return true;
            }

            // Opens the drawer if closed and dismisses the hint; with no return here, this case
            // falls through to the superclass call below.
            case R.id.action_notificationAlert:
            {
                if (alertLayout != null)
                {
                    if (!navigationDrawer.isDrawerOpen())
                    {
                        navigationDrawer.openDrawer();
                    }

                    dismissAlertPopup();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *      Prepare for Action Bar invalidation
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so badges are re-read whenever the menu is invalidated.
        super.onPrepareOptionsMenu(menu);
        updateActionBar();
        return true;
    }

    /**
     *      Restarts the app at the welcome screen after killing the process
     */
    private void restartApp()
    {
        // CLEAR_TASK with NEW_TASK starts the welcome screen in a fresh task. finishAffinity
        // closes this task's activities, and killProcess ends the process, so the alarm set for
        // 500 ms later starts the app in a new process.
        Intent restartIntent = new Intent(this, WelcomeActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finishAffinity();
        PendingIntent intent = PendingIntent.getActivity(this, 0, restartIntent, 0);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     *      Schedule the delayed restart task
     */
    private void scheduleRestart()
    {
        handler.postDelayed(restartTask, 800L);
    }

    /**
     * loadUrl stores the URL back into pendingUrl, so the field is nulled only after the call.
     */
    private void openPendingUrl()
    {
        if (pendingUrl != null)
        {
            loadUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reassigned so the static handle points at the resumed instance.
        instance = this;
        // Rebuilds the drawer selection if first start or a store change left it empty; the menu
        // is then invalidated so the badges are recalculated.
        ensureNavigationDrawer();
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        inForeground = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        inForeground = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     *      Load the screen the activity was opened for
     */
    private void loadScreen(int keyId)
    {
        // keyId 0 means the caller id is taken from the intent. Example: an intent carrying
        // R.id.startup_btnShop under webViewCallerKey loads the home URL with app params for
        // homeShop.
        if (keyId == 0)
        {
            Intent intent = getIntent();
            keyId = intent.getIntExtra(webViewCallerKey, 0);
        }

        // Saved so that the first showNavItem keeps any screen opened here, such as order
        // tracking.
        pendingScreenId = keyId;
        // URL precedence, lowest first: the localized home, the native-screen extra, the startup
        // extra, then the caller case below.
        String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home));
        String extraUrl = getIntent().getStringExtra(nativeUrlKey);

        if (extraUrl != null)
        {
            url = extraUrl;
        }

        extraUrl = getIntent().getStringExtra(startupUrlKey);

        if (extraUrl != null)
        {
            url = extraUrl;
        }

        switch (keyId)
        {
            case R.id.startup_btnShop:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_home), "homeShop");

                url = AppUtils.buildUrl(getString(R.string.str_url_wiggle_home), "homeShop");
                break;
            }

            case R.id.startup_lytMyAccount:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_home), "homeMyAccount");
                url = AppUtils.buildUrl(getString(R.string.str_url_my_account), "homeMyAccount");
                break;
            }

            // Order tracking opens on top, but this case leaves url as it stands, so the home or
            // extra URL still loads behind it.
            case R.id.startup_lytTrackMyOrder:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_home), "homeTrackOrder");
                loadOrderTracking();
                break;
            }

            case R.id.startup_lytWishlist:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_home), "homeWishlist");
                url = AppUtils.buildUrl(getString(R.string.str_url_my_wishlist), "homeWishlist");
                break;
            }

            case R.id.login_btnRegister:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_signin), "signinRegister");
                url = AppUtils.buildUrl(getString(R.string.str_url_registration), "signinRegister");
                break;
            }

            case R.id.login_tvForgotPassword:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_signin), "signinFgtPwd");
                url = AppUtils.buildUrl(getString(R.string.str_url_forgot_password), "signinFgtPwd");
                break;
            }

            // Precondition: currentItem is the SalesItem shown in the detail panel;
            // openMoreDetails calls here from that panel.
            case R.id.orderDetail_btnMoreDetails:
            {
                SalesItem salesItem = (SalesItem)currentItem;
                url = salesItem.getOrder().getString("DetailsUrl");
                break;
            }

            default:
            {
                break;
            }
        }

        // With no URL to load, the activity closes.
        if (url == null || "".equals(url))
        {
            // close the Hybrid Activity
            finish();
        }
        else
        {
            if (!(url.startsWith("https://") || url.startsWith("http://")))
            {
                url = "http://" + url;
            }

            loadUrl(url);
        }
    }

    private void showVersionDialog(String versionName)
    {
        String title = getString(R.string.str_app_version_dialog_title);
        String message = versionName;
        String confirm = getString(R.string.str_ok);
        String cancel = "";

        new ConfirmDialogFragment(this, title, message, confirm, cancel).show(
                getSupportFragmentManager(), "DIALOG_APP_VERSION");
    }

    /**
     *      Asks whether to open an unsupported store in the browser
     */
    private void showUnsupportedStoreDialog(String domain)
    {
        String title = getString(R.string.str_unsupported_store_dialog_title);

        // Remembered for the dialog's positive button, which opens this host in a browser.
        pendingStore = domain;
        String mappedDomainName = AppUtils.getStoreName(domain);
        String message = String.format(getString(R.string.str_unsupported_store_dialog_message), mappedDomainName);
        String confirm = String.format(getString(R.string.str_unsupported_store_dialog_action_confirm), domain);
        String cancel = getString(R.string.str_unsupported_store_dialog_action_cancel);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment(this, title, message, confirm, cancel);
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "DIALOG_GO_TO_UNSUPPORTED_STORE");
    }

    /**
     *      Save customer parameters for further operations
     */
    private void saveCustomerParams(Uri uri)
    {
        // A new AppUser takes store, country and language from the host, and currency and
        // destination from the URL's curr and dest parameters; setInstance then installs it.
        AppUser customer = new AppUser();
        String domain = uri.getHost();

        customer.setString("store", domain);
        customer.setString("country", AppUtils.getCountryForDomain(domain));
        customer.setString("curr", uri.getQueryParameter("curr"));
        customer.setString("dest", uri.getQueryParameter("dest"));
        customer.setString("language", AppUtils.getLanguageForDomain(domain));

        AppUser.getInstance().setInstance(customer);
    }

    /**
     *      Opens the native screen or the web page a deep link points to
     */
    private void handleDeepLink(Uri uri)
    {
        // Prefixes on the custom scheme are checked in order: news, events, delivery, insurance,
        // legal. Screens that live in other activities close this one when it has nothing to go
        // back to, while order tracking and web links stay here.
        if (uri.toString().startsWith("wiggle://native/news"))
        {
            AppUtils.showMessage("Open Newsfeed Activity for " + uri.toString(), true);
            closeOtherActivities(true);
            openNewsfeed(null, "deepLinkNews");
            return;
        }

        boolean handled;

        if (uri.toString().startsWith("wiggle://native/events"))
        {
            // Events open natively only when isRefreshEnabled; otherwise the link falls through to
            // the web checks below.
            if (AppUtils.isRefreshEnabled())
            {
                AppUtils.showMessage("Open Events Activity for " + uri.toString(), true);
                closeOtherActivities(true);
                openEvents(null, "deepLinkEvents");
                return;
            }

            handled = false;
        }
        else if (uri.toString().startsWith("wiggle://native/delivery"))
        {
            AppUtils.showMessage("Open Order tracking screen for " + uri.toString(), true);
            closeOtherActivities(false);

            // A drawer item built on the spot with the OrderTracking target lets openOrderTracking
            // apply its login check.
            MenuItem item = new MenuItem();
            item.setString("type", "menu_item");
            item.setString("menu_item_target", "OrderTracking");
            item.setString("GTMID", "shopTrackOrder");
            openOrderTracking(item);
            handled = true;
        }
        else
        {
            if (uri.toString().startsWith("wiggle://native/insurance"))
            {
                AppUtils.showMessage("Open Legal Activity (Insurance Usecase) for " + uri.toString(), true);
                closeOtherActivities(true);
                openLegal(null, "deepLinkInsurance", InsuranceHomeFragment.getFragmentTag());
                return;
            }

            if (uri.toString().startsWith("wiggle://native/legal"))
            {
                AppUtils.showMessage("Open Legal Activity (Legal Usecase) for " + uri.toString(), true);
                closeOtherActivities(true);
                openLegal(null, "deepLinkLegal", LegalHomeFragment.getFragmentTag());
                return;
            }

            handled = false;
        }

        // Web links on the custom scheme map onto the localized home; for example, a path
        // /bikes/helmets loads the home URL followed by /bikes/helmets.
        if (!handled && "wiggle".equals(uri.getScheme()) && "web".equals(uri.getHost()))
        {
            String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home)) + uri.getPath().toString();
            AppUtils.showMessage("Open hybrid activity for " + uri.toString(), true);
            closeOtherActivities(false);
            loadUrl(url);
            handled = true;
        }

        // Remaining links on a supported shop host load unchanged.
        if (!handled && AppUtils.isSupportedDomain(uri.getHost().toString()))
        {
            closeOtherActivities(false);
            loadUrl(uri.toString());
            handled = true;
        }
    }

    /**
     *      Close the newsfeed and events activities
     */
    private void closeOtherActivities(boolean closeSelf)
    {
        // closeSelf finishes this activity only if finishIfNoHistory allows it; the newsfeed and
        // events activities are finished through their static instances whenever those exist.
        if (closeSelf)
        {
            finishIfNoHistory();
        }

        if (NewsfeedActivity.getInstance() != null)
        {
            NewsfeedActivity.getInstance().finish();
        }

        if (EventsActivity.getInstance() != null)
        {
            EventsActivity.getInstance().finish();
        }
    }

    /**
     *      Follows store and region changes made on the web pages
     */
    private void handleStoreChange(String url)
    {
        // Store tracking is switched off while a test server URL is set.
        if (!"".equals(AppUtils.testServerUrl))
        {
            return;
        }

        Uri uri = Uri.parse(url);
        String domain = uri.getHost();

        if (ContentfulUtils.isInsuranceProductUrl(url))
        {
            return;
        }

        // pages without a host, such as about:blank
        if (domain == null)
        {
            return;
        }

        String curreDomain = AppUser.getInstance().getString("store");

        // A host different from the saved store: shop hosts outside the core set show the
        // unsupported-store dialog and reload the saved store. Core hosts become the new store,
        // with fresh navigation, country and flag, and WebView history cleared so Back cannot
        // cross stores. Hosts failing the keyword test are ignored.
        if (!domain.equals(curreDomain))
        {
            if (domain.contains("wiggle") && !domain.startsWith("www.wigglestatic."))
            {
                if (!AppUtils.isCoreDomain(domain))
                {
                    showUnsupportedStoreDialog(domain);
                    // Reloads the saved store's host over http so the web view leaves the
                    // unsupported page.
                    loadUrl("http://" + curreDomain);
                    return;
                }

                saveCustomerParams(uri);
                selectedNavItem = null;
                // Nulling the selection and the root makes ensureNavigationDrawer load the new
                // store's navigation.
                MenuStore.getInstance().setRootItem(null);
                ensureNavigationDrawer();

                String country = AppUtils.getCountryForDomain(domain);
                AppUser.getInstance().setString("country", country);
                AppUser.getInstance().putField("country", country);
                countryFlag.setImageDrawable(AppUtils.getCountryFlag());

                webView.clearHistory();
            }
        }
        else
        {
            // Same host: curr, dest and language query values that are non-empty and differ from
            // AppUser are stored, and the page reloads if any changed. Example: ?curr=EUR while
            // GBP is stored puts EUR and reloads.
            boolean settingsChanged = false;
            String curValue = uri.getQueryParameter("curr");

            if ((curValue != null) && !"".equals(curValue) && !curValue.equals(AppUser.getInstance().getString("curr")))
            {
                AppUser.getInstance().putField("curr", curValue);
                settingsChanged = true;
            }

            curValue = uri.getQueryParameter("dest");

            if ((curValue != null) && !"".equals(curValue) && !curValue.equals(AppUser.getInstance().getString("dest")))
            {
                AppUser.getInstance().putField("dest", curValue);
                settingsChanged = true;
            }

            curValue = uri.getQueryParameter("language");

            if ((curValue != null) && !"".equals(curValue) && !curValue.equals(AppUser.getInstance().getString("language")))
            {
                AppUser.getInstance().putField("language", curValue);
                settingsChanged = true;
            }

            if (settingsChanged)
            {
                showPleaseWait(false);
                loadUrl(url);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     *      Shows typeahead results on the UI thread
     */
    public void showSearchResults(List<TypeaheadResponse> results)
    {
        // Results are applied through runOnUiThread, which runs at once on the UI thread and posts
        // otherwise.
        searchUpdater = new SearchResultsUpdater(results);
        runOnUiThread(searchUpdater);
    }

    /**
     *      Receiver for the typeahead query asynchronous fetches
     */
    private class SearchResultsUpdater implements Runnable
    {
        private List<TypeaheadResponse> items;

        public SearchResultsUpdater(List<TypeaheadResponse> newItems)
        {
            items = newItems;
        }

        @Override
        public void run()
        {
            // An empty result list hides the list instead of showing old results.
            if (items.size() > 0)
            {
                searchResultsAdapter.setResults(items);
                searchResultsAdapter.notifyDataSetChanged();
                // The selection returns to the first row, so new results start at the top.
                searchResultList.setSelection(0);
                searchResultList.setVisibility(ListView.VISIBLE);
            }
            else
            {
                searchResultList.setVisibility(ListView.GONE);
            }
        }
    }

    /**
     * Records the selection, then shows it.
     */
    public void setCurrentNavItem(MenuItem item, boolean openLastLoaded)
    {
        selectedNavItem = item;
        showNavItem(item, openLastLoaded);
    }

    /**
     *      Handles the selection of one Sidenav item
     */
    private void showNavItem(MenuItem item, boolean openLastLoaded)
    {
        // Native search is left first so the selection shows web content.
        if (nativeSearchLayout.getVisibility() == View.VISIBLE)
        {
            switchScreen(R.id.lytWebView);
        }

        // pendingScreenId is used once: zero hides order tracking, while non-zero is reset to zero
        // and the tracking screen stays.
        if (pendingScreenId == 0)
        {
            hideOrderTracking();
        }
        else
        {
            pendingScreenId = 0;
        }

        // A null item only refreshes the drawer menus.
        if (item == null)
        {
            NavigationDrawerFragment.getInstance().refreshMenus();
            return;
        }

        View view = null;
        ImageView moreIcon = null;
        ProgressBar pbcDropDown = null;
        String screenName = item.getString("GTMID");

        // The screen event uses the item's GTMID when it is set.
        if (screenName != null && !"".equals(screenName))
        {
            TagManagerHelper.getInstance().pushScreenEvent(
                    getString(R.string.str_gtm_page_name_shop), screenName);
        }

        view = item.getView();

        // item.getView() can be null, and then the icon and spinner updates below are skipped.
        if (view != null)
        {
            moreIcon = (ImageView)view.findViewById(R.id.navigationItem_ivMore);
            pbcDropDown = (ProgressBar)view.findViewById(R.id.navigationItem_pbInProgress);
        }

        // a selected item without children is a leaf node
        List<MenuItem> menuCache = item.getChildren();
        // Example: a selected department with no children is a leaf; it gets a shopShop event with
        // its name and is opened as a link whatever openLastLoaded was.
        boolean isLeafNode = menuCache.size() == 0 && item.getSelected();

        if (isLeafNode)
        {
            if (view != null)
            {
                pbcDropDown.setVisibility(ProgressBar.GONE);
                moreIcon.setVisibility(ImageView.GONE);
            }

            Map<String , Object> fields = new HashMap<String , Object>();

            String department = item.getString("name");
            // The lower-case name key is preferred, then Name.
            department = (department == null || "".equals(department)) ? item.getString("Name") : department;
            fields.put("shopDept", department);

            TagManagerHelper.getInstance().pushEventWithMap(
                    getString(R.string.str_gtm_page_name_shop),
                    "shopShop",
                    fields);

            screenName = "shopShop";
            openLastLoaded = true;
        }

        // openLastLoaded forces opening the item's link; otherwise the item's type decides.
        if (openLastLoaded)
        {
            openNavItem(item, screenName);
        }
        else
        {
            String section = item.getString("type");

            // With refresh disabled, an events item is treated as a plain link.
            if (!AppUtils.isRefreshEnabled() && EventsActivity.getLogTag().equals(
                item.getString("menu_item_target")))
            {
                section = "link";
            }

            if ("link".equals(section))
            {
                // The home item also resets history and the remembered order item.
                if ("shopHome".equals(item.getString("GTMID")))
                {
                    resetHistory = true;
                    currentItem = null;
                }

                openNavItem(item, screenName);
            }
            else if ("menu_item".equals(section))
            {
                // launch the Newsfeed use case onto a new activity
                if (NewsfeedActivity.getLogTag().equals(item.getString("menu_item_target")))
                {
                    openNewsfeed(item, screenName);
                }
                else if (EventsActivity.getLogTag().equals(item.getString("menu_item_target")))
                {
                    openEvents(item, screenName);
                }
                else if (LegalActivity.tag().equals(item.getString("menu_item_target")))
                {
                    openLegal(item, screenName, null);
                }
                else if ("OrderTracking".equals(item.getString("menu_item_target")))
                {
                    // The drawer is told about the selection before the login check, so it updates
                    // even when a login is needed first.
                    NavigationDrawerFragment.getInstance().onNavigationEvent(item);
                    openOrderTracking(item);
                }
            }
            else if (("categories".equals(section) || "wiggle_api".equals(section)) && menuCache.size() == 0)
            {
                // Categories without loaded children are fetched through /api/list with the item
                // attached, while the row swaps its arrow for a spinner.
                if (view != null)
                {
                    moreIcon.setVisibility(ImageView.GONE);
                    pbcDropDown.setVisibility(ProgressBar.VISIBLE);
                }

                ApiRequest request = new ApiRequest(this,
                    null, "/api/list", 0, item, null, RequestAction.NO_ACTION);
                request.enqueue();
            }
            else
            {
                // Anything else, such as a category whose children are already loaded, only
                // refreshes the drawer menus.
                NavigationDrawerFragment.getInstance().refreshMenus();
            }
        }
    }

    /**
     *      Open a left menu item
     */
    private void openNavItem(MenuItem item, String screenName)
    {
        // Informs the drawer, localizes the link, adds app params for a named screen, and opens
        // the result in a browser when the item is flagged external, otherwise in the web view.
        String url = item.getLink();
        NavigationDrawerFragment.getInstance().onNavigationEvent(item);

        url = AppUtils.localizeUrl(url);

        if (screenName != null && !"".equals(screenName))
        {
            url = AppUtils.addAppParams(url, screenName);
        }

        if (item.getBoolean("external"))
        {
            openExternalUrl(url);
        }
        else
        {
            loadUrl(url);
        }
    }

    public void openExternalUrl(String url)
    {
        // An empty Bundle is passed under the browser headers extra.
        Bundle headers = new Bundle();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("com.android.browser.headers", headers);
        startActivity(intent);
    }

    /**
     *      Sync back the customer cookie settings to AppUser and reload the page when they changed
     */
    public void applyCustomerCookie(String domain, String url)
    {
        // Copies non-empty currency, destination and language values from the customer cookie into
        // AppUser when they differ, then reloads the page; a domain without cookies does nothing.
        String sessionCookies = CookieManager.getInstance().getCookie(domain);

        if (sessionCookies == null)
        {
            return;
        }

        boolean settingsChanged = false;
        // Local holder for the four parsed values; toString formats them for the on-screen
        // message.
        class CustomerCookie
        {
            private String currency;
            private String destination;
            private String language;
            private String domain;

            public CustomerCookie(String currency, String destination, String language, String domain)
            {
                this.currency = currency;
                this.destination = destination;
                this.language = language;
                this.domain = domain;
            }

            public String getCurrency() { return currency; }
            public String getDestination() { return destination; }
            public String getLanguage() { return language; }
            public String getDomain() { return domain; }

            @Override
            public String toString()
            {
                return "Currency: " + getCurrency() +"; " +
                        "Language: " + getLanguage() + "; " +
                        "Destination: " + getDestination() + "; " +
                        "Domain: " + getDomain();
            }
        }

        CustomerCookie customCookie = null;
        String[] sessionCookiesArray = sessionCookies.split(";");

        for (String sessionCookie : sessionCookiesArray)
        {
            // The cookie is recognised by a name substring, its value is split on &, and each
            // piece is matched by prefix. Example: a value ending &Cur=EUR&Language=de gives
            // currency EUR, language de and an empty destination, which leaves the stored
            // destination as it is. When the cookie appears twice, the last one wins.
            if (sessionCookie.contains("WiggleCustomer2"))
            {
                String[] sessionCookieValuesArray = sessionCookie.split("&");
                String currency = "";
                String destination = "";
                String language = "";
                String siteDomain = "";

                for (String value : sessionCookieValuesArray)
                {
                    if (value.startsWith("Cur="))
                    {
                        currency = value.replace("Cur=", "");
                    }

                    if (value.startsWith("Dest="))
                    {
                        destination = value.replace("Dest=", "");
                    }

                    if (value.startsWith("Language="))
                    {
                        language = value.replace("Language=", "");
                    }

                    if (value.startsWith("SiteDomainName="))
                    {
                        siteDomain = value.replace("SiteDomainName=", "");
                    }
                }

                customCookie = new CustomerCookie(currency, destination, language, siteDomain);
            }
        }

        if (customCookie != null)
        {
            String cookiedValue = customCookie.getCurrency();

            // Empty values are skipped, so a missing key never overwrites a stored setting.
            if (cookiedValue != null && !"".equals(cookiedValue) && !cookiedValue.equals(
                    AppUser.getInstance().getString("curr")))
            {
                AppUser.getInstance().putField("curr", cookiedValue);
                settingsChanged = true;
            }

            cookiedValue = customCookie.getDestination();

            if (cookiedValue != null && !"".equals(cookiedValue) && !cookiedValue.equals(
                    AppUser.getInstance().getString("dest")))
            {
                AppUser.getInstance().putField("dest", cookiedValue);
                settingsChanged = true;
            }

            cookiedValue = customCookie.getLanguage();

            if (cookiedValue != null && !"".equals(cookiedValue) && !cookiedValue.equals(
                    AppUser.getInstance().getString("language")))
            {
                AppUser.getInstance().putField("language", cookiedValue);
                settingsChanged = true;
            }

            customCookie.getDomain();

            // The page reloads only when something changed, after a message with the parsed
            // values.
            if (settingsChanged)
            {
                String message = "Customer Cookie found! " + customCookie.toString();
                AppUtils.showMessage(message, true);

                showPleaseWait(false);
                loadUrl(url);
            }
        }
    }

    /**
     *      Clears the pending screen and selects the given navigation item
     */
    public void setCurrentNavItemAt(MenuItem item, boolean openLastLoaded)
    {
        // pendingScreenId is cleared first, so selecting from here always hides order tracking.
        pendingScreenId = 0;
        setCurrentNavItem(item, openLastLoaded);
    }

    private void openNewsfeed(MenuItem item, String screenName)
    {
        if (item != null)
        {
            NavigationDrawerFragment.getInstance().onNavigationEvent(item);
        }

        Intent intent = new Intent(this, NewsfeedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 0);
    }

    private void openLegal(MenuItem item, String screenName, String entryPoint)
    {
        if (item != null)
        {
            NavigationDrawerFragment.getInstance().onNavigationEvent(item);
        }

        Intent intent = new Intent(this, LegalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The extra names the fragment to open first; drawer selections pass null and leave it
        // unset.
        if (entryPoint != null)
        {
            intent.putExtra("LEGAL_USE_CASE_ENTRY_FRAGMENT", entryPoint);
        }

        startActivityForResult(intent, 0);
    }

    private void openEvents(MenuItem item, String screenName)
    {
        if (item != null)
        {
            NavigationDrawerFragment.getInstance().onNavigationEvent(item);
        }

        Intent intent = new Intent(this, EventsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 0);
    }

    private void openOrderTracking(MenuItem item)
    {
        // Only items targeting OrderTracking act. Logged-out users go to login with the item saved
        // in AppSession, and onRequestSuccess reopens it after the authenticate reply.
        if ("OrderTracking".equals(item.getString("menu_item_target")))
        {
            if (!AppUser.getInstance().isLoggedIn())
            {
                AppSession.getInstance().setPendingMenuItem(item);	//pick up after login
                openStartupLogin();
            }
            else
            {
                loadOrderTracking();
            }
        }
    }

    public MenuItem getSelectedNavItem() { return selectedNavItem; }
    /**
     * Entry point for a tapped order row: logs the status screen event and fills the detail panel
     * from the item's order.
     */
    public void showOrderStatus(SalesItem item)
    {
        TagManagerHelper.getInstance().pushScreenEvent(
                getString(R.string.str_gtm_page_name_my_orders), "myordersItemStatus");
        showOrderDetail(item.getOrder(), item);
    }

    /**
     *      Offers to leave a review unless it was already offered
     */
    public void showReviewDialog(SalesOrder order)
    {
        AppUtils.getAppVersionCode();
        // Any stored value above zero means a review was already offered; onPositiveClick stores
        // the version code there.
        int lastShown = AppUser.getInstance().getInt("post_order_review");

        if (lastShown > 0)
        {
            return;
        }

        // Empty title; the dialog tag routes the answer to onPositiveClick or onNegativeClick.
        String title = "";
        String message = getString(R.string.str_leave_order_review_dialog_message_new);
        String confirm = getString(R.string.str_leave_order_review_dialog_action_confirm);
        String cancel = getString(R.string.str_leave_order_review_dialog_action_cancel);

        new ConfirmDialogFragment(this, title, message, confirm, cancel).show(
                getSupportFragmentManager(), "DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER");
    }

    private void showOrderDetail(SalesOrder order, SalesItem activeItem)
    {
        // 1. remove red flag after clicking on order detail
        order.setBoolean("order_new_information", false);
        updateAlertCount();

        // 2. remember the item the user clicked upon
        currentItem = activeItem;

        // 3. show the product image
        String url = activeItem.getImageUrl("?w=600&h=600&a=0");

        // Without an image URL the image view is hidden; otherwise the image loads into it
        // asynchronously.
        if (url == null || "".equals(url))
        {
            productImage.setVisibility(ImageView.GONE);
        }
        else
        {
            productImage.setVisibility(ImageView.VISIBLE);

            PicassoProvider.getPicasso(this).load(url).into(productImage);
        }

        // 4. show delivery status and date
        String texto = order.getDeliveryText();
        deliveryStatusText.setText(texto);

        texto = order.getDateText();
        deliveryStatusDate.setText(texto);

        // 5. show product name
        texto = activeItem.getDisplayName();
        productBrandName.setText(texto);

        texto = activeItem.getVariantText();
        productVariety.setText(texto);

        // 6. show line total
        texto = activeItem.getString("LocalLineTotalFormatted");
        productPrice.setText(texto);

        // 7. show delivery address
        texto = order.getDeliveryAddress();
        deliveryAddressText.setText(texto);

        // 8. show order number
        texto = activeItem.getOrder().getString("OrderId");
        orderNumberText.setText(texto);

        // The panel scrolls back to its top for each new item.
        orderDetailView.setVisibility(View.VISIBLE);
        orderDetailView.scrollTo(0, 0);

        // 9. show tracking graphic
        OrderTrackingUtils.bind(trackingGraph, order);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.navigation_btnLoginAccount:
            {
                onMyAccountClicked();
                break;
            }

            case R.id.navigation_btnLogoutRegister:
            {
                onLogoutOrRegister();
                break;
            }

            case R.id.nativeSearch_ivResortTextSearchClear:
            {
                clearSearch();
                break;
            }

            case R.id.orderDetail_btnMoreDetails:
            {
                TagManagerHelper.getInstance().pushScreenEvent(
                        getString(R.string.str_gtm_page_name_my_orders_item_status),
                        "itemstatusMoreDetails");
                openMoreDetails();
                break;
            }
        }
    }

    /**
     *      Open the order details page in the web view
     */
    private void openMoreDetails()
    {
        // The only caller that shows the wait overlay; switchScreen reveals the web view, and
        // loadScreen turns the button id into the order's DetailsUrl.
        showPleaseWait(true);
        switchScreen(R.id.lytWebView);
        loadScreen(R.id.orderDetail_btnMoreDetails);
    }

    public String getSearchText()
    {
        // Upper-cased to match the keywords sent in search requests.
        return searchInput.getText().toString().toUpperCase();
    }

    /**
     *      Handle a login wall URL: log in silently or open the login screen
     */
    private void handleLoginReturn(String url)
    {
        // The return target is saved first, so openPendingUrl can open it after the login.
        pendingUrl = buildReturnUrl(url);

        // Stored credentials trigger a silent login. Otherwise the login screen opens, unless
        // openStartupLogin already set the session flag, in which case nothing happens.
        if (AppUser.getInstance().getBoolean("remember_credentials"))
        {
            submitSilentLogin();
        }
        else if (!AppSession.getInstance().isRememberCredentials())
        {
            hideWaitScreen();
            openStartupLogin();
        }
    }

    /**
     *      Extract the return screen from the login wall
     */
    private String buildReturnUrl(String url)
    {
        // Reads returnUrl, or the lower-case returnurl, and appends it to the localized https
        // home. Example: a logon URL with ?returnUrl=/basket gives the https home followed by
        // /basket; without either parameter only the home is returned.
        Uri uri = Uri.parse(url);
        String returnUrl = uri.getQueryParameter("returnUrl");

        if (returnUrl == null)
        {
            returnUrl = uri.getQueryParameter("returnurl"); // lower case variant of the parameter
        }

        return AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home_https)) + (returnUrl != null ? returnUrl : "");
    }

    /**
     *      Opens the native events screen for events links
     */
    private boolean handleEventsUrl(String url)
    {
        // Applies only when isRefreshEnabled; the match is a substring anywhere in the URL, so any
        // /events, /run-events or /sportives path opens the native screen.
        if (AppUtils.isRefreshEnabled() &&
            (url.contains("/events") || url.contains("/run-events") || url.contains("/sportives")))
        {
            openEvents(null, "");
            return true;
        }

        return false;
    }

    public void bindViews()
    {
        // Called once from onCreate after setContentView; besides binding, it attaches listeners
        // and ends with initContent, which needs every field bound here.
        helloText = (TextView) findViewById(R.id.navigation_tvHello);
        loginProgress = (ProgressBar) findViewById(R.id.navigation_pbLoginInProgress);
        loginText  = (TextView) findViewById(R.id.navigation_tvLogin);
        registerText  = (TextView) findViewById(R.id.navigation_tvRegister);
        accountActions = (LinearLayout) findViewById(R.id.navigation_lytAccountActions);
        countryFlag = (ImageView) findViewById(R.id.navigation_ivCountry);
        countryFlag.setImageDrawable(AppUtils.getCountryFlag());

        currentLinkText = (TextView) findViewById(R.id.hybridActivity_tvCurrentLink);
        currentLinkText.setVisibility(View.GONE);

        // The current-URL bar is visible with a test server set or while isReady is false.
        if (!"".equals(AppUtils.testServerUrl) || !AppUtils.isReady())
        {
            currentLinkText.setVisibility(View.VISIBLE);
        }

        webView = (WebView) findViewById(R.id.main_webView);
        loadProgress = (ProgressBar) findViewById(R.id.main_pbLoadProgress);
        breadcrumbText = (TextView) findViewById(R.id.main_tvBreadcrumb);

        errorMessage = (TextView) findViewById(R.id.main_tvErrorMessage);
        pleaseWaitLayout = (RelativeLayout) findViewById(R.id.main_lytPleaseWait);
        pleaseWaitImage = (ImageView) findViewById(R.id.main_ivPleaseWait);

        webViewLayout = (RelativeLayout) findViewById(R.id.lytWebView);
        nativeSearchLayout = (LinearLayout) findViewById(R.id.lytNativeSearch);
        searchInput = (EditText) findViewById(R.id.nativeSearch_etQueryString);
        // The listeners fire only on user input, after binding completes, so they can be wired
        // before searchClearIcon is bound.
        setupSearchInput();
        searchClearIcon = (ImageView) findViewById(R.id.nativeSearch_ivResortTextSearchClear);

        searchResultList = (ListView) findViewById(R.id.nativeSearch_lvSearchResult);
        searchGroupHeader = (TextView) findViewById(R.id.textSearch_tvGroupHeader);
        searchDynamicHeader = (LinearLayout) findViewById(R.id.nativeSearch_dynamicHeader);

        orderTrackingLayout = (RelativeLayout) findViewById(R.id.lytOrderTracking);

        // Without navigation allowed, the tracking layout drops its padding.
        if (!AppUtils.isNavigationAllowed())
        {
            orderTrackingLayout.setPadding(0, 0, 0, 0);
        }

        orderListLayout = (RelativeLayout) findViewById(R.id.orderTracking_orderList);
        orderListRefresh = (SwipeRefreshLayout) findViewById(R.id.orderList_swipeRefreshLayout);
        setupOrderRefresh();
        orderListView = (AbsListView) findViewById(R.id.orderList_lvOrderHistory);
        orderGroupHeader = (LinearLayout) findViewById(R.id.orderList_lytGroupHeader);
        orderGroupHeaderText = (TextView) findViewById(R.id.orderList_tvGroupHeader);

        orderListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // pull-to-refresh only when the list is scrolled to the top
                int topRowVerticalPosition =
                        (orderListView == null || orderListView.getChildCount() == 0) ?
                                0 : orderListView.getChildAt(0).getTop();
                // Swipe-to-refresh is enabled only at the very top: the first row is visible and
                // its top is not above the list. Example: after scrolling 12 px the first row's
                // top is -12, so a pull scrolls the list instead of refreshing.
                orderListRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // The group header names the order of the first visible row with its id and
                // formatted date, and it is made visible only in demo mode.
                if (orderListView != null && (orderListView.getCount() > 0))
                {
                    int scrollPos = orderListView.getFirstVisiblePosition();
                    SalesItem item = (SalesItem)orderListView.getItemAtPosition(scrollPos);

                    if (item != null)
                    {
                        String orderGroupTitle =  String.format(getString(R.string.str_order_list_header_group),
                                item.getOrder().getString("OrderId"),
                                DateUtils.formatOrderTrackingDate(item.getOrder().parseDate("OrderDate")));

                        orderGroupHeaderText.setText(orderGroupTitle);

                        if (AppUtils.isDemoMode())
                        {
                            orderGroupHeader.setVisibility(LinearLayout.VISIBLE);
                        }
                    }
                }
                else
                {
                    orderGroupHeader.setVisibility(LinearLayout.GONE);
                }
            }
        });

        noDataText = (TextView) findViewById(R.id.orderList_tvNoData);

        orderDetailView = (ScrollView) findViewById(R.id.lytOrderDetail);
        orderListTitle = (TextView) findViewById(R.id.orderList_tvTitle);

        setupOrderList();

        // Order Details Panel
        orderDetailTitle = (TextView) findViewById(R.id.orderDetail_tvTitle);
        deliveryStatusText = (TextView) findViewById(R.id.orderDetail_tvDeliveryStatusText);
        deliveryStatusDate = (TextView) findViewById(R.id.orderDetail_tvDeliveryStatusDate);
        productImage = (ImageView) findViewById(R.id.orderDetail_ivProductImage);

        productBrandName = (TextView) findViewById(R.id.orderDetail_tvProductBrandAndName);
        productVariety = (TextView) findViewById(R.id.orderDetail_tvProductVariety);
        productPrice = (TextView) findViewById(R.id.orderDetail_tvProductPrice);
        deliveryAddressLabel = (TextView) findViewById(R.id.orderDetail_lblDeliveryAddress);

        deliveryAddressText = (TextView) findViewById(R.id.orderDetail_tvDeliveryAddress);
        orderNumberLabel = (TextView) findViewById(R.id.orderDetail_lblOrderNumber);
        orderNumberText = (TextView) findViewById(R.id.orderDetail_tvOrderNumber);
        moreDetailsText = (TextView) findViewById(R.id.orderDetail_tvMoreDetails);

        trackingGraph = (LinearLayout) findViewById(R.id.lytOrderTrackingGraph);

        initContent();
    }

    private class OrderListUpdater implements Runnable
    {
        @Override
        public void run()
        {
            // Non-empty: rows shown, placeholder hidden, a just-delivered order offered for
            // review, badges updated and, unless Back set skipScrollToTop, the list scrolled to
            // the top; that flag is used once. Empty: the no-data text shows instead.
            List<SalesItem> items = OrdersManager.getInstance().getOrderItems();

            if (items.size() > 0)
            {
                orderListAdapter.setItems(items);
                orderListAdapter.notifyDataSetChanged();
                orderListView.setVisibility(ListView.VISIBLE);
                noDataText.setVisibility(TextView.GONE);

                if (AppUtils.isDemoMode())
                {
                    orderGroupHeader.setVisibility(LinearLayout.VISIBLE);
                }

                showJustDeliveredOrder();
                updateAlertCount();

                if (!skipScrollToTop)
                {
                    scrollListToTop(orderListView);
                }
                else
                {
                    skipScrollToTop = false;
                }
            }
            else
            {
                orderListView.setVisibility(ListView.GONE);
                noDataText.setVisibility(TextView.VISIBLE);
                orderGroupHeader.setVisibility(LinearLayout.GONE);
            }

            // The refresh spinner stops in both cases.
            orderListRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog)
    {
        String tag = dialog.getTag();

        // The unsupported store opens in a browser over http, and this activity finishes.
        if ("DIALOG_GO_TO_UNSUPPORTED_STORE".equals(tag))
        {
            openExternalUrl("http://" + pendingStore);
            pendingStore = "";
            finish();
        }
        else if ("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER".equals(tag))
        {
            // The review page is built from the host of the localized home URL on a public review
            // site, and the version code is stored so showReviewDialog does not offer it again.
            String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home));
            Uri uri = Uri.parse(url);
            String domain = uri.getHost();

            String trustPilotReviewUrl = "https://www.trustpilot.com/review/" + domain;
            openExternalUrl(trustPilotReviewUrl);

            // remember that the review was offered for this version
            int versionCode = AppUtils.getAppVersionCode();
            AppUser.getInstance().putField("post_order_review", String.valueOf(versionCode));
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog)
    {
        String tag = dialog.getTag();

        // Declining keeps the user on the saved store, and history is cleared so Back does not
        // return to the rejected page.
        if ("DIALOG_GO_TO_UNSUPPORTED_STORE".equals(tag))
        {
            pendingStore = "";
            webView.clearHistory();
        }
        else if ("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER".equals(tag))
        {
            // Declining the review clears the just-delivered list, so showJustDeliveredOrder stops
            // offering it.
            OrdersManager.getInstance().clearJustDelivered();
        }
    }

    @Override
    public void onMessage(String message)
    {
        // Any message pops the framework fragment back stack; the text itself is not read.
        getFragmentManager().popBackStack();
    }

    private void createAlertPopup()
    {
        // Focusable and outside-touchable, so a tap outside the popup or Back dismisses it.
        alertPopup = new PopupWindow(this);
        alertPopupView = getLayoutInflater().inflate(R.layout.menu_alert_popup_hint, null);
        alertPopup.setContentView(alertPopupView);
        alertPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        alertPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        alertPopup.setOutsideTouchable(true);
        alertPopup.setFocusable(true);
        alertPopup.setBackgroundDrawable(new BitmapDrawable());

        alertPopupHint = (TextView)alertPopupView.findViewById(R.id.menuAlertPopupHint_tvHint);
        alertPopupHint.setTypeface(FontManager.getInstance().italic);
    }
}
