/*
 * Drives the newsfeed screen end to end through the shared base. Each test opens the news as the
 * start menu does and waits until the list is filled from the stub server. It then checks the list
 * order and rows, the detail view and its links, turning a topic off, pull to refresh with the
 * first-run hint, and reloading offline. The base's fresh() runs before each test to restart the
 * stub server and empty the feed stores. Some tests call it again mid-test so that the next open()
 * starts from empty stores. The two static helpers read a row's text and parse an item's
 * publication date.
 */
package uk.co.evbenia.hybrid.news;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedItem;
import uk.co.evbenia.hybrid.application.datamodel.store.CategoryRepository;
import uk.co.evbenia.hybrid.application.datamodel.store.FilterStore;
import uk.co.evbenia.hybrid.application.datamodel.store.ProductStore;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newsfeed jobs from the start menu, with the stub server's config and feeds. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest extends NewsTestBase {

    @Test
    public void loadShowsTheDefaultFeedsNewestFirst() {
        open();
        // These counts are fixed by the stub server's config, so editing that data means editing
        // them.
        assertEquals(5, ProductStore.getInstance().size());
        assertEquals(4, FilterStore.getInstance().size());
        assertEquals(5, CategoryRepository.getInstance().size());
        ListAdapter adapter = list().getAdapter();
        // Nine items in all across the feeds that are on by default.
        assertEquals(9, adapter.getCount());
        // Newest first is checked by requiring each date to be no later than the one before it, so
        // equal dates pass.
        for (int i = 1; i < adapter.getCount(); i++) {
            assertFalse(date(adapter, i).after(date(adapter, i - 1)));
        }
        NewsfeedItem first = (NewsfeedItem) adapter.getItem(0);
        // A null convert view makes the adapter build a fresh row to inspect.
        View row = adapter.getView(0, null, list());
        assertEquals(first.getField("title"), text(row, R.id.newsfeedRow_tvTitle));
        assertFalse(text(row, R.id.newsfeedRow_tvDate).isEmpty());
        assertEquals(View.VISIBLE, row.findViewById(R.id.newsfeedRow_ivNewsImage).getVisibility());
    }

    @Test
    public void detailShowsTheItemAndItsLinks() {
        open();
        NewsfeedItem item = (NewsfeedItem) list().getAdapter().getItem(0);
        // Clicking the first row opens its detail in place of the home list.
        list().getAdapter().getView(0, null, list()).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsfeedDetail).getVisibility());
        assertEquals(item.getField("title"), text(activity.getWindow().getDecorView(), R.id.newsfeedDetail_tvTitle));
        click(R.id.newsfeedDetail_tvReadMore);
        // Read more starts a view of the item's own link.
        assertEquals(item.getField("link"), shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.newsfeedDetail_lytShare);
        // The share goes out wrapped in a chooser, so the send intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.getField("link")));
        WebView web = activity.findViewById(R.id.newsfeedDetail_webView);
        // A URL that only mentions the shop path in its query string is left to the web view, and
        // the next assert confirms nothing was started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://blog.example/post?via=www.shop.example/bikes/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A shop page URL is taken over and opens the classic shop activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.shop.example/bikes/"));
        assertEquals(HybridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back from the detail must return to the home list.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsfeedHome).getVisibility());
    }

    @Test
    public void aTopicTurnedOffHidesItsFeedAndStaysOff() {
        open();
        click(R.id.newsfeedHome_lytSettings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsfeedSettings).getVisibility());
        ListAdapter topics = ((android.widget.ListView) activity.findViewById(R.id.newsfeedSettings_lvNewsfeedCategories)).getAdapter();
        // Two topics and two sports rows come from the stub config.
        assertEquals(2, topics.getCount());
        assertEquals(2, ((android.widget.ListView) activity.findViewById(R.id.newsfeedSettings_lvNewsfeedSports)).getAdapter().getCount());
        View row = topics.getView(0, null, null);
        assertEquals("Road", text(row, R.id.categoryRow_tvTopicTwoName));
        // Tapping the foreground of the first topic row, Road, turns it off, after which the
        // product with id 1 is no longer subscribed.
        row.findViewById(R.id.categoryRow_lytForegroundTopicTwo).performClick();
        assertFalse(AppUser.getInstance().isSubscribed(ProductStore.getInstance().findById(1)));
        activity.onBackPressed();
        // Leaving settings reloads the list without that topic's feed, so nine items drop to six
        // once the spinner stops.
        waitFor(() -> list().getAdapter().getCount() == 6 && !swipe().isRefreshing());
        // The setting is kept in the AppUser preferences under _topics, so it survives the app
        // being closed.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("AppUser", 0).getString("_topics", "");
        assertEquals("1", saved);
    }

    @Test
    public void pullToRefreshReloadsAndTheHintShowsOnce() throws Exception {
        // A private copy of the stub data lets this test edit a feed; the base clears the override
        // after the test.
        Path data = copyOfStubData();
        open();
        assertEquals(9, list().getAdapter().getCount());
        // Two seconds on the main looper let the first-run hint finish and be recorded as seen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppUser.getInstance().getBoolean("news_pref_hint_seen"));
        assertEquals(View.GONE, activity.findViewById(R.id.newsfeedHome_lytNewsfeedHint).getVisibility());
        Path feed = data.resolve("files/feeds/road-notes.xml");
        String xml = new String(Files.readAllBytes(feed), "UTF-8");
        // Inserts one complete item before the first existing item of this feed, so a refresh
        // should take the list from nine to ten.
        Files.write(feed, xml.replaceFirst("<item>", "<item><title>Extra</title><link>http://news.shop.example/extra/</link>"
                + "<pubDate>Wed, 05 Jun 2024 07:00:00 GMT</pubDate><description>New</description></item>\n<item>").getBytes("UTF-8"));
        // SwipeRefreshLayout keeps its listener in a private field; it is read by reflection to
        // fire a refresh as a pull would, since setRefreshing alone does not call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe())).onRefresh();
        waitFor(() -> list().getAdapter().getCount() == 10 && !swipe().isRefreshing());
        // A pull whose feed config cannot be fetched still ends the spinner and keeps the list.
        Files.delete(data.resolve("files/presentation/app/config/config-brands.json"));
        // The spinner is switched on first so that waiting for it to stop proves the failed load
        // ended it.
        swipe().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe())).onRefresh();
        waitFor(() -> !swipe().isRefreshing());
        assertEquals(View.VISIBLE, list().getVisibility());
        // Reopening proves the hint stays hidden once it has been seen.
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.newsfeedHome_lytNewsfeedHint).getVisibility());
    }

    @Test
    public void offlineTheCachedFeedsShow() {
        open();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Restarting with empty stores means the reopened list can only come from the cached
        // feeds.
        fresh();
        open();
        assertEquals(9, list().getAdapter().getCount());
    }

    static String text(View root, int id) {
        // Reads the shown text of the TextView with the given id under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static java.util.Date date(ListAdapter adapter, int i) {
        // Parses the item's publication date with the same reader the app uses, so the order check
        // matches the app's own dates.
        return DateUtils.parseRssDate(((NewsfeedItem) adapter.getItem(i)).getPubDate());
    }
}
