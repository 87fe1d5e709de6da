package uk.co.evbenia.hybrid.tabbed;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
import uk.co.evbenia.hybrid.application.datamodel.store.RecentSearchesManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.UserLoginFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.history.TabHistory;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does (Welcome, Continue) and opens the tabbed shop it leads to, with the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class TabbedTestBase {
    static StubServer server;
    TabbedHybridActivity shop;
    ActivityController<TabbedHybridActivity> controller;

    @BeforeClass
    public static void startServer() {
        server = StubServer.startForApp();
    }

    /**
     * Robolectric keeps static fields between tests while each test gets a fresh app: drop the app's singletons,
     * and a classic shop left by an earlier test, which would take this shop's menu refreshes.
     */
    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{AppUser.class, AppSession.class, MenuStore.class, OrdersManager.class,
                RequestHandler.class, RecentSearchesManager.class, TabHistory.class, HybridActivity.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Ends the shop, so no fragment of this test stays attached for the next one. */
    @After
    public void closeShop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Welcome, Continue, then the activity Continue started. */
    TabbedHybridActivity startShop() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(2000);
        welcome.findViewById(R.id.welcome_lytContinue).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        controller = Robolectric.buildActivity(TabbedHybridActivity.class, next).setup();
        shop = controller.get();
        waitFor(() -> MenuStore.getInstance().getRootItem() != null);
        return shop;
    }

    static void idle(long millis) {
        Waits.idle(millis);
    }

    static void waitFor(BooleanSupplier condition) {
        Waits.waitFor(condition);
    }

    void click(int id) {
        shop.findViewById(id).performClick();
        idle(100);
    }

    String text(int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    void type(int id, String value) {
        ((EditText) shop.findViewById(id)).setText(value);
    }

    boolean shown(int id) {
        View v = shop.findViewById(id);
        return v != null && v.isShown();
    }

    /** Opens the sign-in screen from the Account tab and signs in with the stub server's user. */
    void signIn(String email, String password) throws Exception {
        click(R.id.navigation_Account);
        click(R.id.myAccount_btnLogin);
        type(R.id.userLogin_etEmail, email);
        type(R.id.userLogin_etPassword, password);
        click(R.id.userLogin_btnLogin);
        waitFor(() -> AppUser.getInstance().isLoggedIn() && OrdersManager.getInstance().size() > 0
                && (UserLoginFragment.getInstance() == null || !UserLoginFragment.getInstance().isAdded()));
    }

    /** The shop's own word, as the app spells it in its resource names (e.g. its link scheme). */
    public static String shopWord() {
        for (Field f : R.string.class.getFields()) {
            if (f.getName().matches("str_url_[a-z]+_home")) return f.getName().split("_")[2];
        }
        throw new AssertionError("no home URL resource");
    }

    ShadowWebView web() {
        return shadowOf((WebView) WebShopFragment.getInstance().getView().findViewById(R.id.main_webView));
    }
}
