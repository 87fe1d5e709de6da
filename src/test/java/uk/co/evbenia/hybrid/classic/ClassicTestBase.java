package uk.co.evbenia.hybrid.classic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app in classic mode (Welcome, startup menu) and opens the classic shop from it, with the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClassicTestBase {
    static final String HOME = "http://www.evbenia.co.uk";
    HybridActivity shop;

    @BeforeClass
    public static void startServer() {
        StubServer.startForApp();
    }

    /** Fresh app singletons, and a user in classic mode with the UK store chosen. */
    @Before
    public void classicUser() throws Exception {
        for (Class<?> c : new Class<?>[]{AppUser.class, AppSession.class, MenuStore.class, OrdersManager.class, RequestHandler.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AppUser.getInstance().putField("email", "classicnavigation");
        AppUser.getInstance().putField("country", "UK");
        AppUser.getInstance().putField("store", "www.evbenia.co.uk");
        // a returning user: the drawer does not open by itself
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
    }

    /** Welcome leads to the startup menu. */
    static StartupActivity startup() throws InterruptedException {
        return next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), StartupActivity.class);
    }

    /** The shop the given activity started, once its drawer has its menu. */
    HybridActivity shopFrom(Activity from) throws Exception {
        shop = next(from, HybridActivity.class);
        waitFor(() -> shop.getSelectedNavItem() != null);
        return shop;
    }

    /** A tap on the given startup menu button opens the shop. */
    HybridActivity openShop(int buttonId) throws Exception {
        StartupActivity startup = startup();
        startup.findViewById(buttonId).performClick();
        return shopFrom(startup);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Waits.next(from, type);
    }

    static void idle(long millis) {
        Waits.idle(millis);
    }

    static void waitFor(BooleanSupplier condition) {
        Waits.waitFor(condition);
    }

    /** The startup login form, filled in and sent; waits until the app has the user's token. */
    static void login(StartupActivity startup, String email, String password) throws Exception {
        ((EditText) startup.findViewById(R.id.login_etEmail)).setText(email);
        ((EditText) startup.findViewById(R.id.login_etPassword)).setText(password);
        startup.findViewById(R.id.login_btnLogin).performClick();
        waitFor(() -> AppUser.getInstance().isLoggedIn());
    }

    /** Taps the drawer row (category list or breadcrumb) that shows the given text. */
    void tap(int listId, String label) {
        ListView list = shop.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.navigationItem_tvCategoryName);
            if (name != null && label.equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    /** Lets the drawer's slide finish (its animation moves on each draw). */
    void settleDrawer() {
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 5; i++) {
            idle(300);
            shop.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    ShadowWebView web() {
        return shadowOf((WebView) shop.findViewById(R.id.main_webView));
    }

    String text(int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return shop.findViewById(id).isShown();
    }
}
