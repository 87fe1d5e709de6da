/*
 * Checks feed parsing directly, without opening any screen. parse() wraps a body in a request for
 * a fresh source, hands it to the feed parser, and reads back the items of that source's first
 * channel. Fixed RSS and Atom bodies, each with and without an XML declaration, cover item counts,
 * links and the three places an item's image can come from. The date test runs each accepted
 * format through the app's date reader. The last test adds to the config a feed the stub data
 * lacks and checks the screen still loads online and from cache.
 */
package uk.co.evbenia.hybrid.news;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedItem;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedSource;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.data.parsers.FeedParser;
import uk.co.evbenia.hybrid.network.RequestHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Feed parsing (RSS and Atom, with and without declaration), item images and dates, and a feed that fails online or offline. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest extends NewsTestBase {
    /**
     * Prefixed to either body to show that a leading declaration does not change the result.
     */
    static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Two items, with A's image in an enclosure and B's in media:content.
     */
    static final String RSS = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>R</title>"
            + "<item><title>A</title><link>http://n.example/a</link><enclosure url=\"http://n.example/a.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>B</title><link>http://n.example/b</link><media:content url=\"http://n.example/b.jpg\"/></item>"
            + "</channel></rss>";
    /**
     * Two entries whose images appear only in escaped HTML summaries, C's source in double quotes
     * and D's in single quotes.
     */
    static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title>"
            + "<entry><title>C</title><link rel=\"alternate\" href=\"http://n.example/c\"/>"
            + "<summary type=\"html\">&lt;img src=\"http://n.example/c.jpg\"/&gt; text</summary></entry>"
            + "<entry><title>D</title><link rel=\"alternate\" href=\"http://n.example/d\"/>"
            + "<summary type=\"html\">&lt;img src='http://n.example/d.jpg'/&gt; text</summary></entry></feed>";

    /**
     * The parsed items are read back from the source carried by the request, and get(0) throws if
     * parsing produced no channel.
     */
    static List<NewsfeedItem> parse(String body) throws Exception {
        NewsfeedSource source = new NewsfeedSource();
        source.setString("url", "http://n.example/feed");
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), "http://n.example/feed", "NEWSFEED_RSS_TYPE_1",
                0, source, null, RequestHandler.RequestAction.NO_ACTION);
        FeedParser.getInstance().parseRss(request, body, true, false);
        return source.getChannels().get(0).getItems();
    }

    @Test
    public void rssAndAtomParseWithAndWithoutDeclaration() throws Exception {
        assertEquals(2, parse(RSS).size());
        assertEquals(2, parse(DECL + RSS).size());
        assertEquals(2, parse(ATOM).size());
        // The second entry's link comes from its rel="alternate" element, even with a declaration
        // in front.
        assertEquals("http://n.example/d", parse(DECL + ATOM).get(1).getField("link"));
    }

    @Test
    public void itemImageComesFromSummaryContentOrEnclosure() throws Exception {
        List<NewsfeedItem> rss = parse(RSS), atom = parse(ATOM);
        assertEquals("http://n.example/a.jpg", rss.get(0).getImageUrl());
        assertEquals("http://n.example/b.jpg", rss.get(1).getImageUrl());
        assertEquals("http://n.example/c.jpg", atom.get(0).getImageUrl());
        assertEquals("http://n.example/d.jpg", atom.get(1).getImageUrl());
        // An unquoted source ends no parse, "//" takes the feed's scheme and a link without rel is the article.
        List<NewsfeedItem> more = parse(ATOM.replace("src='http://n.example/d.jpg'", "src=http://n.example/d.jpg")
                .replace("src=\"http://n.example/c.jpg\"", "src=\"//cdn.example/c.jpg\"").replace("rel=\"alternate\" ", ""));
        // Both entries still parse even with D's unquoted source.
        assertEquals(2, more.size());
        assertEquals("http://cdn.example/c.jpg", more.get(0).getImageUrl());
        assertEquals("http://n.example/c", more.get(0).getField("link"));
    }

    @Test
    public void datesAreReadInEachAcceptedFormat() throws Exception {
        // Formats in GMT, for inputs that carry a zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        day.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        assertEquals("2024-06-04 07:30", day.format(DateUtils.parseRssDate("Tue, 04 Jun 2024 07:30:00 GMT")));
        // The default zone is used for inputs without one, since those are read as local time.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        // Read day first: 04/06/2024 is 4 June.
        assertEquals("2024-06-04 07:30", local.format(DateUtils.parseRssDate("04/06/2024 07:30:00")));
        // A date with no time falls on midnight.
        assertEquals("2024-06-04 00:00", local.format(DateUtils.parseRssDate("04 Jun 2024")));
        assertEquals("2024-06-04 07:30", day.format(DateUtils.parseRssDate("2024-06-04T07:30:00Z")));
    }

    @Test
    public void aFeedThatFailsStillEndsTheProgress() throws Exception {
        // Edits a private copy of the config so other tests keep the original.
        Path config = copyOfStubData().resolve("files/presentation/app/config/config-brands.json");
        String json = new String(Files.readAllBytes(config), "UTF-8");
        // Adds as the first entry of the feeds array a feed whose file the stub data lacks, on by
        // default and in category 1.
        Files.write(config, json.replace("\"feeds\": [", "\"feeds\": [\n    {\"url\": \"http://news.shop.example/feeds/missing.xml\", "
                + "\"title\": \"Gone\", \"image_url\": \"http://images.shop.example/news/gone.png\", \"default_on\": true, \"categories\": [1]},")
                .getBytes("UTF-8"));
        open();
        // Loading still finishes, because waitForList needs the spinner off, and the other feeds'
        // nine items show.
        assertEquals(9, list().getAdapter().getCount());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline with empty stores, the cached feeds still give nine items despite the missing
        // one.
        fresh();
        open();
        assertEquals(9, list().getAdapter().getCount());
    }
}
