/*
 * Checks the tabbed shop's Home, Basket and Wishlist tabs and the back key. Each tab loads its
 * page in the web shop with app parameters, and the stored token is written as a login cookie. The
 * basket cookie sets the basket counter once a page finishes. Back first goes back inside the
 * WebView, then through earlier tabs, and finally finishes the activity. A second test starts the
 * shop with a target-URL extra and checks that this page loads instead of home.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: Home, Basket and Wishlist tabs load their pages in the web shop; back walks web, then tab history. */
public class TabsTest extends TabbedTestBase {
    static final String HOME = "http://www.evbenia.co.uk";

    @Test
    public void tabsLoadTheirPagesAndBackWalksWebThenTabHistory() throws Exception {
        startShop();
        // The first load after start is the bare home address, without app parameters.
        assertEquals(HOME, web().getLastLoadedUrl());
        // The token is set before the Home tap so that this load writes it into the SecureLogin
        // cookie.
        AppUser.getInstance().putField("Token", "t-42");
        click(R.id.navigation_Home);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "?app=app&appversion=1.0&appplatform=Android&appcid="));
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("SecureLogin=t-42"));

        click(R.id.navigation_Basket);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/basket?app=app"));
        // The counter is read from this cookie only when onPageFinished runs, so the cookie is set
        // first and then the finish is reported.
        CookieManager.getInstance().setCookie(HOME, "ShoppingBasket=Count=3&Total=99");
        WebView page = WebShopFragment.getInstance().getView().findViewById(R.id.main_webView);
        web().getWebViewClient().onPageFinished(page, HOME + "/basket");
        assertEquals("3", text(R.id.navigation_tvBasketCounter));
        assertTrue(shown(R.id.navigation_tvBasketCounter));

        click(R.id.navigation_Wishlist);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/wishlist?app=app"));
        // With the shadow reporting history, back calls goBack on the WebView once and the
        // selected tab stays Wishlist.
        web().setCanGoBack(true);
        shop.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(R.id.navigation_Wishlist, shop.getSelectedTabId());
        // Without web history, each back steps to the previously selected tab; once Home has no
        // earlier tab, back finishes the activity.
        web().setCanGoBack(false);
        shop.onBackPressed();
        idle(100);
        assertEquals(R.id.navigation_Basket, shop.getSelectedTabId());
        shop.onBackPressed();
        idle(100);
        assertEquals(R.id.navigation_Home, shop.getSelectedTabId());
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void anEventPageHandedOverByTheEventsScreenOpensInsteadOfHome() throws Exception {
        // The shop is built directly with the extra, skipping Welcome, the way the events screen
        // hands over a page; controller is set so the base class's @After can close it.
        Intent fromEvents = new Intent(RuntimeEnvironment.getApplication(), TabbedHybridActivity.class)
                .putExtra(TabbedHybridActivity.loadTargetUrlKey, "http://www.shop.example/events/bristol-sportive/");
        controller = Robolectric.buildActivity(TabbedHybridActivity.class, fromEvents).setup();
        shop = controller.get();
        assertEquals("http://www.shop.example/events/bristol-sportive/", web().getLastLoadedUrl());
    }
}
