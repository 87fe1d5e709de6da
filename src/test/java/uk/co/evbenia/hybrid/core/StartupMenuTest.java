/*
 * Checks the classic startup grid, which lays menu items out three to a row in a list. Setup
 * stores the classic-navigation e-mail and the UK country, clears the menu store's root and waits
 * for five items. It then builds the activity and waits for the grid adapter to fill. titles()
 * rebuilds every row view and collects the visible cells in order, and tap() maps a title's
 * position back to a row and tile so it can click it.
 */
package uk.co.evbenia.hybrid.core;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic startup grid: bundled menu plus Contentful items for the stored country, three a row. */
@RunWith(RobolectricTestRunner.class)
public class StartupMenuTest {
    /**
     * The text ids and the tile ids of the three cells in one row, in the same left-to-right
     * order. titles() reads a text cell's parent to judge visibility, and tap() clicks the tile.
     */
    private static final int[] CELLS = {R.id.startup_tvMenuItem1, R.id.startup_tvMenuItem2, R.id.startup_tvMenuItem3};
    private static final int[] TILES = {R.id.startup_lytMenuItem1, R.id.startup_lytMenuItem2, R.id.startup_lytMenuItem3};
    private StartupActivity activity;
    private ListView grid;

    @Rule
    public final TestRule fresh = CoreTests.freshSingletons();

    @BeforeClass
    public static void server() {
        StubServer.startForApp();
    }

    @Before
    public void start() throws Exception {
        AppUser.getInstance().putField("email", "classicnavigation");
        AppUser.getInstance().putField("country", "UK");
        // Setting the root to null and waiting until the store holds five items gives every test
        // the same menu before the activity is built.
        MenuStore.getInstance().setRootItem(null);
        CoreTests.waitFor(() -> MenuStore.getInstance().size() == 5);
        activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        grid = activity.findViewById(R.id.startup_lvMoreFromWiggle);
        CoreTests.waitFor(() -> grid.getAdapter().getCount() > 0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            View view = grid.getAdapter().getView(row, null, grid);
            for (int cell : CELLS) {
                // A short last row keeps its unused cells hidden, so only visible cells count as
                // titles.
                if (((View) view.findViewById(cell).getParent()).getVisibility() == View.VISIBLE) {
                    titles.add(((TextView) view.findViewById(cell)).getText().toString());
                }
            }
        }
        return titles;
    }

    private Intent tap(String title) {
        // The title's position is mapped to grid coordinates. Cycle insurance is the eighth title,
        // index 7, so it sits in row 7 / 3 = 2 on tile 7 % 3 = 1, the second tile. A title that is
        // not shown gives index -1 and an array index exception.
        int index = titles().indexOf(title);
        grid.getAdapter().getView(index / 3, null, grid).findViewById(TILES[index % 3]).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theGridShowsTheIntroItemsOfTheStoredCountry() {
        // Eight titles need three rows of three, the last showing only two cells.
        assertEquals("[Summer sale, New arrivals, Events, News, Legal and Insurance, Sale, Buyers guides, Cycle insurance]",
                titles().toString());
        assertEquals(3, grid.getAdapter().getCount());

        // Changing the stored country and refreshing drops the UK-only items, leaving six.
        AppUser.getInstance().putField("country", "FR");
        activity.refreshListAsync();
        assertEquals("[Summer sale, New arrivals, Events, News, Sale, Buyers guides]", titles().toString());
    }

    @Test
    public void aLinkOpensTheShopPageAnExternalLinkTheBrowserAndAMenuItemItsScreen() {
        // An in-app link opens the shop activity with the page URL. An external link goes to the
        // browser as a view intent, and the news item opens its own screen.
        Intent page = tap("Summer sale");
        assertEquals(HybridActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(HybridActivity.startupUrlKey).startsWith("http://www.evbenia.co.uk/sale?app=app"));

        Intent browser = tap("Cycle insurance");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://www.shop.example/cycle-insurance/?"));

        assertEquals(NewsfeedActivity.class.getName(), tap("News").getComponent().getClassName());
    }
}
