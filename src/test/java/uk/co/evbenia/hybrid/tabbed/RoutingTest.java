/*
 * Feeds URLs straight into the web shop's WebViewClient and checks where each one is routed.
 * Ordinary shop pages stay in the WebView, while tel, mailto and geo links and PDFs start other
 * activities. An order thank-you page starts the review Alert, a logon URL shows the sign-in
 * screen, and an events page opens the events search.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.Alert;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.UserLoginFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, links: each kind of URL the web shop meets goes where the code routes it. */
public class RoutingTest extends TabbedTestBase {
    static final String HOME = "http://www.evbenia.co.uk";

    @Test
    public void eachUrlGoesToItsBranch() throws Exception {
        startShop();
        WebView page = WebShopFragment.getInstance().getView().findViewById(R.id.main_webView);
        WebViewClient client = web().getWebViewClient();

        // false means the WebView loads the page itself.
        assertFalse(client.shouldOverrideUrlLoading(page, HOME + "/bikes"));
        for (String url : new String[]{"tel:01234567", "mailto:help@shop.example", "geo:51.5,-2.6"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, url));
            // Each scheme link is handed on unchanged as the started intent's data.
            assertEquals(url, shadowOf(shop).getNextStartedActivity().getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(page, HOME + "/guides/sizes.pdf"));
        Intent pdf = shadowOf(shop).getNextStartedActivity();
        // The PDF is opened with an explicit MIME type rather than by its URL alone.
        assertEquals("application/pdf", pdf.getType());

        client.onPageFinished(page, HOME + "/checkout/orderthankyou");
        assertEquals(Alert.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        client.onPageFinished(page, "about:blank");

        // true means the app handles the URL; the idle lets the sign-in fragment transaction
        // commit before its visibility is checked.
        assertTrue(client.shouldOverrideUrlLoading(page, HOME + "/myaccount/logon?returnUrl=/basket"));
        idle(100);
        assertTrue(UserLoginFragment.getInstance().isVisible());

        // An events path passed to openInWebShop opens the native events search instead of a web
        // page.
        shop.openInWebShop(HOME + "/events/road");
        idle(100);
        assertTrue(EventsSearchFragment.getInstance().isAdded());
    }
}
