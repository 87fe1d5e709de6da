/*
 * Checks how the startup screen opens the classic shop and which page the web view then loads. The
 * pages covered are the shop home, the register and forgot-password pages from the login screen,
 * the account page after a login, and a startup menu link. The progress bar is driven by calling
 * the web view's chrome client directly.
 */
package uk.co.evbenia.hybrid.classic;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the startup menu opens the shop on the page asked for, with the session cookie; the load progress shows and hides. */
public class OpenShopTest extends ClassicTestBase {

    @Test
    public void shopOpensHomePage() throws Exception {
        openShop(R.id.startup_btnShop);
        assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().startsWith(HOME + "?app=app&appversion="));
        // Progress values go straight to the chrome client with no page really loading, so the
        // bar's visibility follows only these two calls.
        web().getWebChromeClient().onProgressChanged(null, 40);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.main_pbLoadProgress).getVisibility());
        web().getWebChromeClient().onProgressChanged(null, 100);
        assertEquals(View.GONE, shop.findViewById(R.id.main_pbLoadProgress).getVisibility());
    }

    @Test
    public void loginScreenLinksAndMyAccount() throws Exception {
        StartupActivity startup = startup();
        startup.findViewById(R.id.startup_lytMyAccount).performClick();
        startup.findViewById(R.id.login_btnRegister).performClick();
        // shopFrom replaces the shop field, so web() reads the web view of the newly started shop.
        assertTrue(shopFrom(startup).getIntent().getIntExtra("WEB_VIEW_CALLER", 0) == R.id.login_btnRegister
                && web().getLastLoadedUrl().startsWith(HOME + "/register?app=app"));
        startup.findViewById(R.id.login_tvForgotPassword).performClick();
        assertTrue(shopFrom(startup).getIntent() != null && web().getLastLoadedUrl().startsWith(HOME + "/forgotpassword?app=app"));

        // A fresh chain from Welcome, so that this login leads to the account page.
        startup = startup();
        startup.findViewById(R.id.startup_lytMyAccount).performClick();
        login(startup, "anna.rider@mail.example", "Velo2024!");
        shopFrom(startup);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/myaccount?app=app"));
        // The token from the login is also set as the SecureLogin cookie for the shop's host.
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("SecureLogin=" + AppUser.getInstance().getString("Token")));
    }

    @Test
    public void startupMenuLinkOpensItsPage() throws Exception {
        StartupActivity startup = startup();
        // The startup menu list fills asynchronously, so the test waits for its first row before
        // clicking it.
        waitFor(() -> ((ListView) startup.findViewById(R.id.startup_lvMoreFromWiggle)).getChildCount() > 0);
        ((ListView) startup.findViewById(R.id.startup_lvMoreFromWiggle)).getChildAt(0).findViewById(R.id.startup_lytMenuItem1).performClick();
        // The shop must load exactly the URL that the startup menu put in the intent.
        String url = shopFrom(startup).getIntent().getStringExtra("LOAD_TARGET_URL_FROM_STARTUP_MENU");
        assertEquals(url, web().getLastLoadedUrl());
    }
}
