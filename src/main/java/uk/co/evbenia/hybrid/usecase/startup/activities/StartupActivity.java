/*
 * Hosts a start menu and an inline login form in one activity, and showScreen decides which of the
 * two panels is visible. Tapping the account, order-tracking or wishlist entry records
 * pendingScreenId and asks for the login panel. showScreen skips straight to the shop with that id
 * when the user is already logged in, unless the activity is in login-only mode. Submitting the
 * form validates both fields, encrypts the password with an AES key from KeyStoreHelper and
 * enqueues an authenticate request. The response comes back through onAuthSucceeded or
 * onAuthFailed, which pick the next screen. A static instance lets other code reach the live
 * activity, and one reusable Runnable refills the intro menu list on the UI thread.
 */
package uk.co.evbenia.hybrid.usecase.startup.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.security.crypto.AesEncryptor;
import com.security.crypto.CipherMode;
import com.security.crypto.KeyStoreHelper;

import java.util.List;

import javax.crypto.SecretKey;

import org.json.JSONObject;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.menu.StartupMenuListAdapter;

/**
 * onClick dispatches on the clicked view's id, so each clickable control must have this activity
 * set as its click listener for its case to run.
 */
public class StartupActivity extends Activity implements View.OnClickListener {

    /**
     * onCreate sets this to the most recently created instance and getInstance returns it; nothing
     * in this class ever resets it.
     */
    private static StartupActivity sInstance;

    LinearLayout startupScreen, loginCancelLayout, loginBackLayout;
    ScrollView loginScreen;
    EditText emailField, passwordField;
    TextView loginButton, loginBackText, loginCancelText, loginTitleText, rememberText, forgotPasswordText, orText, registerText, shopText, myAccountText, trackOrderText, orderBadgeText, wishlistText, moreFromWiggleText, appRedirectText;
    ImageView loginBackIcon, loginCancelIcon;
    AbsListView moreList;
    Switch rememberSwitch;
    StartupMenuListAdapter adapter;
    ProgressBar loginProgress;
    /**
     * One Runnable is reused for every refreshListAsync call, so repeated refreshes post the same
     * task instead of allocating new ones.
     */
    StartupRefresher refreshTask = new StartupRefresher();
    /**
     * ACTION_DOWN in attachTouchTint stores the pressed view's bounds here. Every view given a
     * tint listener shares this one field, so only the latest press's bounds are kept.
     */
    Rect touchRect;
    /**
     * View id of the start-menu entry that asked for login. It is 0 until one is tapped, and it is
     * passed to openShop after login, or at once when the user is already logged in.
     */
    int pendingScreenId = 0;

