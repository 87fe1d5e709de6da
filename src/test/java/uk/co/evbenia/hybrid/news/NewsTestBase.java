/*
 * Shared setup for the news tests. Before each test fresh() starts the stub server and empties the
 * feed sources and categories. After each test the data override is cleared, so the stub server
 * returns to its own data. open() goes through the startup screen as a user would, builds the news
 * activity from the intent that screen starts, and keeps it in activity. The view helpers read
 * that field, so open() must come before list(), swipe() or click().
 */
package uk.co.evbenia.hybrid.news;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedSource;
import uk.co.evbenia.hybrid.application.datamodel.store.FilterStore;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.ProductStore;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Opens the news from the start menu's News item, with the stub server answering. */
abstract class NewsTestBase {
    /**
     * Set by open() and null until then.
     */
    NewsfeedActivity activity;

    @Before
    public void fresh() {
        StubServer.startForApp();
        FilterStore.getInstance().setGroups(new ArrayList<NewsfeedSource>());
        // Both stores are singletons that outlive a test, so emptying them stops one test's feeds
        // leaking into the next or into a reopen.
        ProductStore.getInstance().setItems(new ArrayList<NewsfeedCategory>());
    }

    @After
    public void restoreData() {
        // Without this, a data copy made by copyOfStubData would go on being served to later
        // tests.
        System.clearProperty(StubServer.DATA_PROPERTY);
    }

    /** Opens the news screen as the start menu does and waits until its feeds are loaded. */
    NewsfeedActivity open() {
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The start menu loads without blocking, so the news entry can only be looked up once a
        // root item exists.
        waitFor(() -> MenuStore.getInstance().getRootItem() != null);
        // Selects the menu entry whose target is the news activity's log tag, which makes the
        // start screen launch the intent read next.
        start.onMenuTargetSelected(MenuStore.getInstance().findByTarget(NewsfeedActivity.getLogTag()));
        Intent intent = shadowOf(start).getNextStartedActivity();
        activity = Robolectric.buildActivity(NewsfeedActivity.class, intent).setup().get();
        waitForList();
        return activity;
    }

    void waitForList() {
        // All three must hold: items present, the list visible and no refresh still running.
        waitFor(() -> list().getAdapter().getCount() > 0 && list().getVisibility() == View.VISIBLE && !swipe().isRefreshing());
    }

    ListView list() {
        return activity.findViewById(R.id.newsfeedHome_lvListView);
    }

    SwipeRefreshLayout swipe() {
        return activity.findViewById(R.id.newsfeedHome_swipeRefreshLayout);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Running the main looper lets work posted by the click finish before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        Waits.waitFor(condition);
    }

    /** A copy of the stub server's data that a test may change; serve it with StubServer.DATA_PROPERTY. */
    static Path copyOfStubData() throws IOException {
        // The source path is relative to the working directory the tests run from.
        Path from = Paths.get("stubs/data"), to = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so directories are created
            // before their files are copied; the root is skipped because the temporary directory
            // takes its place.
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.equals(from)) Files.copy(f, to.resolve(from.relativize(f).toString()));
            }
        }
        // From here the stub server serves the copy until restoreData clears the property.
        System.setProperty(StubServer.DATA_PROPERTY, to.toString());
        return to;
    }
}
