/*
 * Calls the web view's client directly to check how the shop routes URLs. A tel: link goes to
 * another app, and a login-wall URL leads to the login screen and back to the page its return
 * parameter names. A finished page's basket cookie and currency reach the app, and a native-scheme
 * link opens its screen while the shop stays. client and view return the registered WebViewClient
 * and the real web view, so each call looks like one the web view would make.
 */
package uk.co.evbenia.hybrid.classic;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.tabbed.TabbedTestBase;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the web view's routing: other apps for tel: links, the login wall, the basket cookie and store settings from pages. */
public class WebRoutingTest extends ClassicTestBase {

    WebViewClient client() {
        return web().getWebViewClient();
    }

    WebView view() {
        return shop.findViewById(R.id.main_webView);
    }

    @Test
    public void loginWallLogsInAndReturnsToThePage() throws Exception {
        openShop(R.id.startup_btnShop);
        // True means the client handled the URL itself, here by starting a VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(view(), "tel:01234567890"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(shop).getNextStartedActivity().getAction());

        client().shouldOverrideUrlLoading(view(), HOME + "/myaccount/logon?returnUrl=/myaccount/orders");
        // A logon path with returnUrl opens the startup screen in login-only mode.
        StartupActivity login = next(shop, StartupActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("SHOW_LOGIN_SCREEN_ONLY", false));
        login(login, "anna.rider@mail.example", "Velo2024!");
        // After the login, the shop loads the returnUrl path on the home host and the login screen
        // finishes.
        waitFor(() -> (HOME + "/myaccount/orders").equals(web().getLastLoadedUrl()));
        assertTrue(login.isFinishing());

        // remembered now: the next login wall logs in silently
        client().shouldOverrideUrlLoading(view(), HOME + "/checkout/logon?returnurl=/checkout");
        waitFor(() -> (HOME + "/checkout").equals(web().getLastLoadedUrl()));
        assertNull(shadowOf(shop).getNextStartedActivity());

        // a wall that names no page to return to leads to the home page
        client().shouldOverrideUrlLoading(view(), HOME + "/checkout/logon");
        waitFor(() -> !(HOME + "/checkout").equals(web().getLastLoadedUrl()));
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void aNativeLinkWhileTheShopIsShownOpensItsScreenAndKeepsTheShop() throws Exception {
        openShop(R.id.startup_btnShop);
        // Android pauses the shown shop (not stopping it) to hand it the link
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shop);
        // The link uses the scheme from TabbedTestBase.shopWord(), with native/news pointing at
        // the newsfeed screen.
        shop.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TabbedTestBase.shopWord() + "://native/news")));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shop);
        assertEquals(NewsfeedActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shop.isFinishing());
    }

    @Test
    public void pageCookiesAndSettingsReachTheApp() throws Exception {
        openShop(R.id.startup_btnShop);
        settleDrawer();
        // The ShoppingBasket cookie carries the count that the cart badge shows. onPageFinished is
        // where the shop reads it, together with curr from the URL.
        CookieManager.getInstance().setCookie(HOME, "ShoppingBasket=Count=2&Total=19.98");
        client().onPageFinished(view(), HOME + "/?curr=EUR");
        TextView cart = shop.getWindow().getDecorView().findViewById(R.id.actionBar_tvCartCounter);
        assertTrue(cart.isShown() && "2".equals(cart.getText().toString()));
        assertEquals("EUR", AppUser.getInstance().getString("curr"));
        // Reading the page's settings does not start another load.
        assertEquals(HOME + "/?curr=EUR", web().getLastLoadedUrl());
    }
}
