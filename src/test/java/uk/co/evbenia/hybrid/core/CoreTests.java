package uk.co.evbenia.hybrid.core;

import android.app.Activity;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.network.RequestHandler;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers shared by the core tests. */
final class CoreTests {
    private CoreTests() {
    }

    /**
     * Robolectric keeps static fields between tests while each test gets a fresh app: drop the app's singletons.
     * MenuStore stays: the app start has already begun filling it.
     */
    static void resetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{AppUser.class, AppSession.class, OrdersManager.class, RequestHandler.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fresh singletons before each test, and none left behind for the next test class. */
    static TestRule freshSingletons() {
        return new ExternalResource() {
            @Override
            protected void before() {
                resetSingletons();
            }

            @Override
            protected void after() {
                resetSingletons();
            }
        };
    }

    static void idle(long millis) {
        Waits.idle(millis);
    }

    static void waitFor(BooleanSupplier condition) {
        Waits.waitFor(condition);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(10);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
