/*
 * Drives the tabbed shop's sign-in screen through the base class's startShop, click and type
 * helpers. It covers field errors, a rejected password, the register and forgot-password links,
 * the login wall reached from a web page, and words typed into the email field that switch app
 * modes. Each test starts a fresh shop, and later steps in a test rely on state left by earlier
 * ones, such as the remembered-details flag and the stored token.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: signing in on the tabbed shop's login screen. */
public class LoginTest extends TabbedTestBase {
    /**
     * Base address that expected page loads are compared against.
     */
    static final String HOME = "http://www.evbenia.co.uk";

    /**
     * Returns the EditText's error as a String, or null when no error is set, so assertEquals can
     * compare it directly with a resource string.
     */
    String error(int id) {
        CharSequence error = ((EditText) shop.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The Account tab has to be shown first, because the sign-in button lives on that screen.
     */
    void openLogin() {
        click(R.id.navigation_Account);
        click(R.id.myAccount_btnLogin);
    }

    @Test
    public void fieldErrorsWrongPasswordAndLinks() throws Exception {
        startShop();
        openLogin();
        // Submitting with both fields empty sets the "missing" error on each field.
        click(R.id.userLogin_btnLogin);
        assertEquals(shop.getString(R.string.login_etEmail_err_missing), error(R.id.userLogin_etEmail));
        assertEquals(shop.getString(R.string.login_etPassword_err_missing), error(R.id.userLogin_etPassword));
        // Text without an @ replaces the missing-email error with the invalid-email one.
        type(R.id.userLogin_etEmail, "anna.rider");
        click(R.id.userLogin_btnLogin);
        assertEquals(shop.getString(R.string.str_error_invalid_email), error(R.id.userLogin_etEmail));

        type(R.id.userLogin_etEmail, "anna.rider@mail.example");
        type(R.id.userLogin_etPassword, "wrong");
        click(R.id.userLogin_btnLogin);
        // A rejected sign-in is reported only as a toast, and the answer arrives asynchronously
        // from the stub server, so the test polls for the toast text.
        waitFor(() -> shop.getString(R.string.str_api_error_message_unauthorized_user_feedback).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppUser.getInstance().isLoggedIn());
        assertEquals(shop.getString(R.string.login_tvLogin), text(R.id.userLogin_tvLogin));

        click(R.id.userLogin_btnRegister);
        // startsWith is used because more query parameters follow app=app.
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/register?app=app"));
        // Back returns from the web page to the sign-in screen, and the idle lets that fragment
        // change run, so the forgot-password link can then be tapped.
        shop.onBackPressed();
        idle(100);
        click(R.id.userLogin_tvForgotPassword);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/forgotpassword?app=app"));
    }

    @Test
    public void goodCredentialsFromTheLoginWallOpenThePendingPageAndAreRemembered() throws Exception {
        startShop();
        WebView page = WebShopFragment.getInstance().getView().findViewById(R.id.main_webView);
        // The client is called as if the page itself navigated: a logon URL with returnUrl shows
        // the sign-in screen and keeps /basket as the page to open once signed in.
        web().getWebViewClient().shouldOverrideUrlLoading(page, HOME + "/myaccount/logon?returnUrl=/basket");
        idle(100);
        type(R.id.userLogin_etEmail, "anna.rider@mail.example");
        type(R.id.userLogin_etPassword, "Velo2024!");
        click(R.id.userLogin_swRememberMyDetails);
        click(R.id.userLogin_btnLogin);
        // Success is judged by two things together: the account badge appears and the pending
        // /basket page is loaded.
        waitFor(() -> shown(R.id.navigation_tvAccountBadge) && (HOME + "/basket").equals(web().getLastLoadedUrl()));
        assertEquals("Anna", AppUser.getInstance().getString("FirstName"));
        assertTrue(AppUser.getInstance().getBoolean("remember_credentials"));

        // the session runs out on a later page: the remembered user is signed in again silently
        AppUser.getInstance().putField("Token", "");
        // With the token emptied, this wall passes straight on to the returnUrl page, without the
        // sign-in screen, because the details were remembered.
        web().getWebViewClient().shouldOverrideUrlLoading(page, HOME + "/checkout/logon?returnUrl=/checkout");
        waitFor(() -> (HOME + "/checkout").equals(web().getLastLoadedUrl()));
        assertTrue(AppUser.getInstance().isLoggedIn());

        // a wall that names no page to return to leads to the home page
        web().getWebViewClient().shouldOverrideUrlLoading(page, HOME + "/checkout/logon");
        // Waits for any load other than the previous checkout page, then requires it to be exactly
        // the bare home address.
        waitFor(() -> !(HOME + "/checkout").equals(web().getLastLoadedUrl()));
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void debugWordsSwitchNavigationModeOrContentfulPreview() throws Exception {
        startShop();
        openLogin();
        // The email field doubles as an entry point for debug words: pressing login with this word
        // and no password turns preview mode on.
        type(R.id.userLogin_etEmail, "contentfulpreview");
        click(R.id.userLogin_btnLogin);
        assertTrue(ContentfulClient.isPreviewMode());
        type(R.id.userLogin_etEmail, "classicnavigation");
        click(R.id.userLogin_btnLogin);
        // This word turns tabbed navigation off and is also stored as the user's Token.
        assertFalse(AppUtils.isNavigationAllowed());
        assertEquals("classicnavigation", AppUser.getInstance().getString("Token"));
    }
}
