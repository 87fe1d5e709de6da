/*
 * Clicks the shop's options menu items one by one and checks the result of each. The items are the
 * basket page, the search panel toggle, the home action that resets the drawer to the top-level
 * menu, the version dialog, and change-country, which restarts the app.
 */
package uk.co.evbenia.hybrid.classic;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the options menu's basket, search, home, version and change-country actions. */
public class OptionsMenuTest extends ClassicTestBase {

    /**
     * Clicks the item through Robolectric, then idles briefly so its effects reach the views.
     */
    void menu(int id) {
        shadowOf(shop).clickMenuItem(id);
        idle(100);
    }

    @Test
    public void basketSearchHomeAndVersion() throws Exception {
        openShop(R.id.startup_btnShop);
        menu(R.id.action_viewShoppingBasket);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/basket?app=app"));
        menu(R.id.action_search);
        assertTrue(shown(R.id.lytNativeSearch));
        // A second click on search toggles the panel closed again.
        menu(R.id.action_search);
        assertEquals(View.GONE, shop.findViewById(R.id.lytNativeSearch).getVisibility());
        menu(R.id.action_webviewHome);
        // Home resets the drawer to the top of the navigation tree. The check compares its child
        // count with a fresh build of the same menu.
        assertEquals(MenuStore.getInstance().buildNavigation(HybridActivity.getLogTag()).getChildren().size(),
                shop.getSelectedNavItem().getChildren().size());
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "?app=app")); // the menu's shop home item
        menu(R.id.action_showVersion);
        DialogFragment version = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_VERSION");
        assertNotNull(version);
    }

    @Test
    public void changeCountryRestartsAtWelcome() throws Exception {
        openShop(R.id.startup_btnShop);
        menu(R.id.action_changeCountry);
        // Changing country empties the stored country and schedules a restart, which the alarm
        // check reads after a second of idling.
        assertEquals("", AppUser.getInstance().getString("country"));
        idle(1000);
        AlarmManager alarms = (AlarmManager) shop.getSystemService(Context.ALARM_SERVICE);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