    public static String getTag() {
        return "StartupActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must find the views before showScreen runs, because showScreen changes their
        // visibility. The SHOW_LOGIN_SCREEN_ONLY extra picks the login panel instead of the start
        // menu.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startup_activity);
        sInstance = this;

        initViews();
        showScreen(getIntent().getBooleanExtra("SHOW_LOGIN_SCREEN_ONLY", false) ? R.id.lytLoginScreen : R.id.lytStartupScreen);

        // Start user-related data request if user is logged in
        if (AppUser.getInstance().isLoggedIn()) {
            // Only a logged-in user triggers the user-data request here, and the screen does not
            // wait for it to finish.
            RequestHandler.getInstance().startRequest(this, RequestHandler.RequestAction.RETRIEVE_USER_RELATED_DATA);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null navigation means no menu has been built yet, so the bundled local_data raw
        // resource is loaded instead. This check runs on every resume until a navigation exists.
        if (MenuStore.getInstance().buildNavigation(StartupActivity.getTag()) == null) {
            ApiRequest request = new ApiRequest(this, "local_data", 0, null);
            RequestHandler.getInstance().loadRawResource(request);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the login form drops the pending menu item and the remember flag. In login-only
        // mode it closes the activity; otherwise it returns to the startup menu.
        if (loginScreen.getVisibility() == View.VISIBLE) {
            AppSession.getInstance().setPendingMenuItem(null);
            AppSession.getInstance().setRememberCredentials(false);
            if (getIntent().getBooleanExtra("SHOW_LOGIN_SCREEN_ONLY", false)) {
                finish();
            } else {
                showScreen(R.id.lytStartupScreen);
            }
        } else {
            // Leaving from the start menu clears the session's signed-in flag and empties the menu
            // and order caches before the activity closes.
            AppSession.getInstance().setSignedIn(false);
            MenuStore.getInstance().clear();
            OrdersManager.getInstance().clear();
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_general), "generalBack");
            // The welcome screen is closed only when the back control is not visible. showScreen
            // hides it on the start menu when the session is not signed in.
            if (loginBackLayout.getVisibility() != View.VISIBLE) {
                if (WelcomeActivity.getInstance() != null) {
                    WelcomeActivity.getInstance().closeWelcome();
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startup_lytMyAccount:
            case R.id.startup_lytTrackMyOrder:
            case R.id.startup_lytWishlist:
                // Remembers which entry was tapped, so the shop can open with it once login
                // succeeds, or at once if showScreen finds the user logged in.
                pendingScreenId = view.getId();
                showScreen(R.id.lytLoginScreen);
                break;
            case R.id.startup_btnShop:
                openShop(view.getId());
                break;
            case R.id.login_lytBack:
                // The analytics label depends on which panel is visible at tap time; onBackPressed
                // then does the actual navigation.
                if (startupScreen.getVisibility() == View.VISIBLE) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_home), "homeBack");
                } else if (loginScreen.getVisibility() == View.VISIBLE) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_signin), "signinBack");
                }
                onBackPressed();
                break;
            case R.id.login_lytCancel:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_signin), "signinCancel");
                // Cancel clears the pending menu item here; onBackPressed clears it again when the
                // login panel is visible.
                AppSession.getInstance().setPendingMenuItem(null);
                onBackPressed();
                break;
            case R.id.login_btnLogin:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_signin), "signinSignin");
                submitLogin();
                break;
            case R.id.login_btnRegister:
            // Register and forgot-password open the shop and pass the tapped view's id as the
            // opener.
            case R.id.login_tvForgotPassword:
                openShop(view.getId());
        }
    }

    private void initViews() {
        appRedirectText = (TextView) findViewById(R.id.startup_tvAppRedirectActive);
        // The redirect banner appears only when AppUtils.testServerUrl is non-empty, and it shows
        // that URL.
        if (!"".equals(AppUtils.testServerUrl)) {
            appRedirectText.setText(AppUtils.testServerUrl);
            appRedirectText.setTypeface(FontManager.getInstance().regular);
            appRedirectText.setVisibility(View.VISIBLE);
        } else {
            appRedirectText.setVisibility(View.GONE);
        }

        startupScreen = (LinearLayout) findViewById(R.id.lytStartupScreen);
        loginScreen = (ScrollView) findViewById(R.id.lytLoginScreen);
        loginCancelLayout = (LinearLayout) findViewById(R.id.login_lytCancel);
        loginCancelIcon = (ImageView) findViewById(R.id.login_ivCancel);
        loginBackLayout = (LinearLayout) findViewById(R.id.login_lytBack);
        loginBackIcon = (ImageView) findViewById(R.id.login_ivBack);
        emailField = (EditText) findViewById(R.id.login_etEmail);
        passwordField = (EditText) findViewById(R.id.login_etPassword);
        // Pressing Go on the password keyboard submits the form, just like the login button.
        attachEnterListener(passwordField);
        loginProgress = (ProgressBar) findViewById(R.id.login_pbLoginInProgress);
        loginButton = (TextView) findViewById(R.id.login_tvLogin);
        rememberSwitch = (Switch) findViewById(R.id.login_swRememberMyDetails);
        loginBackText = (TextView) findViewById(R.id.login_tvBack);
        loginCancelText = (TextView) findViewById(R.id.login_tvCancel);
        shopText = (TextView) findViewById(R.id.startup_tvShop);
        myAccountText = (TextView) findViewById(R.id.startup_tvMyAccount);
        trackOrderText = (TextView) findViewById(R.id.startup_tvTrackMyOrder);
        orderBadgeText = (TextView) findViewById(R.id.startup_tvOrderTrackingBadge);
        wishlistText = (TextView) findViewById(R.id.startup_tvWishlist);
        moreFromWiggleText = (TextView) findViewById(R.id.startup_tvMoreFromWiggle);
        loginTitleText = (TextView) findViewById(R.id.login_tvTitleLogin);
        rememberText = (TextView) findViewById(R.id.login_tvRememberMyDetails);
        forgotPasswordText = (TextView) findViewById(R.id.login_tvForgotPassword);
        orText = (TextView) findViewById(R.id.login_tvOr);
        registerText = (TextView) findViewById(R.id.login_tvRegister);

        // While pressed, the back and cancel controls tint their icons, each in its own colour.
        attachTouchTint(loginBackLayout, loginBackIcon, getResources().getColor(R.color.white));
        attachTouchTint(loginCancelLayout, loginCancelIcon, getResources().getColor(R.color.orangeButton));

        String password = AppUser.getInstance().getString("password");
        // The switch starts on when no password is stored or the remember_credentials flag is set.
        // It is off only when a password exists and the flag is false.
        rememberSwitch.setChecked(password == null || "".equals(password) || AppUser.getInstance().getBoolean("remember_credentials"));
        moreList = (AbsListView) findViewById(R.id.startup_lvMoreFromWiggle);
        // setupList must run after moreList is found, because it attaches the adapter to that
        // list.
        setupList();
        applyTypefaces();
    }

    private void showScreen(int screenId) {
        // A request for the login panel becomes opening the shop with pendingScreenId when the
        // user is already logged in. In login-only mode the form is always shown.
        if (screenId == R.id.lytLoginScreen && !getIntent().getBooleanExtra("SHOW_LOGIN_SCREEN_ONLY", false) && AppUser.getInstance().isLoggedIn()) {
            openShop(pendingScreenId);
        } else {
            // Both panels are hidden first and then the requested id is shown, so exactly one
            // panel ends up visible when screenId is one of them.
            startupScreen.setVisibility(View.GONE);
            loginScreen.setVisibility(View.GONE);
            findViewById(screenId).setVisibility(View.VISIBLE);

            // The login panel always offers back and cancel. The start menu keeps the back
            // control's space with INVISIBLE and shows the control only for a signed-in session.
            if (R.id.lytLoginScreen == screenId) {
                loginBackLayout.setVisibility(View.VISIBLE);
                loginCancelLayout.setVisibility(View.VISIBLE);
            } else {
                if(AppSession.getInstance().isSignedIn()) {
                    loginBackLayout.setVisibility(View.VISIBLE);
                }else{
                    loginBackLayout.setVisibility(View.INVISIBLE);
                }
                loginCancelLayout.setVisibility(View.INVISIBLE);
            }

            // Each time the login panel opens, both fields are refilled from the stored email and
            // password, which overwrites anything typed earlier.
            if (screenId == loginScreen.getId()) {
                emailField.setText(AppUser.getInstance().getString("email"));
                passwordField.setText(AppUser.getInstance().getPassword());
            }
        }
    }

    /**
     * Starts the shop with the opener id and finishes this activity. If the welcome screen still
     * exists, it is finished too and the signed-in flag is cleared. For example, tapping wishlist
     * while logged in passes R.id.startup_lytWishlist as the opener.
     */
    public void openShop(int opener) {
        Intent shopIntent = new Intent(this, HybridActivity.class);
        shopIntent.putExtra(HybridActivity.webViewCallerKey, opener);
        startActivityForResult(shopIntent, 0);
        finish();
        if (WelcomeActivity.getInstance() != null) {
            WelcomeActivity.getInstance().finish();
            AppSession.getInstance().setSignedIn(false);
        }
    }

    /**
     * Unlike openShop, this opens a given URL and brings an existing shop instance to the front
     * instead of stacking a new one. It finishes this activity only when onBackpress is true.
     */
    public void openHybridPage(String url, boolean onBackpress) {
        Intent shopIntent = new Intent(this, HybridActivity.class);
        shopIntent.putExtra(HybridActivity.startupUrlKey, url);
        shopIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(shopIntent, 0);
        if (onBackpress) {
            finish();
        }
        if (WelcomeActivity.getInstance() != null) {
            WelcomeActivity.getInstance().finish();
            AppSession.getInstance().setSignedIn(false);
        }
    }

    public void openUrl(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for it; this activity stays open.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void openNewsfeed() {
        // The three open methods here bring an existing instance of their screen to the front
        // instead of creating a duplicate, and none of them finishes this activity.
        Intent newsfeedIntent = new Intent(this, NewsfeedActivity.class);
        newsfeedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(newsfeedIntent, 0);
    }

    private void openEvents() {
        Intent eventsIntent = new Intent(this, EventsActivity.class);
        eventsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(eventsIntent, 0);
    }

    private void openLegal() {
        Intent legalIntent = new Intent(this, LegalActivity.class);
        legalIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(legalIntent, 0);
    }

    private void attachEnterListener(final EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is consumed. With an empty password it is swallowed without
                // submitting, and any other action falls back to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (!"".equals(editText.getText().toString())) {
                        submitLogin();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void submitLogin() {
        AppUser credentials = buildCredentials();
        // Authentication is skipped when buildCredentials returns null because a field failed
        // validation.
        if (credentials != null) {
            authenticate(credentials);
        }
    }

    /**
     * Validates the password and then the email, setting each field's error state. It returns a
     * new AppUser holding the encrypted password and the email, or null if either check fails.
     * Focus goes to the last failing field, so when both fail the email field gets it.
     */
    private AppUser buildCredentials() {
        AppUser credentials = new AppUser();
        View badField = null;

        // The switch value is saved before validation, so it is stored even if the form is then
        // rejected.
        AppUser.getInstance().setString("remember_credentials", AppUtils.getSwitchValue(rememberSwitch));

        String errorMessage = AppUtils.validatePasswordField(passwordField);
        if (errorMessage != null) {
            badField = passwordField;
            AppUtils.applyFieldError(badField, false, errorMessage);
        } else {
            AppUtils.applyFieldError(passwordField, true, errorMessage);
            AesEncryptor aesEncryptor = new AesEncryptor(CipherMode.ENCRYPT);
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper(ApplicationContextProvider.getAppContext());
            // The key is fetched or created under a fixed alias, so the same key is returned
            // across calls.
            SecretKey key = keyStoreHelper.getOrCreateKey("pwkey", null);
            String value = aesEncryptor.encrypt(passwordField.getText().toString(), key);
            credentials.setString("password", value);

            // Only with remember on does the encrypted password replace the stored one; otherwise
            // it travels only in the request credentials.
            if (AppUser.getInstance().getBoolean("remember_credentials")) {
                AppUser.getInstance().setString("password", value);
            }
        }

        errorMessage = AppUtils.validateEmailField(emailField);
        if (errorMessage != null) {
            badField = emailField;
            AppUtils.applyFieldError(badField, false, errorMessage);
        } else {
            AppUtils.applyFieldError(emailField, true, errorMessage);
            credentials.setString("email", emailField.getText().toString());
            // A valid email is saved to the shared user at once, whatever the remember setting.
            AppUser.getInstance().setString("email", emailField.getText().toString());
        }

        if (badField != null) {
            badField.requestFocus();
            return null;
        }

        return credentials;
    }

    private void authenticate(AppUser credentials) {
        // Shows progress and the in-progress label before queuing the request; onAuthSucceeded and
        // onAuthFailed undo both for the /session/authenticate endpoint.
        loginProgress.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.login_btnLogin_inProgress));
        ApiRequest request = new ApiRequest(this, null, "/session/authenticate", 1, credentials, null, RequestHandler.RequestAction.RETRIEVE_USER_RELATED_DATA);
        request.enqueue();
    }

    private void updateOrderBadge() {
        // The badge shows the new-order count, so three new orders show "3", and a count of zero
        // hides it. The shop's alert count is refreshed too when a shop instance exists.
        int newOrdersCount = OrdersManager.getInstance().getNewOrders().size();
        if (newOrdersCount > 0) {
            orderBadgeText.setText(String.valueOf(newOrdersCount));
            orderBadgeText.setVisibility(View.VISIBLE);
        } else {
            orderBadgeText.setVisibility(View.GONE);
        }
        if (HybridActivity.getInstance() != null) {
            HybridActivity.getInstance().updateAlertCount();
        }
    }

    private void setupList() {
        adapter = new StartupMenuListAdapter(this);
        moreList.setAdapter(adapter);
        refreshListAsync();
    }

    public void refreshListAsync() {
        // Does nothing until setupList has created the adapter. runOnUiThread runs the task at
        // once on the UI thread and posts it from any other thread.
        if (adapter == null) {
            return;
        }
        runOnUiThread(refreshTask);
    }

    public void applyTypefaces() {
        // Relies on initViews having found every view used here.
        loginBackText.setTypeface(FontManager.getInstance().regular);
        loginCancelText.setTypeface(FontManager.getInstance().regular);
        shopText.setTypeface(FontManager.getInstance().italic);
        myAccountText.setTypeface(FontManager.getInstance().italic);
        trackOrderText.setTypeface(FontManager.getInstance().italic);
        orderBadgeText.setTypeface(FontManager.getInstance().italic);
        wishlistText.setTypeface(FontManager.getInstance().italic);
        moreFromWiggleText.setTypeface(FontManager.getInstance().regular);
        loginTitleText.setTypeface(FontManager.getInstance().italic);
        emailField.setTypeface(FontManager.getInstance().italic);
        passwordField.setTypeface(FontManager.getInstance().italic);
        rememberText.setTypeface(FontManager.getInstance().regular);
        rememberSwitch.setTypeface(FontManager.getInstance().regular);
        forgotPasswordText.setTypeface(FontManager.getInstance().regular);
        loginButton.setTypeface(FontManager.getInstance().italic);
        orText.setTypeface(FontManager.getInstance().regular);
        registerText.setTypeface(FontManager.getInstance().italic);
    }

    /**
     * Tints the icon while the finger stays inside the view and clears the tint on leaving,
     * lifting or cancel. Returning false lets the view's own touch handling, including clicks,
     * still receive the events.
     */
    public void attachTouchTint(final View v, final ImageView image, final int color) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        image.setColorFilter(color);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the view, so adding its left and top
                        // puts them in the parent coordinates that touchRect uses. For a view at
                        // left 100, top 50 and 80 wide, a move to x=90 gives 190, which is outside
                        // 100 to 180, so the tint clears.
                        if (!touchRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            image.setColorFilter(null);
                            return false;
                        }
                        image.setColorFilter(color);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Fall through
                    case MotionEvent.ACTION_UP:
                        image.setColorFilter(null);
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * The authenticate response drives navigation. With no pending menu item, a
     * remember-credentials session returns to the existing shop screen and this activity closes;
     * otherwise the shop is opened for pendingScreenId. With a pending menu item, the response is
     * passed to HybridActivity and the remember flag is reset.
     */
    public void onAuthSucceeded(ApiRequest request, JSONObject response) {
        // Responses from other endpoints arrive here too. Only the recent-orders response is acted
        // on, by refreshing the badge.
        if ("/session/authenticate".equals(request.getEndpoint())) {
            loginProgress.setVisibility(View.GONE);
            loginButton.setText(getString(R.string.login_tvLogin));
            if (AppSession.getInstance().getPendingMenuItem() == null) {
                if (AppSession.getInstance().isRememberCredentials()) {
                    // Returns to the classic shop that opened this login, else to the tabbed one.
                    // The typed email may have ended classic mode, so the mode is not asked.
                    if (HybridActivity.getInstance() == null) {
                        TabbedHybridActivity.getInstance().reloadPendingFragment();
                    } else {
                        HybridActivity.getInstance().returnToHome();
                    }
                    finish();
                } else {
                    openShop(pendingScreenId);
                }
            } else {
                HybridActivity.getInstance().onRequestSuccess(request, response);
                HybridActivity.getInstance().updateLoginUi();
                AppSession.getInstance().setRememberCredentials(false);
                finish();
            }
        } else {
            if (RequestHandler.getRecentOrdersEndpoint().equals(request.getEndpoint())) {
                updateOrderBadge();
            }
        }
    }

    public void onAuthFailed(ApiRequest request, int errorCode, JSONObject response) {
        // Restores only the progress bar and the button label; no error message is shown here.
        if ("/session/authenticate".equals(request.getEndpoint())) {
            loginProgress.setVisibility(View.GONE);
            loginButton.setText(getString(R.string.login_tvLogin));
        }
    }

    public static StartupActivity getInstance() {
        return sInstance;
    }

    public void onMenuTargetSelected(MenuItem selectedItem) {
        // The target tag is compared with each activity's tag. An unmatched tag opens nothing, but
        // the welcome screen is still finished and the signed-in flag cleared.
        String targetTag = selectedItem.getString("menu_item_target");
        if (EventsActivity.getLogTag().equals(targetTag)) {
            openEvents();
        } else if (NewsfeedActivity.getLogTag().equals(targetTag)) {
            openNewsfeed();
        } else if (LegalActivity.tag().equals(targetTag)) {
            openLegal();
        }

        if (WelcomeActivity.getInstance() != null) {
            WelcomeActivity.getInstance().finish();
            AppSession.getInstance().setSignedIn(false);
        }
    }

    private class StartupRefresher implements Runnable {
        public void run() {
            // Reads the intro items fresh on every run. The section heading is hidden when the
            // list is empty; for example, zero items sets it to GONE.
            List<MenuItem> list = MenuStore.getInstance().getIntroItems();
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
            moreFromWiggleText.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
