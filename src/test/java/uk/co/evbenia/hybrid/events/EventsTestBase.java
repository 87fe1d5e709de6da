/*
 * Before each test the app's singletons are cleared by setting their static "instance" fields to
 * null, the user's country and store are set, location permissions are granted, and a GPS fix at
 * LAT and LON becomes the last known location. The stub server starts once per test class. The
 * open methods drive the real screens from WelcomeActivity, waiting through Waits between steps,
 * and leave the activity under test in host. Every view helper reads from host, so a test must
 * open a screen, or set host itself, before calling them.
 */
package uk.co.evbenia.hybrid.events;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.EventStore;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentPlacesManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.events.map.EventFilter;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the events finder from the app's start, in classic mode (Welcome, startup menu "Events", web shop) or
 * in the tabbed shop (Welcome, Shop tab, "Events"), with the stub server and a device location.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EventsTestBase {
    /** Central London: the Thames towpath event is about 11 km away. */
    static final double LAT = 51.5074, LON = -0.1278;
    /**
     * The activity the view helpers search; it is null until an open method or a test assigns it,
     * and view() fails while it is null.
     */
    Activity host;
    StartupActivity startup;

    /**
     * Static and run once per class, so all tests in a class share the one server.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.startForApp();
    }

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[]{AppUser.class, AppSession.class, MenuStore.class, OrdersManager.class,
                RequestHandler.class, EventStore.class, EventFilter.class, RecentPlacesManager.class}) {
            // Each listed class must declare a static field named exactly "instance"; a missing
            // one throws NoSuchFieldException and fails the test before it starts.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A null target object is allowed because the field is static.
            f.set(null, null);
        }
        AppUtils.setRefreshEnabled(true);
        AppUser.getInstance().putField("country", "UK");
        AppUser.getInstance().putField("store", "www.evbenia.co.uk");
        // Both fine and coarse location permissions are granted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        // The fix is stamped with the current time rather than left at zero.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Classic: the startup menu's Events cell opens the events link in HybridActivity, which hands it to EventsActivity. */
    EventsActivity openClassic() throws Exception {
        AppUser.getInstance().putField("email", "classicnavigation");
        // next waits until WelcomeActivity has started StartupActivity and returns it.
        startup = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), StartupActivity.class);
        // clickText returns false until a shown "Events" text exists, so waitFor keeps retrying
        // until the menu has drawn and the click has happened.
        waitFor(() -> clickText(startup.getWindow().getDecorView(), "Events"));
        HybridActivity shop = next(startup, HybridActivity.class);
        // The shop must have requested its next activity before next collects EventsActivity.
        waitFor(() -> shadowOf(shop).peekNextStartedActivity() != null);
        host = next(shop, EventsActivity.class);
        // Half a second of looper time for the events screen's first loads.
        idle(500);
        return (EventsActivity) host;
    }

    /** Tabbed: the Shop tab's Events item adds EventsSearchFragment. */
    EventsSearchFragment openTabbed() throws Exception {
        host = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), TabbedHybridActivity.class);
        // The Search tab is tapped only after the menu's root item has loaded.
        waitFor(() -> MenuStore.getInstance().getRootItem() != null);
        click(R.id.navigation_Search);
        waitFor(() -> clickText(host.getWindow().getDecorView(), "Events"));
        // Both checks are needed, because the fragment instance can exist before it is resumed.
        waitFor(() -> EventsSearchFragment.getInstance() != null && EventsSearchFragment.getInstance().isResumed());
        idle(500);
        return EventsSearchFragment.getInstance();
    }

    /** The welcome screen's Search loads the events from the content server. */
    void searchEvents() throws Exception {
        click(R.id.eventsHome_lytSearch);
        // Waits for both the store's events and the visible search view, since either can be ready
        // first.
        waitFor(() -> EventStore.getInstance().size() > 0 && view(R.id.eventsSearch).getVisibility() == View.VISIBLE);
        idle(500);
    }

    /**
     * These three delegate to Waits so subclasses can call them unqualified.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Waits.next(from, type);
    }

    static void idle(long millis) {
        Waits.idle(millis);
    }

    static void waitFor(BooleanSupplier condition) {
        Waits.waitFor(condition);
    }

    View view(int id) {
        return host.findViewById(id);
    }

    /**
     * Each click is followed by 300 ms of idle time before the next step.
     */
    void click(int id) {
        view(id).performClick();
        idle(300);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The field takes focus first, as it would under a finger, and is emptied before the new value
     * is set.
     */
    void type(int id, String value) {
        EditText edit = (EditText) view(id);
        edit.requestFocus();
        edit.setText("");
        edit.setText(value);
    }

    /** Rows the event list shows now. */
    int listed() {
        // The count comes from the list's adapter, so rows not yet on screen count too.
        return ((ListView) view(R.id.eventsSearch_lvListView)).getAdapter().getCount();
    }

    /** Clicks the first shown view (or its clickable parent) whose text is the given one. */
    static boolean clickText(View root, String text) {
        // A hidden view and everything under it is skipped.
        if (!root.isShown()) return false;
        // The match is exact and case-sensitive, comparing the view's CharSequence directly.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            idle(300);
            return true;
        }
        if (root instanceof ViewGroup) {
            // Searches depth-first in child order, so the first match wins; false means nothing
            // matched.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Draws the screen into target/NAME.png. */
    void screenshot(String name) throws Exception {
        View root = host.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; createBitmap throws if the view has not
        // been laid out and its width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
