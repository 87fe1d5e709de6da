/*
 * Covers the launcher screen that picks a store before the shop opens. Each test starts from fresh
 * singletons against the stub server. start() builds the activity and lets a second pass so its
 * delayed work has run, and started() reads which activity it launched, or null. Locale tests set
 * the device language and region through Robolectric qualifiers. The rest click the screen's
 * layouts and check the AppUser fields and the next screen.
 */
package uk.co.evbenia.hybrid.core;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evbenia.hybrid.core.CoreTests.click;
import static uk.co.evbenia.hybrid.core.CoreTests.text;

/** The launcher screen: store from the device locale, country choice, Continue, and the skip on a later start. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @BeforeClass
    public static void server() {
        StubServer.startForApp();
    }

    @Rule
    public final TestRule fresh = CoreTests.freshSingletons();

    /**
     * The one-second idle matters: with a stored country the screen moves on only after its delay,
     * as aStoredCountrySkipsTheChoice shows.
     */
    private WelcomeActivity start() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        CoreTests.idle(1000);
        return activity;
    }

    /**
     * Consumes the next started activity and returns its class name, or null when nothing has been
     * started.
     */
    private String started(WelcomeActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The qualifier sets the device locale to German in Germany, so the screen picks and stores
     * the DE country without any click.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void showsTheStoreOfTheDeviceLocale() {
        WelcomeActivity activity = start();
        assertEquals("Shop in the Germany store", text(activity, R.id.welcome_tvSelectStore));
        assertEquals("DE", AppUser.getInstance().getString("country"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcomeActivity).getVisibility());
    }

    /**
     * Brazil is not among the offered stores, so the screen falls back to the United Kingdom and
     * its GBP currency.
     */
    @Test
    @Config(qualifiers = "pt-rBR")
    public void aLocaleOutsideTheListFallsBackToUk() {
        assertEquals("Shop in the United Kingdom store", text(start(), R.id.welcome_tvSelectStore));
        assertEquals("GBP", AppUser.getInstance().getString("curr"));
    }

    /**
     * Picking a country writes several AppUser fields at once, joined here with bars so one
     * assertion checks them all. A second pick overwrites the first, and Continue signs the
     * session in and opens the tabbed shop.
     */
    @Test
    public void choosingCountriesStoresTheRegionAndContinueOpensTheTabbedShop() {
        WelcomeActivity activity = start();
        click(activity, R.id.welcome_lytChangeLocation);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytCountrySelector).getVisibility());
        assertEquals("Select your location", text(activity, R.id.welcome_tvWelcome));

        click(activity, R.id.welcome_lytCountryFrance);
        assertEquals("Your selected location: France", text(activity, R.id.welcome_tvSelectStore));
        AppUser user = AppUser.getInstance();
        assertEquals("FR|www.evbenia.co.uk|EUR|en|11", user.getString("country") + "|" + user.getString("store") + "|"
                + user.getString("curr") + "|" + user.getString("language") + "|" + user.getString("dest"));

        click(activity, R.id.welcome_lytChangeLocation);
        click(activity, R.id.welcome_lytCountryDE);
        assertEquals("Your selected location: Germany", text(activity, R.id.welcome_tvSelectStore));
        assertEquals("DE|9", user.getString("country") + "|" + user.getString("dest"));

        click(activity, R.id.welcome_lytContinue);
        assertEquals(TabbedHybridActivity.class.getName(), started(activity));
        assertTrue(AppSession.getInstance().isSignedIn());
    }

    @Test
    public void classicNavigationContinueOpensTheStartupMenu() {
        WelcomeActivity activity = start();
        // The classic-navigation e-mail is set after start but before Continue, so the next screen
        // is chosen at the click.
        AppUser.getInstance().putField("email", "classicnavigation");
        click(activity, R.id.welcome_lytContinue);
        assertEquals(StartupActivity.class.getName(), started(activity));
    }

    @Test
    public void aStoredCountrySkipsTheChoice() {
        AppUser.getInstance().putField("country", "FR");
        // Left within the first second, the screen opens nothing; back on it, it moves on.
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup().pause().stop();
        // Two seconds pass while the activity is stopped, longer than its one-second delay, and
        // still nothing is started.
        CoreTests.idle(2000);
        assertNull(started(left.get()));
        // Restarting and resuming brings the screen back, and one more second is enough for it to
        // open the shop.
        left.restart().start().resume();
        CoreTests.idle(1000);
        assertEquals(TabbedHybridActivity.class.getName(), started(left.get()));
        // A fresh start with the country stored goes straight to the tabbed shop and finishes the
        // welcome screen.
        WelcomeActivity activity = start();
        assertEquals(TabbedHybridActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromTheListReturnsToTheOptionsAndThenLeaves() {
        // The first back press leaves the country list for the options view; the second finishes
        // the activity.
        WelcomeActivity activity = start();
        click(activity, R.id.welcome_lytChangeLocation);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytWelcomeOptions).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
