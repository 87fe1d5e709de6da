/*
 * Hosts the shop's tabbed screen: a bottom bar of five tabs over one fragment container, where web
 * pages live in WebShopFragment instances tagged "webView" or "webShop" and native screens
 * (search, events, login, account, order tracking) are added through FragmentNavigator. Clicks
 * from this activity's views and its fragments' views arrive in onClick; tab clicks go to
 * selectTab, which records the tab being left in TabHistory, clears transient fragments,
 * highlights the new tab and opens its content. Back presses go through handleBackNavigation,
 * which tries web history, then fragment back handlers, then tab history. The selected tab exists
 * only as view selection state, read back by getSelectedTabId, and the static instance lets other
 * classes call into the activity.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.fragments.FragmentNavigator;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceHomeFragment;
import uk.co.evbenia.hybrid.usecase.insurance.LegalInsuranceSelectorFragment;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.MyAccountFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.OrderTrackingFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.UserLoginFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.history.TabHistory;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

/**
 * Acts as the click listener for the tab bar and for buttons inside the account, login,
 * order-tracking, shop-search and events fragments, as the listener for every
 * ConfirmDialogFragment it shows (buttons are told apart by the dialog tag), and as a
 * MessageListener whose messages pop the back stack.
 */
@SuppressLint("NewApi")
public class TabbedHybridActivity extends AppCompatActivity implements View.OnClickListener,
		ConfirmDialogFragment.ConfirmDialogListener, MessageListener {

	/**
	 * Assigned in onCreate and again in onResume, so it refers to the most recently created or
	 * resumed activity; nothing here resets it to null.
	 */
	private static TabbedHybridActivity instance;
	/**
	 * Set by showPleaseWait and consumed by the back-stack listener: once the back stack becomes
	 * empty while this is true, it is reset and returnToHomeDelayed runs.
	 */
	boolean homeReturnPending = false;

	/**
	 * Intent extra keys shared with other screens; loadTargetUrlKey is read in onCreate to choose
	 * the first page, and breadcrumbTextKey is read in setBreadcrumb for insurance pages.
	 */
	public static String webViewCallerKey = "WEB_VIEW_CALLER";
	public static String loadTargetUrlKey = "LOAD_TARGET_URL_FROM_NATIVE_SCREEN";
	public static String breadcrumbTextKey = "BREADCRUMB_TEXT";
	/**
	 * Fragment waiting for a login to finish; set through setPendingFragment and consumed once by
	 * reloadPendingFragment after a successful authenticate response, then set back to null.
	 */
	Fragment pendingFragment = null;
	String unsupportedStoreUrl = "";
	boolean dismissOnBack = false;
	/**
	 * True from onStart or onResume until onPause. While false, handleDeepLink parks events and order-tracking
	 * links in deepLinkTarget instead of opening fragments.
	 */
	boolean started = false;
	/**
	 * Name or tag of a fragment that a deep link asked for while the activity was not started;
	 * null means nothing is pending.
	 */
	String deepLinkTarget = null;
	/**
	 * Created with the thread that constructs the activity, so restartTask runs on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Layout elements
	 */
	FrameLayout fragmentContainer;
	/**
	 * Assigned in registerBackStackListener, not in bindViews; every navigation helper here uses
	 * it, so it must be set before any fragment is shown.
	 */
	FragmentManager fragmentManager;
	AppBarLayout topAppBar;
	TextView breadcrumbView;
	TextView infoView;
	RelativeLayout pleaseWaitLayout;
	ImageView pleaseWaitImage;
	TextView pleaseWaitText;
	ProgressBar loadProgress;
	/**
	 * Each tab layout carries a text tag that highlightTab uses as breadcrumb and a child
	 * ImageView tagged "tabImage" that gets the highlight colour.
	 */
	LinearLayout tabBar;
	RelativeLayout homeTab;
	ImageView homeIcon;
	RelativeLayout searchTab;
	ImageView searchIcon;
	RelativeLayout basketTab;
	ImageView basketIcon;
	RelativeLayout wishlistTab;
	ImageView wishlistIcon;
	RelativeLayout accountTab;
	ImageView accountIcon;
	/**
	 * Shown only when setBasketCount receives a positive number.
	 */
	TextView basketCounter;
	TextView accountBadge;
	/**
	 * When a recent-orders response arrives while this is true, it is cleared and AppSession sends
	 * its pending data.
	 */
	boolean awaitingLogin = false;

	/**
	 * Called from onCreate after the version check but before registerBackStackListener and
	 * bindViews, so code placed here cannot rely on fragmentManager or any bound view yet.
	 */
	public void setupHook() {
	}

	/**
	 * Shows a dialog offering to open the given store in the browser.
	 * Cancelling the dialog is handled by showUnsupportedStoreDialogDismiss().
	 * @param specificStoreCode The store host that the user should be sent to
	 */
	public void showUnsupportedStoreDialog(String specificStoreCode) {
		// Kept so onPositiveClick can build the browser URL; the dialog message uses the store
		// name from AppUtils, while the confirm label shows the raw host.
		unsupportedStoreUrl = specificStoreCode;
		DialogFragment newFragment = new ConfirmDialogFragment(TabbedHybridActivity.this, getString(R.string.str_unsupported_store_dialog_title), String.format(getString(R.string.str_unsupported_store_dialog_message), AppUtils.getStoreName(specificStoreCode) ), String.format(getString(R.string.str_unsupported_store_dialog_action_confirm), specificStoreCode), getString(R.string.str_unsupported_store_dialog_action_cancel));
		// Not cancelable, so the dialog closes only through onPositiveClick or onNegativeClick,
		// both of which reset unsupportedStoreUrl.
		newFragment.setCancelable(false);
		newFragment.show(this.fragmentManager, "DIALOG_GO_TO_UNSUPPORTED_STORE");
	}

	/**
	 * Lets an attached WebShopFragment react to the declined redirect; nothing happens when no
	 * such fragment is attached.
	 */
	private void showUnsupportedStoreDialogDismiss() {
		if (WebShopFragment.getInstance() != null && WebShopFragment.getInstance().isAdded()) {
			WebShopFragment.getInstance().onStoreRedirectCancelled();
		}
	}

	/**
	 * Shown with an upper-cased OK label and an empty cancel label; the dialog tag has no branch
	 * in onPositiveClick or onNegativeClick, so pressing the button only closes it.
	 */
	public void showWebViewLoadError(String errorDescription) {
		DialogFragment newFragment = new ConfirmDialogFragment(this, getString(R.string.hybridActivity_webview_load_error_title), getString(R.string.hybridActivity_webview_load_error_message), getString(R.string.hybridActivity_webview_load_error_ok_button).toUpperCase(), "");
		newFragment.show(this.fragmentManager, "DIALOG_WEBVIEW_LOAD_ERROR");
	}

	/**
	 * Must run after setContentView; the lookups have to finish before setupViews, because it
	 * reads the account badge, info view, breadcrumb and please-wait views.
	 */
	public void bindViews() {
		topAppBar = (AppBarLayout) findViewById(R.id.main_lytTopElements);
		breadcrumbView = (TextView) findViewById(R.id.main_tvBreadcrumb);
		infoView = (TextView) findViewById(R.id.main_tvInfo);
		pleaseWaitLayout = (RelativeLayout) findViewById(R.id.lytPleaseWaitDark);
		pleaseWaitImage = (ImageView) findViewById(R.id.pleaseWaitDark_ivPleaseWait);
		pleaseWaitText = (TextView) findViewById(R.id.pleaseWaitDark_tvPleaseWait);
		loadProgress = (ProgressBar) findViewById(R.id.main_pbLoadProgress);
		// headerDivider is declared further down, next to updateHeaderDivider, which is its only
		// reader.
		headerDivider = findViewById(R.id.main_headerDivider);

		tabBar = (LinearLayout) findViewById(R.id.hybridAcitivtyNavigationTab);
		homeTab = (RelativeLayout) findViewById(R.id.navigation_Home);
		homeIcon = (ImageView) findViewById(R.id.navigation_ivHome);
		searchTab = (RelativeLayout) findViewById(R.id.navigation_Search);
		searchIcon = (ImageView) findViewById(R.id.navigation_ivSearch);
		basketTab = (RelativeLayout) findViewById(R.id.navigation_Basket);
		basketIcon = (ImageView) findViewById(R.id.navigation_ivBasket);
		wishlistTab = (RelativeLayout) findViewById(R.id.navigation_Wishlist);
		wishlistIcon = (ImageView) findViewById(R.id.navigation_ivWishlist);
		accountTab = (RelativeLayout) findViewById(R.id.navigation_Account);
		accountIcon = (ImageView) findViewById(R.id.navigation_ivAccount);
		basketCounter = (TextView) findViewById(R.id.navigation_tvBasketCounter);
		accountBadge = (TextView) findViewById(R.id.navigation_tvAccountBadge);

		fragmentContainer = (FrameLayout) findViewById(R.id.main_fragmentContainer);
		setupViews();
	}

	/**
	 * Refreshes the account badge, applies fonts and fills the debug info line; each step only
	 * reads views bound just before.
	 */
	private void setupViews() {
		refreshAccountState();
		applyTypefaces();
		updateInfoText();
	}

	/**
	 * Relaunches the app in a fresh process: the alarm fires the welcome activity about 500 ms
	 * later with a cleared task, finishAffinity closes every activity of this task, and killing
	 * the process ends the current one before the alarm fires.
	 */
	private void restartApp() {
		Intent intent = new Intent(TabbedHybridActivity.this, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		finishAffinity();
		AlarmManager alm = (AlarmManager)getSystemService(ALARM_SERVICE);
		alm.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getActivity(TabbedHybridActivity.this, 0, intent, 0));
		// Nothing after this line runs, so the alarm must be set first or the relaunch would never
		// happen.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Wrapped in a Runnable so scheduleRestart can post it; the whole restart takes about 1300 ms,
	 * 800 ms of delay plus the 500 ms alarm offset.
	 */
	private Runnable restartTask = new Runnable() {
		public void run() {
			restartApp();
		}
	};

	/**
	 * Posted on the activity's handler; calling this twice queues two restarts, and the first one
	 * kills the process before the second runs.
	 */
	public void scheduleRestart() {
		handler.postDelayed(restartTask, 800);
	}

	/**
	 * Only for an attached OrderTrackingFragment: it shows its empty state first and then reloads,
	 * so stale orders are not shown while the new list loads.
	 */
	private void refreshBasketFragment() {
		if (OrderTrackingFragment.getInstance() != null && OrderTrackingFragment.getInstance().isAdded()) {
			OrderTrackingFragment.getInstance().showNoData();
			OrderTrackingFragment.getInstance().refreshList();
		}
	}

	/**
	 * Removes every WebView cookie; from Lollipop on the removal is asynchronous and the callback
	 * only logs whether anything was removed, below that the older synchronous call is used.
	 */
	private void clearAllCookies() {
		CookieManager cookieManager = CookieManager.getInstance();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				void logRemoval(Boolean value) {
					Logger.log(TabbedHybridActivity.getLogTag(), "clearAllCookies - removedAllCookies: " + value, Log.ERROR);
				}
				@Override
				public void onReceiveValue(Boolean value) {
					logRemoval(value);
				}
			});
		} else {
			cookieManager.removeAllCookie();
		}
	}

	/**
	 * On the first launch that finds no recorded version, WebView cookies are cleared once and the
	 * current version name is stored; later launches see a non-empty value and keep their cookies.
	 */
	private void checkVersionUpgrade() {
		String lastSuccessfulUpgradeTargetVersion = DataStore.getPreference("VERSION_UPGRADE_LOG", "LAST_SUCCESSFUL_UPGRADE_TARGET_VERSION");
		if (lastSuccessfulUpgradeTargetVersion.equals("")) {																	// No upgrade recorded yet: clear cookies and record the current version
			clearAllCookies();
			DataStore.setPreference("VERSION_UPGRADE_LOG", "LAST_SUCCESSFUL_UPGRADE_TARGET_VERSION", AppUtils.getAppVersionName());
		} else {
			lastSuccessfulUpgradeTargetVersion.equals("1.03");
		}
	}

	/**
	 * Builds the debug line from the test server URL and, in preview mode, the user's email on a
	 * second line. Example: URL "x" in preview mode gives "x\nemail"; an empty URL outside preview
	 * mode gives "" and the view is GONE.
	 */
	private void updateInfoText() {
		String info = AppUtils.testServerUrl;
		if (ContentfulClient.isPreviewMode()) {
			if (!"".equals(info)) {
				info += "\n";
			}
			info += AppUser.getInstance().getString("email");
		}
		infoView.setText(info);
		infoView.setVisibility(!"".equals(info) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Every back-stack change refreshes the breadcrumb for the fragment now in the container; when
	 * the stack reaches zero entries after showPleaseWait, the home tab is reopened 500 ms later
	 * and the overlay hidden.
	 */
	private void registerBackStackListener() {
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_fragmentContainer);
				updateBreadcrumbVisibility(currentFragment);
				// Checked only at a count of zero, so popping two of three entries keeps the flag
				// set until the last one is gone.
				if (fragmentManager.getBackStackEntryCount() == 0 && homeReturnPending) {
					homeReturnPending = false;
					returnToHomeDelayed();
				}
			}
		});
	}

	/**
	 * Order matters: the window feature before setContentView, instance before any code calls
	 * getInstance, fragmentManager before bindViews and navigation, and the home tab highlighted
	 * before content loads so getSelectedTabId already returns home.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(AppUtils.getSlideInAnimation(), android.R.anim.fade_out);
		setContentView(R.layout.hybrid_activity_tabbednav);
		instance = this;
		checkVersionUpgrade();
		setupHook();
		registerBackStackListener();
		bindViews();
		if (AppUser.getInstance().isLoggedIn()) {
			// Order tracking data is requested only for a logged-in user; its response reaches
			// onApiSuccess, which updates the account badge.
			RequestHandler.getInstance().startRequest(this, RequestHandler.RequestAction.SUBMIT_ORDER_TRACKING_REQUEST);
		}
		// Also sets the breadcrumb from the home tab's tag, which later content may replace.
		highlightTab(homeTab);

		// Both helpers read the same intent data URI; the second runs only when the first returns
		// false, and a true result skips the default page.
		boolean loadedFromIntent = handleLaunchIntent() || handleLaunchUri();

		// A URL handed over by a native screen (e.g. an event page) is opened instead of the home page.
		String nativeScreenUrl = getIntent().getStringExtra(loadTargetUrlKey);
		// A URL passed by a native screen wins over the localized home page; nothing is loaded
		// here when a deep link was handled.
		if (!loadedFromIntent) { showWebFragment(nativeScreenUrl != null ? nativeScreenUrl : AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home_https)), true); }
		TagManagerHelper.getInstance().pushScreenView("App - Shop");
	}

	/**
	 * setIntent makes later getIntent calls, including the insurance breadcrumb in setBreadcrumb,
	 * see the new intent; unlike onCreate, an unhandled URI does not load the home page.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleLaunchIntent();
	}
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Navigation data is fetched only if MenuStore has no root item; started is set before
	 * openPendingDeepLink so links handled after this point open directly.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadNavigationData();
		instance = this;
		started = true;
		// A link parked while paused, for example one delivered through onNewIntent before resume,
		// opens here.
		openPendingDeepLink();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * onStart and onResume both replay the pending link; the first one clears deepLinkTarget, so
	 * the second does nothing.
	 */
	@Override
	public void onStart() {
		super.onStart();
		started = true;
		openPendingDeepLink();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here until the next onStart or onResume, events and order-tracking deep links are
		// parked in deepLinkTarget.
		started = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public static TabbedHybridActivity getInstance() {
		return instance;
	}

	/**
	 * Expects numeric text, null or empty; the null check on basketCounter covers calls that come
	 * before bindViews. Example: "3" shows "3", while "0" or "" sets the text but hides the
	 * counter.
	 */
	public void setBasketCount(String count) {
		if (basketCounter == null) { return; }
		// Integer.parseInt throws NumberFormatException for text that is not a whole number, so
		// callers must pass digits only.
		if (count != null && !"".equals(count) && Integer.parseInt(count) > 0) {
			basketCounter.setText(count);
			basketCounter.setVisibility(View.VISIBLE);
		} else {
			basketCounter.setText(count);
			basketCounter.setVisibility(View.GONE);
		}
	}

	/**
	 * getSelectedTabId still returns the tab being left until highlightTab runs, which
	 * saveTabState, refreshAccountFragments and handleSearchReselect depend on. Example: on
	 * Basket, tapping Home with trackHistory true clears the history and then pushes Basket.
	 */
	private void selectTab(int tabId, boolean trackHistory) {
		if (tabId == R.id.navigation_Home) {
			TabHistory.getInstance().clear();
		}
		saveTabState(trackHistory);
		Fragment webFragment = fragmentManager.findFragmentByTag("webView");
		// Any "webView" fragment is removed on every tab switch, so web tabs are rebuilt rather
		// than reused.
		if (webFragment != null && webFragment.isAdded()) { FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, webFragment, webFragment.getTag(), FragmentNavigator.FragmentAction.REMOVE, 0, false); }
		// Runs only when the tab being left, or reselected, is Account.
		refreshAccountFragments();
		// Compares the clicked tab with the tab still selected, so it only acts when Search is
		// tapped again.
		handleSearchReselect(tabId);
		View tab = findViewById(tabId);
		highlightTab(tab);
		expandAppBar();
		trackTabClick(tab, tabId);
	}

	/**
	 * Removes the tab bar highlights and marks the passed tab as selected
	 * @param tab RelativeLayout the tab to be set active
	 */
	private void highlightTab(View tab) {
		// Requires every tab view to carry a non-null tag and a child tagged "tabImage"; without
		// them this method throws.
		deselectAllTabs();
		ImageView tabImage = (ImageView)tab.findViewWithTag("tabImage");
		tab.setSelected(true);
		// Only the selected tab's icon is tinted; deselectAllTabs clears the tint filter on all
		// five icons.
		tabImage.setColorFilter(getResources().getColor(R.color.orangeButton));
		setBreadcrumb(tab.getTag().toString());

		// Adds a pulsing animation
		ViewAnimator.getInstance().animateWithResource(tabImage, R.anim.pulse_navtab);
	}

	/**
	 * Logs the tab click and opens the content of the clicked tab
	 * @param tab
	 * @param tabId
	 */
	private void trackTabClick(View tab, int tabId) {
		// Every tab click logs the same screen event, then one action event and the content for
		// the clicked tab; an id that matches no case logs only the screen event.
		TagManagerHelper.getInstance().pushScreenEvent("App - Thumb Nav", "ThumbNav");

		switch (tabId) {
			case R.id.navigation_Home:
				TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Thumb Nav","Main","Home Page");
				// Home and Wishlist pass their tab id as the caller with no URL; Basket builds its
				// URL and Search and Account open native fragments.
				showWebViewFragment(R.id.navigation_Home, false);
				break;
			case R.id.navigation_Search:
				TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Thumb Nav","Main","Navigation");
				showNavigationFragment(false);
				break;
			case R.id.navigation_Basket:
				TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Thumb Nav","Main","Basket");
				String basketUrl = AppUtils.buildUrl(getString(R.string.str_url_shopping_basket), "shopBasket");
				showWebFragment(basketUrl, false);
				break;
			case R.id.navigation_Wishlist:
				TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Thumb Nav","Main","Wishlist");
				showWebViewFragment(R.id.navigation_Wishlist, false);
				break;
			case R.id.navigation_Account:
				TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Thumb Nav","Main","My Account");
				showAccountFragment(false);
				break;
		}
	}

	/**
	 * After 500 ms the home tab's web fragment is added and the please-wait overlay hidden; the
	 * delay runs on a new Handler bound to the calling thread.
	 */
	private void returnToHomeDelayed() {
		(new Handler()).postDelayed(new Runnable() {  @Override public void run() { openTab(R.id.navigation_Home); hidePleaseWait(); } }, 500);
	}

	/**
	 * Replays a link parked by handleDeepLink; deepLinkTarget is cleared even if it matches
	 * neither name, so an unknown value is dropped.
	 */
	private void openPendingDeepLink() {
		if (deepLinkTarget == null) { return; }

		if (EventsSearchFragment.getFragmentName().equals(deepLinkTarget)) {
			openEventsFromLink(null, "deepLinkEvents");
		} else if (OrderTrackingFragment.getFragmentTag().equals(deepLinkTarget)) {
			// Passes false, so a replayed order-tracking link slides in, while handleDeepLink
			// passes true when started and opens it without animation.
			showOrderTracking(false);
		}
		deepLinkTarget = null;
	}

	/**
	 * Expects a selected tab: with -1 from getSelectedTabId, getResourceEntryName throws. Only
	 * pushes when trackHistory is true, as it is for bar clicks, and never when restorePreviousTab
	 * reselects a tab.
	 */
	private void saveTabState(boolean trackHistory) {
			int id = getSelectedTabId();
			String resourceName = getResources().getResourceEntryName(id);
			if (trackHistory) {
				TabHistory.getInstance().push(id, resourceName, "");
			}
	}

	/**
	 * Always adds a new "webView" fragment without animation, with the shop-home breadcrumb and
	 * the given URL.
	 */
	private void showWebFragment(String url, boolean trackHistory) {
		WebShopFragment newFragment = new WebShopFragment();
		setFragmentArgsWithString(newFragment, getString(R.string.shop_home_breadcrumb_text), "webView", url);
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, "webView", FragmentNavigator.FragmentAction.ADD, 0, false);
	}

	/**
	 * The usage string is always the same tag the caller adds the fragment under, "webView" or
	 * "webShop", and the URL goes under the fragment's own load key.
	 */
	private void setFragmentArgsWithString(WebShopFragment newFragment, String breadcrumbText, String usage, String webShopUrl) {
		Bundle webShopFragmentArgs = new Bundle();
		webShopFragmentArgs.putString("CALLING_ACTIVITY", TabbedHybridActivity.getLogTag());
		webShopFragmentArgs.putString("FRAGMENT_BREADCRUMB_TITLE", breadcrumbText);
		webShopFragmentArgs.putString("CONST_FRAGMENT_USAGE", usage);
		webShopFragmentArgs.putString(WebShopFragment.LOAD_TARGET_URL_KEY, webShopUrl);
		newFragment.setArguments(webShopFragmentArgs);
	}

	/**
	 * An attached "webShop" fragment is brought to the front and kept as it is, without loading
	 * the given URL; only when none is attached or it cannot be shown is a new one added.
	 */
	private void showWebShop(boolean trackHistory, String url) {
		Fragment webShopFragment = fragmentManager.findFragmentByTag("webShop");
		if (webShopFragment != null && webShopFragment.isAdded()) {
			if (showFragmentByTag("webShop")) {
				return;
			}
		}

		// The same rule appears in several helpers: trackHistory true means no enter animation,
		// false means a right slide-in.
		int anim = trackHistory ? 0 : R.anim.activity_right_slide_in;
		WebShopFragment newFragment = new WebShopFragment();
		setFragmentArgsWithString(newFragment, "Web Shop Fragment", "webShop", url);
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, "webShop", FragmentNavigator.FragmentAction.ADD, anim, false);
	}

	/**
	 * get name of this class
	 * @return
	 */
	public static String getLogTag() {
		// Also sent as CALLING_ACTIVITY in every argument bundle built here.
		return "TabbedHybridActivity";
	}

	/**
	 * Passes the tab id under CALLER_KEY instead of a URL; updateBreadcrumbFromFragment treats a
	 * positive caller as a request to use the fragment's own breadcrumb text.
	 */
	private void showWebViewFragment(int id, boolean trackHistory) {
		WebShopFragment newFragment = new WebShopFragment();
		setFragmentArgsWithInt(newFragment, "Web View Fragment", "webView", id);
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, "webView", FragmentNavigator.FragmentAction.ADD, 0, false);
	}

	private void setFragmentArgsWithInt(WebShopFragment newFragment, String breadcrumbText, String usage, int caller) {
		Bundle webViewArgs = new Bundle();
		webViewArgs.putString("CALLING_ACTIVITY", TabbedHybridActivity.getLogTag());
		webViewArgs.putString("FRAGMENT_BREADCRUMB_TITLE", breadcrumbText);
		webViewArgs.putString("CONST_FRAGMENT_USAGE", usage);
		webViewArgs.putInt(WebShopFragment.CALLER_KEY, caller);
		newFragment.setArguments(webViewArgs);
	}

	/**
	 * Acts only when Search is tapped while Search is already selected: a web page over search is
	 * removed and the search screen reset and shown, and a visible search screen is just reset.
	 */
	private void handleSearchReselect(int selectedTab) {
		int currentTabSelection = getSelectedTabId();

		if (selectedTab == currentTabSelection && currentTabSelection == R.id.navigation_Search) {
			// ShopSearchFragment.getInstance() is used without a null check in both branches, so
			// this depends on a search fragment having been created.
			Fragment currentFragment = findVisibleFragment();

			if (currentFragment != null) {
				if (currentFragment instanceof WebShopFragment) {
					// Remove the WebShopFragment
					FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, currentFragment, currentFragment.getTag(), FragmentNavigator.FragmentAction.REMOVE, 0, false);
					// Reset and navigate back to the embedded shop search fragment
					ShopSearchFragment.getInstance().handleBack();
					showFragmentByTag(ShopSearchFragment.tabName());
				} else if (currentFragment instanceof ShopSearchFragment) {
					// Reset this embedded shop search fragment
					ShopSearchFragment.getInstance().handleBack();
				}
			}
		}
	}

	/**
	 * @param fragment Fragment we want to check if should be removed on back
	 * @return returns true if given fragment is the root for the selected tab, false for all other cases
	 */
	private boolean isRootForTab(Fragment fragment) {
		// Home has no case, so no fragment counts as its root; Basket and Wishlist roots are
		// "webView" fragments, Search's is ShopSearchFragment and Account's is MyAccountFragment.
		boolean isTabRoot = false;

		switch (getSelectedTabId()) {
			case R.id.navigation_Search:
				if (fragment instanceof ShopSearchFragment) {
					isTabRoot = true;
				}
				break;
			case R.id.navigation_Basket:
				if (fragment instanceof WebShopFragment && ((WebShopFragment) fragment).isWebView()) {
					isTabRoot = true;
				}
				break;
			case R.id.navigation_Wishlist:
				if (fragment instanceof WebShopFragment && ((WebShopFragment) fragment).isWebView()) {
					isTabRoot = true;
				}
				break;
			case R.id.navigation_Account:
				if (fragment instanceof MyAccountFragment) {
					isTabRoot = true;
				}
				break;
		}

		return isTabRoot;
	}

	private boolean handleBackNavigation() {
		// Nothing on the back stack: let onBackPressed close the activity
		if (fragmentManager.getBackStackEntryCount() == 0) {
			return false;
		}

		// The container lookup returns the fragment currently attached there, which may differ
		// from the one findVisibleFragment picks in the other branch.
		Fragment primaryTabWebView = null;

		// First check the fragment shown in the container
		primaryTabWebView = fragmentManager.findFragmentById(R.id.main_fragmentContainer);

		// For a "webView" fragment the page history goes first, through the static WebShopFragment
		// instance, which is assumed to be this same fragment.
		if (primaryTabWebView instanceof WebShopFragment && ((WebShopFragment) primaryTabWebView).isWebView()) {
			// Attempt goBack
			boolean goneBack = WebShopFragment.getInstance().goBackIfPossible();
			// without webView back capability
			if (!goneBack) {
				// collapse webView
				if (getSelectedTabId() == R.id.navigation_Home) {
					// On Home, a web view with no history returns false, so onBackPressed clears
					// session state and finishes the activity.
					return false;
				} else if (isRootForTab(primaryTabWebView)) {
					// At a tab root, back returns to the previous tab from TabHistory, or finishes
					// the activity when the history is empty.
					restorePreviousTab();
				} else {
					FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, primaryTabWebView, primaryTabWebView.getTag(), FragmentNavigator.FragmentAction.REMOVE, 0, false);
				}
			}

			// Returns true even when only the web page went back, so onBackPressed stops here.
			return true;
		} else {
			// Reached for any other container content; the visible fragment decides, and null lets
			// onBackPressed finish.
			Fragment fragment = findVisibleFragment();

			if (fragment == null) {
				return false;
			}

			// A visible web fragment that is not a "webView" one, such as "webShop", closes on its
			// first page and the search screen is shown in its place.
			if (fragment instanceof WebShopFragment) {
				// If this fragment is a webShopFragment, try to go back one more step
				boolean goneBack = WebShopFragment.getInstance().goBackIfPossible();

				// if the web view is on its first page, close the fragment
				if (!goneBack) {
					FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, fragment.getTag(), FragmentNavigator.FragmentAction.REMOVE, 0, false);
					showNavigationFragment(false);
				}

				return true;
			}

			boolean backPressHandled = false;
			boolean isSearchFragment = false;

			// Fire appropriate handleBack subroutines if native search fragment, native events search fragment, or user login fragment is in focus
			if (fragment instanceof ShopSearchFragment) {
				isSearchFragment = true;

				if (ShopSearchFragment.getInstance().handleBack()) {
					backPressHandled = true;
				}
			} else if (fragment instanceof EventsSearchFragment) {
				if (EventsSearchFragment.getInstance().handleBackPress()) {
					backPressHandled = true;
				}
			} else if (fragment instanceof UserLoginFragment) {
				// Leaving the login screen resets the remember flag set by onLogout;
				// backPressHandled stays false, so the login screen is removed below.
				AppSession.getInstance().setRememberCredentials(false);
			}

			// Fragments that did not consume the back press go through, in order: tab root,
			// order-tracking detail, hiding the search screen, then removal.
			if (!backPressHandled) {

				// Check if we are on a root for this section
				if (isRootForTab(fragment)) {
					restorePreviousTab();
					return true;
				}

				if (fragment instanceof OrderTrackingFragment) {
					// An open order detail is closed first; only without one is the order-tracking
					// fragment itself removed.
					if (OrderTrackingFragment.getInstance().closeDetail()) {
						return true;
					}
				} else if (isSearchFragment) {
					// The search screen is hidden instead of removed, so showFragmentByTag can
					// bring it back with its state.
					hideFragment(fragment);
					return true;
				}

				// Remove the visible fragment
				if (fragment != null) {
					FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, fragment.getTag(), FragmentNavigator.FragmentAction.REMOVE, 0, false);
				}
			}

			return true;
		}
	}

	/**
	 * Scans in FragmentManager order and keeps the last visible fragment, so when several are
	 * visible the latest in the list wins; returns null when none is visible.
	 */
	private Fragment findVisibleFragment() {
		Fragment fragment = null;

		if (this.fragmentManager != null && this.fragmentManager.getFragments() != null) {
			for (Fragment f : this.fragmentManager.getFragments()) {
				if (f != null && f.isVisible()) {
					fragment = f;
				}
			}
		}

		return fragment;
	}

	private void restorePreviousTab() {
		int currentTabId = getSelectedTabId();
		// The current tab is dropped from history before popping, so going back never returns to
		// the tab just left.
		TabHistory.getInstance().remove(currentTabId);
		TabHistory.Entry previousTab = TabHistory.getInstance().pop();

		if (previousTab != null) {
			// trackHistory false keeps this switch from being pushed again.
			selectTab(previousTab.getId(), false);
		} else {
			// With no history left, back from a tab root closes the activity.
			finish();
		}
	}

	/**
	 * Removes the account related fragments when the account tab is selected.
	 */
	private void refreshAccountFragments() {

		// Checks the tab selected before the switch, because selectTab calls this before
		// highlighting the new tab.
		if (getSelectedTabId() != R.id.navigation_Account) {
			return;
		}

		if (OrderTrackingFragment.getInstance() != null && OrderTrackingFragment.getInstance().isAdded()) {
			removeFragment(OrderTrackingFragment.getInstance());
		}
		if (UserLoginFragment.getInstance() != null && UserLoginFragment.getInstance().isAdded()) {
			removeFragment(UserLoginFragment.getInstance());
		}
		if (MyAccountFragment.getInstance() != null && MyAccountFragment.getInstance().isAdded()) {
			removeFragment(MyAccountFragment.getInstance());
		}
	}

	/**
	 * Only the intent data URI matters; without one this returns false and onCreate loads the
	 * default page.
	 */
	private boolean handleLaunchIntent() {
		Intent data = getIntent();
		String action = data.getAction();
		Uri uri = data.getData();

		if (uri == null) {
			return false;
		}
		return handleDeepLink(uri);
	}

	private boolean handleLaunchUri() {
		Intent data = getIntent();
		String action = data.getAction();
		Uri uri = data.getData();

		if (uri == null) {
			return false;
		}
		return handleDeepLink(uri);
	}


	/**
	 * Tries prefixes in order: news, events, delivery, insurance, legal, then the custom scheme
	 * with host "web", then any supported web domain; every handled link first finishes the
	 * newsfeed and events activities and returns true.
	 */
	private boolean handleDeepLink(Uri uri) {

		// Newsfeed, insurance and legal links start other activities, so they do not depend on the
		// started flag.
		if (uri.toString().startsWith("wiggle://native/news")) {
			AppUtils.showMessage("Open Newsfeed Activity for " + uri.toString(), true);
			finishNativeActivities();
			openNewsfeed(null, "deepLinkNews");
			return true;
		}

		if (uri.toString().startsWith("wiggle://native/events")) {
			// With refresh disabled, an events link falls through to the later checks instead of
			// opening the native events screen.
			if (AppUtils.isRefreshEnabled()) {
				AppUtils.showMessage("Open Events Activity for " + uri.toString(), true);
				finishNativeActivities();

				// Events open at once only while started. Otherwise the tag is replayed from
				// onStart or onResume.
				if (started)
					openEventsFromLink(null, "deepLinkEvents");
				else
					deepLinkTarget = EventsSearchFragment.getFragmentName();
				return true;
			}
			// otherwise fall through to the web link checks below
		} else if (uri.toString().startsWith("wiggle://native/delivery")) {
			AppUtils.showMessage("Open Order tracking screen for " + uri.toString(), true);
			finishNativeActivities();
			// When not started, the order-tracking tag is parked and openPendingDeepLink shows it
			// from onStart or onResume.
			if (started)
				showOrderTracking(true);
			else
				deepLinkTarget = OrderTrackingFragment.getFragmentTag();
			return true;
		} else if (uri.toString().startsWith("wiggle://native/insurance")) {
			AppUtils.showMessage("Open Legal Activity (Insurance Usecase) for " + uri.toString(), true);
			finishNativeActivities();
			openInsuranceLegal(null, "deepLinkInsurance", InsuranceHomeFragment.getFragmentTag());
			return true;
		} else if (uri.toString().startsWith("wiggle://native/legal")) {
			AppUtils.showMessage("Open Legal Activity (Legal Usecase) for " + uri.toString(), true);
			finishNativeActivities();
			openInsuranceLegal(null, "deepLinkLegal", LegalInsuranceSelectorFragment.getLogTag());
			return true;
		}

		// The path is appended to the localized home URL. Example: a link with host "web" and path
		// "/bikes" loads home URL plus "/bikes".
		if ("wiggle".equals(uri.getScheme()) && "web".equals(uri.getHost())) {
			String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home)) + uri.getPath().toString();
			AppUtils.showMessage("Open hybrid activity for " + uri.toString(), true);
			finishNativeActivities();
			openUrlInWebView(url);
			return true;
		}

		// Other URIs open in the web view only if AppUtils accepts their host; everything else
		// returns false.
		if (AppUtils.isSupportedDomain(uri.getHost().toString())) {
			finishNativeActivities();
			openUrlInWebView(uri.toString());
			return true;
		}

		return false;
	}

	/**
	 * Finishes the newsfeed and events activities if they are open
	 */
	private void finishNativeActivities() {

		// Each open activity is finished so the content opened by the deep link is not left
		// underneath it.
		if (NewsfeedActivity.getInstance() != null) {
			NewsfeedActivity.getInstance().finish();
		}

		if (EventsActivity.getInstance() != null) {
			EventsActivity.getInstance().finish();
		}
	}

	/**
	 * If nothing consumes the back press, orders, the pending menu item and the remember flag are cleared
	 * before the activity finishes.
	 */
	@Override
	public void onBackPressed() {

		// show page_name for back interaction
		TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_general), "generalBack");

		// The screen event is logged before this check, so every back press is logged even when a
		// fragment consumes it.
		if (handleBackNavigation()) {
			return;
		}

		AppUtils.showMessage("Nothing more to go back to...", true);
		// Reached only when nothing consumed the back press: orders, the pending menu item and the
		// remember flag are cleared before finishing.
		OrdersManager.getInstance().clear();
		AppSession.getInstance().setPendingMenuItem(null);
		AppSession.getInstance().setRememberCredentials(false);

		finish();
	}

	@Override
	public void onClick(View view) {
		// Fragment buttons are routed by view id to the static instance of the fragment that owns
		// them; each forward assumes that instance exists.
		int id = view.getId();

		switch (id) {
			// Tapping the breadcrumb forces the review prompt, even if the user has already
			// answered it.
			case R.id.main_tvBreadcrumb:
				showAppReviewPrompt(true);
				break;

			case R.id.myAccount_btnLogin:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_btnLogin);
				break;
			case R.id.myAccount_btnLogout:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_btnLogout);
				break;
			case R.id.myAccount_btnRegister:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_btnRegister);
				break;
			case R.id.myAccount_lytTrackMyOrder:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_lytTrackMyOrder);
				break;
			case R.id.myAccount_tvAppFeedback:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvAppFeedback);
				break;
			case R.id.myAccount_tvChangeCountry:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvChangeCountry);
				break;
			case R.id.myAccount_tvContactUs:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvContactUs);
				break;
			case R.id.myAccount_tvCurrency:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvCurrency);
				break;
			case R.id.myAccount_tvDeliveryDestination:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvDeliveryDestination);
				break;
			case R.id.myAccount_tvDetails:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvDetails);
				break;
			case R.id.myAccount_tvHelp:
				MyAccountFragment.getInstance().handleClick(R.id.myAccount_tvHelp);
				break;
			case R.id.userLogin_btnLogin:
				UserLoginFragment.getInstance().onActionClicked(R.id.userLogin_btnLogin);
				break;
			case R.id.userLogin_btnRegister:
				UserLoginFragment.getInstance().onActionClicked(R.id.userLogin_btnRegister);
				break;
			case R.id.userLogin_ivClearEmail:
				UserLoginFragment.getInstance().onActionClicked(R.id.userLogin_ivClearEmail);
				break;
			case R.id.userLogin_ivClearPassword:
				UserLoginFragment.getInstance().onActionClicked(R.id.userLogin_ivClearPassword);
				break;
			case R.id.userLogin_swRememberMyDetails:
				UserLoginFragment.getInstance().onActionClicked(R.id.userLogin_swRememberMyDetails);
				break;
			case R.id.userLogin_tvForgotPassword:
				UserLoginFragment.getInstance().onActionClicked(R.id.userLogin_tvForgotPassword);
				break;
			case R.id.orderDetail_btnMoreDetails:
				OrderTrackingFragment.getInstance().handleClick(R.id.orderDetail_btnMoreDetails);
				break;
			case R.id.navigation_Account:
			case R.id.navigation_Basket:
			case R.id.navigation_Home:
			case R.id.navigation_Search:
			case R.id.navigation_Wishlist:
				// trackHistory true records the tab being left, so back can return to it through
				// restorePreviousTab.
				selectTab(id, true);
				break;
			case R.id.nativeSearch_ivTextSearchClear:
			case R.id.nativeSearch_tvCancel:
				ShopSearchFragment.getInstance().onSearchAction(id);
				break;
			case R.id.eventsActivity_lytBack:
			case R.id.eventsFilterScreen_lytEndDate:
			case R.id.eventsFilterScreen_lytMTB:
			case R.id.eventsFilterScreen_lytRadius:
			case R.id.eventsFilterScreen_lytRoad:
			case R.id.eventsFilterScreen_lytRun:
			case R.id.eventsFilterScreen_lytStartDate:
			case R.id.eventsFilterScreen_tvApplyRange:
			case R.id.eventsFilterScreen_tvReset:
			case R.id.eventsFilterScreen_tvResetRange:
			case R.id.eventsFilterScreen_tvResults:
			case R.id.eventsFilterScreen_tvSearchCancel:
			case R.id.eventsHome_lytSearch:
			case R.id.eventsSearch_ivSearchMTB:
			case R.id.eventsSearch_ivSearchRoad:
			case R.id.eventsSearch_ivSearchRun:
			case R.id.eventsSearch_tvSearchCancel:
			case R.id.eventsSearch_tvSearchFilter:
			case R.id.eventsSearch_tvSearchList:
			case R.id.eventsSearch_tvSearchMap:
				// Every events-related id goes to the same filter handler, which tells them apart
				// by id.
				EventsSearchFragment.getInstance().onFilterClick(id);
				break;
		}
	}

	// <editor-fold desc="Navigation Handlers">
	public void openNavigationLink(MenuItem item, String screenName) {
		// Logs the item's tier label and title, localizes its link, adds app parameters only for a
		// non-empty screen name, and sends external items to the browser and the rest to the web
		// shop.
		String title = item.getDisplayTitle();
		String section = item.getTierLabel();
		TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Navigation",section, title);
		String searchUrl = AppUtils.localizeUrl(item.getLink());
		if (screenName != null && !"".equals(screenName)) {
			searchUrl = AppUtils.addAppParams(searchUrl, screenName);
		}
		if (item.getBoolean("external")) {
			openExternalUrl(searchUrl);
		} else {
			openInWebShop(searchUrl);
		}
	}

	/**
	 * item is null when opened from a deep link or openEventsIfMatch without a matching menu item;
	 * in that case only the analytics event is skipped.
	 */
	public void openEventsFromLink(MenuItem item, String screenName) {
		if (item != null) {
			String title = item.getDisplayTitle();
			String section = item.getTierLabel();
			TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Navigation",section, title);
		}
		showEventsFragment();
	}

	private void showEventsFragment() {
		TagManagerHelper.getInstance().pushScreenView("App - Events- Main");

		EventsSearchFragment newFragment = new EventsSearchFragment();
		setBreadcrumbArguments(newFragment, getString(R.string.str_breadcrumb_events));
		// Always adds a new events fragment with a right slide-in, even if one is already in the
		// container.
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, EventsSearchFragment.getFragmentName(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
	}

	/**
	 * Events URLs are diverted to the native events screen first; other URLs go to the "webShop"
	 * fragment.
	 */
	public void openInWebShop(String url) {
		if (openEventsIfMatch(url)) {
			return;
		}
		showWebShop(false, url);
	}

	/**
	 * Same events check as openInWebShop, but other URLs get a new "webView" fragment.
	 */
	public void openUrl(String url) {
		if (openEventsIfMatch(url)) {
			return;
		}
		showWebFragment(url, true);
	}


	/**
	 * Only while refresh is enabled; a plain substring test. Example: ".../sportives/road" matches
	 * and opens native events, ".../bikes" returns false and the caller loads it as a web page.
	 */
	public boolean openEventsIfMatch(String url) {
		if (AppUtils.isRefreshEnabled()) {
			if (url.contains("/events") || url.contains("/run-events") || url.contains("/sportives")) {
				// The menu item is looked up only for analytics; if none matches,
				// openEventsFromLink receives null and skips the event.
				MenuItem menuItem = MenuStore.getInstance().findByTarget(EventsActivity.getLogTag());
				TabbedHybridActivity.getInstance().openEventsFromLink(menuItem, "");
				return true;
			}
		}
		return false;
	}

	public void showSignIn(boolean trackHistory) {
		TagManagerHelper.getInstance().pushScreenView("App - signin");
		// An existing login fragment is shown instead of adding a second one.
		if (showFragmentByTag(UserLoginFragment.getFragmentTag())) {
			return;
		}
		int anim = trackHistory ? 0 : R.anim.activity_right_slide_in;
		UserLoginFragment newFragment = new UserLoginFragment();
		setBreadcrumbArguments(newFragment, getString(R.string.shop_userLogin_breadcrumb_text));
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, UserLoginFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, anim, false);
	}

	/**
	 * trackHistory does not affect this one: a new account fragment is always added without
	 * animation.
	 */
	private void showAccountFragment(boolean trackHistory) {
		TagManagerHelper.getInstance().pushScreenView("App - My Account");
		if (showFragmentByTag(MyAccountFragment.getFragmentTag())) {
			return;
		}
		MyAccountFragment newFragment = new MyAccountFragment();
		setBreadcrumbArguments(newFragment, getString(R.string.shop_myAccount_breadcrumb_text));
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, MyAccountFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, 0, false);
	}

	/**
	 * Native fragments get only the calling activity and breadcrumb title;
	 * updateBreadcrumbFromFragment reads that title back.
	 */
	private void setBreadcrumbArguments(Fragment newFragment, String breadcrumbText) {
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putString("CALLING_ACTIVITY", TabbedHybridActivity.getLogTag());
		fragmentArgs.putString("FRAGMENT_BREADCRUMB_TITLE", breadcrumbText);
		newFragment.setArguments(fragmentArgs);
	}

	public void showOrderTracking(boolean trackHistory) {
		TagManagerHelper.getInstance().pushScreenView("App - Track My Order - My Orders");
		// An existing order-tracking fragment is reused; otherwise a new one is added with the
		// usual trackHistory animation rule.
		if (showFragmentByTag(OrderTrackingFragment.getFragmentTag())) {
			return;
		}
		int anim = trackHistory ? 0 : R.anim.activity_right_slide_in;
		OrderTrackingFragment newFragment = new OrderTrackingFragment();
		setBreadcrumbArguments(newFragment, getString(R.string.myAccount_orderTracking_breadcrumb_text));
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, OrderTrackingFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, anim, false);
	}

	/**
	 * When a WebShopFragment is attached in the container, the URL loads in the static instance
	 * without a new fragment; otherwise it goes through openUrl, including its events diversion.
	 */
	private void openUrlInWebView(String url) {
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_fragmentContainer);
		if (currentFragment instanceof WebShopFragment) {
			WebShopFragment fragment = WebShopFragment.getInstance();
			fragment.loadUrl(url);
		} else {
			openUrl(url);
		}
	}
	/**
	 * Opens the URL with ACTION_VIEW and an empty headers bundle; startActivity throws
	 * ActivityNotFoundException when no app can handle the URL.
	 */
	public void openExternalUrl(String url) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra(Browser.EXTRA_HEADERS, bundle);
		startActivity(intent);
	}

	public void openNewsfeed(MenuItem item, String screenName) {
		if (item != null) {
			String title = item.getDisplayTitle();
			String section = item.getTierLabel();
			TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Navigation",section, title);
		}
		Intent intent = new Intent(this, NewsfeedActivity.class);
		// REORDER_TO_FRONT brings an existing newsfeed activity forward instead of stacking a new
		// one; onActivityResult only handles request code 10000, so this request code 0 result is
		// ignored.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 0);
	}

	public void openInsuranceLegal(MenuItem item, String screenName, String entryFragment) {

		if (item != null) {
			String title = item.getDisplayTitle();
			String section = item.getTierLabel();
			TagManagerHelper.getInstance().pushActionEvent("linkclick","App - Navigation",section, title);
		}
		TagManagerHelper.getInstance().pushScreenView("App - Insurance- Welcome");
		Intent intent = new Intent(this, LegalActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// With no entry fragment, no extra is added.
		if (entryFragment != null) {
			intent.putExtra("LEGAL_USE_CASE_ENTRY_FRAGMENT", entryFragment);
		}

		startActivityForResult(intent, 0);
	}

	/**
	 * Uses the fragment's own tag, so fragments added here under a tag are removed by that tag.
	 */
	public void removeFragment(Fragment fragment) {
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, fragment.getTag(), FragmentNavigator.FragmentAction.REMOVE, 0, false);
	}

	public void hideFragment(Fragment fragment) {
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, fragment.getTag(), FragmentNavigator.FragmentAction.HIDE, 0, false);
	}

	/**
	 * Pops the back stack down to and including the entry at the given index
	 */
	public void popBackStackToEntry(int index) {
		// Example: with three entries and index 1, entries 1 and 2 are popped right away and one
		// is left; an index at or past the count does nothing.
		if (fragmentManager == null) {
			return;
		}
		if (fragmentManager.getBackStackEntryCount() <= index) {
			return;
		}
		FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
		if (entry != null) {
			fragmentManager.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	// </editor-fold>

	public void openTab(int id) {
		// Adds a fresh web fragment for the tab id without changing which tab is highlighted.
		showWebViewFragment(id, false);
	}

	/**
	 * Only authentication failures are handled: on an attached login screen the spinner is hidden,
	 * otherwise, as after a background login, the user is sent to sign-in through onLogout.
	 */
	public void onApiError(ApiRequest request, int errorRef, JSONObject jsonObj) {
		if ("/session/authenticate".equals(request.getEndpoint())) {
			if (UserLoginFragment.getInstance() != null && UserLoginFragment.getInstance().isAdded()) { UserLoginFragment.getInstance().hideProgress(); }
			else {
				AppUtils.showMessage("Please log in manually..", true);
				onLogout();
			}
		}
	}

	/**
	 * A successful login closes an attached login screen and always reloads pending content; a
	 * recent-orders response updates the badge and then either the account order count or the
	 * order-tracking list, depending on the request action.
	 */
	public void onApiSuccess(ApiRequest request, JSONObject jsonObj) {
		if ("/session/authenticate".equals(request.getEndpoint())) {
			if (UserLoginFragment.getInstance() != null && UserLoginFragment.getInstance().isAdded()) {
				// The keyboard is hidden before the login screen slides out, so it is not left
				// over the next screen.
				hideKeyboard();
				FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, UserLoginFragment.getInstance(), UserLoginFragment.getFragmentTag(), FragmentNavigator.FragmentAction.REMOVE, R.anim.bottom_view_slide_out, false);
				updateBreadcrumbFromFragment();
			}
			reloadPendingFragment();
		} else if (RequestHandler.getRecentOrdersEndpoint().equals(request.getEndpoint())) {
			updateAccountBadge();
			if (RequestHandler.RequestAction.RETRIEVE_USER_RELATED_DATA.equals(request.getAction())) {
				if (MyAccountFragment.getInstance() != null && MyAccountFragment.getInstance().isAdded()) {
					MyAccountFragment.getInstance().updateOrderCount();
				}
			} else {
				refreshBasketFragment();
			}
			// Pending session data is sent only once per setAwaitingLogin(true), on the first
			// recent-orders response after it.
			if (awaitingLogin) {
				awaitingLogin = false;
				AppSession.getInstance().sendPendingData();
			}
		}
	}

	/**
	 * Without forceAlert, the prompt is skipped once the stored answer is ACCEPTED, DECLINED or
	 * THUMBS_DOWN; each time it is shown, the display date is stored in server date format.
	 */
	public void showAppReviewPrompt(boolean forceAlert) {

		String promptResponse = AppUser.getInstance().getString("app_review_prompt_response");

		if (!forceAlert &&
		  ("ACCEPTED".equals(promptResponse) ||
		  "DECLINED".equals(promptResponse) || "THUMBS_DOWN".equals(promptResponse))) {
			return;
		}

		Intent intent = new Intent(TabbedHybridActivity.this, Alert.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 0);

		String currentDate = DateUtils.formatServerDate(new Date());
		AppUser.getInstance().putField("app_review_prompt_display_date", currentDate);
	}

	/**
	 * Web fragments keep the app bar's current scroll state; any other visible fragment, or none,
	 * expands it.
	 */
	public void expandAppBar() {
		if (!(findVisibleFragment() instanceof WebShopFragment)) {
			topAppBar.setExpanded(true);
		}
	}

	public void reloadPendingFragment() {
		refreshAccountState();
		// The remember flag set by onLogout is reset once login succeeds.
		AppSession.getInstance().setRememberCredentials(false);
		// Only a WebShopFragment pending fragment does anything: the attached fragment with the
		// matching tag, not the stored object, loads its pending URL; the field is cleared in
		// every case.
		if (pendingFragment != null) {
			if (pendingFragment instanceof WebShopFragment) {
				WebShopFragment pendingWebShop = (WebShopFragment)pendingFragment;
				if (pendingWebShop.isWebView()) {
					WebShopFragment webViewFragment = (WebShopFragment)fragmentManager.findFragmentByTag("webView");
					if (webViewFragment != null && webViewFragment.isAdded()) {
						webViewFragment.loadPendingUrl();
					}
				} else if (pendingWebShop.isWebShop()) {
					WebShopFragment webShopFragment = (WebShopFragment)fragmentManager.findFragmentByTag("webShop");
					if (webShopFragment != null && webShopFragment.isAdded()) {
						webShopFragment.loadPendingUrl();
					}
				}
			}
			pendingFragment = null;
		}
	}

	public void loadNavigationData() {
		// Data comes from a bundled raw resource, not the network, and loads only while the menu
		// has no root item, so this costs nothing after the first success.
		if (MenuStore.getInstance().getRootItem() == null) {
			ApiRequest request = new ApiRequest(this, null, "local_data", 0, null, null, RequestHandler.RequestAction.REFRESH_NAVIGATION_DRAWER);
			RequestHandler.getInstance().loadRawResource(request);
		}
	}

	@Override
	public void onPositiveClick(DialogFragment dialog) {
		String tag = dialog.getTag();
		if ("DIALOG_GO_TO_UNSUPPORTED_STORE".equals(tag)) {
			// Opens the chosen store's host over http in the browser and then closes this
			// activity.
			openExternalUrl(("http://" + unsupportedStoreUrl));
			unsupportedStoreUrl = "";
			finish();
		} else if ("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER".equals(tag)) {
			// The review URL uses the host of the localized home page.
			openExternalUrl("https://www.trustpilot.com/review/" + Uri.parse(AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home))).getHost());
			// A stored version code above zero makes showOrderReviewPrompt return early from then
			// on.
			AppUser.getInstance().putField("post_order_review", String.valueOf(AppUtils.getAppVersionCode()));
		} else if ("DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT".equals(tag)) {
			AppUser.getInstance().putField("events_swipe_hint_seen", "1");
		} else if ("DIALOG_EVENT_SCREEN_LOCATION_REQUIRED".equals(tag)) {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} else if ("DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES".equals(tag)) {
			Intent playIntent = new Intent(Intent.ACTION_VIEW);
			playIntent.setData(Uri.parse("market://details?id=com.google.android.gms"));
			startActivity(playIntent);
		} else if ("DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR".equals(tag)) {
			if (EventsSearchFragment.getInstance() != null && EventsSearchFragment.getInstance().isAdded()) {
				// Removes the events screen after an API error; the last argument is true here,
				// unlike most other navigate calls.
				FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, EventsSearchFragment.getInstance(), EventsSearchFragment.getFragmentName(), FragmentNavigator.FragmentAction.REMOVE, 0, true);
			}
		}
	}

	/**
	 * The store and review branches and the events branches are separate if-chains, so one tag can
	 * match at most one branch in each chain.
	 */
	@Override
	public void onNegativeClick(DialogFragment dialog) {
		String tag = dialog.getTag();
		if ("DIALOG_GO_TO_UNSUPPORTED_STORE".equals(tag)) {
			unsupportedStoreUrl = "";
			showUnsupportedStoreDialogDismiss();
		} else if ("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER".equals(tag)) {
			OrdersManager.getInstance().clearJustDelivered();
		}
		if ("DIALOG_EVENT_SCREEN_LOCATION_REQUIRED".equals(tag)) {
			EventsSearchFragment.getInstance().markResolutionStarted();
		} else if ("DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES".equals(tag)
				|| "DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR".equals(tag)) {
			// Turning refresh off sends later events links from openEventsIfMatch and
			// handleDeepLink to the web instead; the events web page is opened right away as the
			// fallback.
			AppUtils.setRefreshEnabled(false);
			if (EventsSearchFragment.getInstance() != null && EventsSearchFragment.getInstance().isAdded()) {
				FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, EventsSearchFragment.getInstance(), EventsSearchFragment.getFragmentName(), FragmentNavigator.FragmentAction.REMOVE, 0, true);
			}
			// fall back to the events web page
			openUrl(AppUtils.buildUrl(getString(R.string.str_url_wiggle_events), "shopEvents"));
		}
	}

	public void setPendingFragment(Fragment fragment) {
		pendingFragment = fragment;
	}

	@Override
	public void onMessage(String tag) {
		// Every message pops one back-stack entry, whatever its tag.
		fragmentManager.popBackStack();
	}

	public void setDismissOnBack(boolean dismissOnBack) {
		this.dismissOnBack = dismissOnBack;
	}

	/**
	 * Shows the please-wait overlay and returns to the home tab once the back stack is empty
	 */
	public void showPleaseWait() {
		// Arms the back-stack listener so that once the stack is empty the home tab reopens and
		// the overlay hides.
		homeReturnPending = true;
		showPleaseWaitWithText(getString(R.string.main_tvPleaseWait));
	}

	View headerDivider;
	/**
	 * Hides the divider below the header on the search screen and shows it everywhere else
	 */
	private void updateHeaderDivider(String urlOrBreadcrumb) {
		// The divider hides only when the text equals the search breadcrumb and the search
		// fragment is the visible one; any other text or fragment shows it.
		if (getString(R.string.shop_navigationFragment_breadcrumb_text).equals(urlOrBreadcrumb) && findVisibleFragment() instanceof ShopSearchFragment) {
			headerDivider.setVisibility(View.GONE);
		} else {
			headerDivider.setVisibility(View.VISIBLE);
		}
	}

	public void setBreadcrumb(String breadcrumbString) {
		// The progress bar is hidden on every breadcrumb change; updateLoadProgress shows it again
		// while a web fragment loads.
		loadProgress.setVisibility(View.GONE);
		updateHeaderDivider(breadcrumbString);
		expandAppBar();

		// Breadcrumb always set programatically for insurance pages
		if (ContentfulUtils.isInsuranceProductUrl(breadcrumbString)) {
			// For insurance product URLs the label comes from the intent extra, not from the
			// argument. In both branches a null or empty label hides the whole app bar.
			String insuranceBreadcrumb = getIntent().getStringExtra(TabbedHybridActivity.breadcrumbTextKey);
			breadcrumbView.setText(insuranceBreadcrumb);
			if (insuranceBreadcrumb == null || "".equals(insuranceBreadcrumb)) {
				topAppBar.setVisibility(View.GONE);
			} else {
				topAppBar.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			breadcrumbView.setText(breadcrumbString);
			if (breadcrumbString == null || "".equals(breadcrumbString)) {
				topAppBar.setVisibility(View.GONE);
			} else {
				topAppBar.setVisibility(View.VISIBLE);
				return;
			}
		}
	}

	public void resetAfterLogout() {
		AppSession.getInstance().clearSession();
		refreshAccountState();
		// The attached web fragment reloads so pages lose the session, then the home tab is
		// selected through a simulated click.
		reloadWebShopFragment();
		clickHomeTab();
	}

	private void reloadWebShopFragment() {
		if (WebShopFragment.getInstance() != null && WebShopFragment.getInstance().isAdded()) {
			WebShopFragment.getInstance().reload();
		}
	}

	public void showPleaseWaitWithText(String text) {
		pleaseWaitLayout.setVisibility(View.VISIBLE);
		ViewAnimator.getInstance().animateWithResource(pleaseWaitImage, R.anim.pulse);
		pleaseWaitText.setText(text);
	}

	public void clickHomeTab() {
		// Goes through onClick, so it behaves exactly like a user tap, including recording history
		// and logging analytics.
		homeTab.performClick();
	}

	public void hidePleaseWait() {
		// INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
		pleaseWaitLayout.setVisibility(View.INVISIBLE);
	}

	public void onLogout() {
		// Marks credentials to be remembered before showing sign-in; backing out of the login
		// screen or a later successful login resets the flag.
		AppSession.getInstance().setRememberCredentials(true);
		showSignIn(false);
	}

	/**
	 * Hides system keyboard
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Keyboard first, then the URL goes through openInWebShop, including its events diversion.
	 */
	public void hideKeyboardAndOpen(String url) {
		hideKeyboard();
		openInWebShop(url);
	}

	public void setAwaitingLogin(boolean isAwaiting) {
		awaitingLogin = isAwaiting;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10000 is the location settings request; OK tells the events screen a location is
		// available, any other result marks that resolution was tried.
		super.onActivityResult(requestCode, resultCode, data);
		// result of the request to enable location
		if (requestCode == 10000) {
			if (resultCode == RESULT_OK) {
				AppUtils.showMessage("GPS enabled", true);
				EventsSearchFragment.getInstance().onLocationFound();
			} else {
				EventsSearchFragment.getInstance().markResolutionStarted();
				AppUtils.showMessage("GPS not enabled", true);
			}
		}
	}

	/**
	 * Every permission result goes to the events fragment's static instance, without checking that
	 * it exists.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// the events screen asks for location through this activity (request codes 10001, 10002)
		EventsSearchFragment.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Shows the account badge when there are new orders
	 */
	public void updateAccountBadge() {
		// The badge's text is cleared, so it shows as a marker without a count whenever at least
		// one order is new.
		if (OrdersManager.getInstance().getNewOrders().size() > 0) {
			accountBadge.setText("");
			accountBadge.setVisibility(View.VISIBLE);
		} else {
			accountBadge.setVisibility(View.GONE);
		}
	}

	private void showNavigationFragment(boolean trackHistory) {
		TagManagerHelper.getInstance().pushScreenView("App - Navigation");

		// An attached "webShop" fragment takes priority and is brought back as it is; a visible
		// events screen only refreshes the breadcrumb; then an existing search screen is shown,
		// and only otherwise is a new one added.
		Fragment webViewFragment = fragmentManager.findFragmentByTag("webShop");
		if (webViewFragment != null && webViewFragment.isAdded()) {
			showWebShop(false, null);
			return;
		}

		Fragment currentFragment = findVisibleFragment();

		if (currentFragment instanceof EventsSearchFragment) {
			updateBreadcrumbFromFragment();
			return;
		}

		if (showFragmentByTag(ShopSearchFragment.tabName())) {
			return;
		}

		int anim = trackHistory ? 0 : R.anim.activity_right_slide_in;
		ShopSearchFragment newFragment = new ShopSearchFragment();
		setBreadcrumbArguments(newFragment, getString(R.string.shop_navigationFragment_breadcrumb_text));
		FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, newFragment, ShopSearchFragment.tabName(), FragmentNavigator.FragmentAction.ADD, anim, false);
	}

	/**
	 * One transaction shows the fragment with the tag and hides every other one, returning whether
	 * the tag was found. Example: with search, account and a web fragment added, showing the
	 * account tag hides the other two; commit is asynchronous, so visibility changes after this
	 * returns.
	 */
	public boolean showFragmentByTag(String tag) {
		boolean isFound = false;

		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			isFound = true;
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.anim.activity_right_slide_in, R.anim.activity_left_slide_out, 0, 0);

			List<Fragment> allFragments = fragmentManager.getFragments();
			for (Fragment currentFragment : allFragments) {
				if (currentFragment == null) {
					continue;
				}

				if (currentFragment.equals(fragment)) {
					transaction.show(currentFragment);
					// Refreshes the breadcrumb for the fragment being shown, since the back-stack
					// listener may not fire for a show or hide.
					updateBreadcrumbVisibility(fragment);
				} else {
					transaction.hide(currentFragment);
				}
			}
			transaction.commit();
		}

		return isFound;
	}

	/**
	 * The bar is visible only while a web fragment is visible and hides at 100. Example: 40 with a
	 * web fragment shows 40%, and 100 sets the value and then hides it.
	 */
	public void updateLoadProgress(int progress) {

		Fragment webView = findVisibleFragment();

		if (webView instanceof WebShopFragment) {
			loadProgress.setVisibility(View.VISIBLE);
		} else {
			loadProgress.setVisibility(View.GONE);
		}

		loadProgress.setProgress(progress);

		if (progress == 100) {
			loadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the tabs in a fixed order and returns the first selected one, or -1 when none is;
	 * highlightTab keeps exactly one selected.
	 */
	public int getSelectedTabId() {
		int selectedTabId = -1;

		int[] tabs = new int[] {
				R.id.navigation_Home, R.id.navigation_Search, R.id.navigation_Basket, R.id.navigation_Wishlist, R.id.navigation_Account
		};

		for (int tab : tabs) {
			if (findViewById(tab).isSelected()) {
				selectedTabId = tab;
				break;
			}
		}

		return selectedTabId;
	}

	public void updateBreadcrumbFromFragment() {

		// Leaves the breadcrumb alone when Home is selected and it reads exactly four spaces.
		if (R.id.navigation_Home == TabbedHybridActivity.getInstance().getSelectedTabId()
			&& "    ".equals(breadcrumbView.getText())) {
			return;
		}

		Fragment visibleFragment = findVisibleFragment();

		if (visibleFragment != null) {
			if (visibleFragment instanceof WebShopFragment) {
				String breadcrumbText = "";
				int caller = ((WebShopFragment) visibleFragment).getCaller();

				// Only web fragments opened for a tab, with a positive caller, supply their own
				// breadcrumb; otherwise, or when theirs is empty, the tag of the selected tab is
				// used.
				if (caller > 0) {
					breadcrumbText = ((WebShopFragment) visibleFragment).getBreadcrumbText();
				}

				if (!"".equals(breadcrumbText)) {
					setBreadcrumb(breadcrumbText);
				} else {
					// findViewById(-1) returns null, so this needs a selected tab.
					setBreadcrumb(findViewById(getSelectedTabId()).getTag().toString());
				}
			} else {
				// Every native fragment added here gets a Bundle from setBreadcrumbArguments; a
				// fragment without arguments would make this throw.
				Bundle args = visibleFragment.getArguments();
				if (args.containsKey("FRAGMENT_BREADCRUMB_TITLE")) {
					setBreadcrumb(args.getString("FRAGMENT_BREADCRUMB_TITLE"));
				}
			}
		}
	}

	public void updateBreadcrumbVisibility(Fragment fragment) {
		String breadcrumbText = FragmentNavigator.getBreadcrumbTitle(fragment);
		// FragmentNavigator supplies the title; an empty one hides only the breadcrumb text, while
		// a non-empty one rebuilds it from the visible fragment.
		if (breadcrumbText == null || "".equals(breadcrumbText)) {
			breadcrumbView.setVisibility(View.GONE);
		} else {
			updateBreadcrumbFromFragment();
			breadcrumbView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Results are dropped when no search fragment is attached.
	 */
	public void setSearchResults(List<TypeaheadResponse> results) {
		if (ShopSearchFragment.getInstance() != null && ShopSearchFragment.getInstance().isAdded()) {
			ShopSearchFragment.getInstance().showResults(results);
		}
	}

	public void showOrderReviewPrompt(SalesOrder newOrder) {
		int currentVersionCode = AppUtils.getAppVersionCode();
		int storedVersionCode = AppUser.getInstance().getInt("post_order_review");

		// Shown at most until the user accepts once, since accepting stores a version code above
		// zero; declining only clears the just-delivered order state.
		if (storedVersionCode > 0) {
			return;
		} else {
			DialogFragment newFragment = new ConfirmDialogFragment(TabbedHybridActivity.this, "", getString(R.string.str_leave_order_review_dialog_message_new), getString(R.string.str_leave_order_review_dialog_action_confirm), getString(R.string.str_leave_order_review_dialog_action_cancel));
			newFragment.show(fragmentManager, "DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER");
		}
	}

	public void refreshAccountState() {
		// The view check keeps the login state from being updated on a fragment that is attached
		// but has no view yet.
		if (MyAccountFragment.getInstance() != null && MyAccountFragment.getInstance().isAdded() && MyAccountFragment.getInstance().getView() != null) {
			MyAccountFragment.getInstance().updateLoginState();
		}
		updateAccountBadge();
	}

	/**
	 * Fonts come from FontManager's shared typefaces: bold for the breadcrumb and info lines,
	 * regular for the counters and please-wait text.
	 */
	public void applyTypefaces() {
		breadcrumbView.setTypeface(FontManager.getInstance().bold);
		infoView.setTypeface(FontManager.getInstance().bold);
		pleaseWaitText.setTypeface(FontManager.getInstance().regular);
		basketCounter.setTypeface(FontManager.getInstance().regular);
		accountBadge.setTypeface(FontManager.getInstance().regular);
	}

	/**
	 * Clears the selected state and the tint filter on all five tabs, so getSelectedTabId returns
	 * -1 until a tab is selected again.
	 */
	private void deselectAllTabs() {
		homeTab.setSelected(false);
		homeIcon.setColorFilter(null);
		searchTab.setSelected(false);
		searchIcon.setColorFilter(null);
		basketTab.setSelected(false);
		basketIcon.setColorFilter(null);
		wishlistTab.setSelected(false);
		wishlistIcon.setColorFilter(null);
		accountTab.setSelected(false);
		accountIcon.setColorFilter(null);
	}

}
