/*
 * Exercises the shop's Account tab through the tabbed base. Signed out, each row either loads its
 * page in the shop's web view or opens its native screen. Signed in, the tests cover logging out
 * and changing country. Each step clicks, runs the main looper, and reads the result from the web
 * view, the fragments, the user state, or the shadowed alarm manager and process.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.OrderTrackingFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.UserLoginFragment;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the Account tab, signed out and signed in. */
public class AccountTest extends TabbedTestBase {
    /**
     * Base of every page URL the rows are expected to load.
     */
    static final String HOME = "http://www.evbenia.co.uk";

    @Test
    public void signedOutRowsOpenTheirPagesAndScreens() throws Exception {
        startShop();
        click(R.id.navigation_Account);
        assertTrue(shown(R.id.myAccount_loggedOutActions));
        assertEquals("App version 1.0", text(R.id.myAccountHome_tvAppVersion));
        int[] rows = {R.id.myAccount_btnRegister, R.id.myAccount_tvDetails, R.id.myAccount_tvCurrency, R.id.myAccount_tvDeliveryDestination,
                R.id.myAccount_tvHelp, R.id.myAccount_tvContactUs};
        // Paired with rows by index; currency and delivery destination both load /currency.
        String[] paths = {"/register", "/myaccount", "/currency", "/currency", "/help", "/contactus"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            // The actual URL is the failure message, and only the prefix is checked, so further
            // parameters may follow ?app=app.
            assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().startsWith(HOME + paths[i] + "?app=app"));
            shop.onBackPressed();
            // Each loop ends back on the signed-out account view before the next row is clicked.
            idle(100);
            assertTrue(shown(R.id.myAccount_loggedOutActions));
        }
        click(R.id.myAccount_btnLogin);
        assertTrue(UserLoginFragment.getInstance().isVisible());
        shop.onBackPressed();
        idle(100);
        click(R.id.myAccount_lytTrackMyOrder);
        assertTrue(OrderTrackingFragment.getInstance().isVisible());
    }

    @Test
    public void signedInLogOutAndChangeCountry() throws Exception {
        startShop();
        signIn("anna.rider@mail.example", "Velo2024!");
        click(R.id.navigation_Account);
        assertEquals("Hello Anna", text(R.id.myAccountHome_tvUsername));
        click(R.id.myAccount_btnLogout);
        assertFalse(AppUser.getInstance().isLoggedIn());
        // Logging out sends the shop back to the Home tab.
        assertEquals(R.id.navigation_Home, shop.getSelectedTabId());

        click(R.id.navigation_Account);
        click(R.id.myAccount_tvChangeCountry);
        // A longer idle gives the country change time to clear the setting and schedule the
        // restart.
        idle(1000);
        assertEquals("", AppUser.getInstance().getString("country"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) shop.getSystemService(Context.ALARM_SERVICE));
        // The change schedules an alarm whose pending intent opens the welcome screen, and then
        // the process is killed.
        ShadowPendingIntent restart = shadowOf(alarms.getNextScheduledAlarm().operation);
        assertEquals(WelcomeActivity.class.getName(), restart.getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
