/*
 * Covers three failure cases: a category whose list request fails, a search query with no matches,
 * and signing out. Each test first opens the shop from the startup menu and then triggers its
 * case. It then checks one of three outcomes: the earlier state stays, the results list hides, or
 * the app schedules a restart at Welcome.
 */
package uk.co.evbenia.hybrid.classic;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The error paths the shop jobs rest on: a failed category list, a search without results, logout. */
public class ErrorPathsTest extends ClassicTestBase {

    @Test
    public void failedCategoryListChangesNothing() throws Exception {
        openShop(R.id.startup_btnShop);
        String page = web().getLastLoadedUrl();
        MenuItem lost = new MenuItem();
        lost.setString("type", "categories");
        lost.setString("apiurl", "no-such-category");
        // A hand-made categories item points at an unknown API path, and making it current starts
        // its list request.
        shop.setCurrentNavItemAt(lost, false);
        // When nothing should change there is no state to wait for, so the loop gives the request
        // about two seconds of real time and looper time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(lost.getChildren().isEmpty() && !lost.getSelected());
        assertEquals(page, web().getLastLoadedUrl());
    }

    @Test
    public void searchWithoutResultsHidesTheList() throws Exception {
        openShop(R.id.startup_btnShop);
        shadowOf(shop).clickMenuItem(R.id.action_search);
        EditText query = shop.findViewById(R.id.nativeSearch_etQueryString);
        query.setText("helm");
        waitFor(() -> shown(R.id.nativeSearch_lvSearchResult));
        query.setText("helmzzz");
        waitFor(() -> !shown(R.id.nativeSearch_lvSearchResult));
        // The adapter still holds the previous query's seven results; only the list view is
        // hidden.
        assertEquals(7, ((ListView) shop.findViewById(R.id.nativeSearch_lvSearchResult)).getAdapter().getCount());
    }

    @Test
    public void logoutOfTheDemoUserRestarts() throws Exception {
        // A first name and a token make the shop treat the user as logged in, so the drawer shows
        // the greeting and the sign-out button.
        for (String field : new String[]{"FirstName", "Token"}) AppUser.getInstance().putField(field, "classicnavigation");
        openShop(R.id.startup_btnShop);
        assertEquals("Hello classicnavigation", text(R.id.navigation_tvHello));
        assertEquals("Sign out", text(R.id.navigation_tvRegister));
        shop.findViewById(R.id.navigation_btnLogoutRegister).performClick();
        assertFalse(AppUser.getInstance().isLoggedIn());
        assertEquals("Log in", text(R.id.navigation_tvLogin));
        idle(1000);
        AlarmManager alarms = (AlarmManager) shop.getSystemService(Context.ALARM_SERVICE);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
