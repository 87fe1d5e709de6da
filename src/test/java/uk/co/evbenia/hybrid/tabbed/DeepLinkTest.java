/*
 * Sends native links to the tabbed shop and checks which activity is started next or which
 * fragment becomes visible. A link either arrives as a new intent to a running shop, to a paused
 * one, or as the intent that starts the shop.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.OrderTrackingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the app's native:// links open the events, news, legal and insurance screens from the tabbed shop. */
public class DeepLinkTest extends TabbedTestBase {

    static Intent link(String screen) {
        // Example: link("news") gives a view intent for <shop word>://native/news.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(shopWord() + "://native/" + screen));
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        startShop();
        shop.onNewIntent(link("news"));
        assertEquals(NewsfeedActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        // Legal and insurance both start the legal activity and must carry the entry fragment
        // extra that tells the two apart.
        for (String screen : new String[]{"legal", "insurance"}) {
            shop.onNewIntent(link(screen));
            Intent legal = shadowOf(shop).getNextStartedActivity();
            assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
            assertNotNull(legal.getStringExtra("LEGAL_USE_CASE_ENTRY_FRAGMENT"));
        }
        // Events opens inside the shop as a fragment rather than as a new activity.
        shop.onNewIntent(link("events"));
        idle(100);
        assertTrue(EventsSearchFragment.getInstance().isVisible());

        // a link that arrives while the shop is only paused opens once it resumes
        controller.pause();
        shop.onNewIntent(link("delivery"));
        controller.resume();
        idle(100);
        // The null check comes first because the fragment has no instance if the link was never
        // acted on.
        assertTrue(OrderTrackingFragment.getInstance() != null && OrderTrackingFragment.getInstance().isVisible());
    }

    @Test
    public void anEventsLinkThatStartsTheShopOpensEventsOnceItIsShown() throws Exception {
        // The link is the shop's starting intent, and setup takes the activity through create,
        // start and resume.
        controller = Robolectric.buildActivity(TabbedHybridActivity.class, link("events")).setup();
        idle(100);
        assertTrue(EventsSearchFragment.getInstance().isVisible());
    }
}
