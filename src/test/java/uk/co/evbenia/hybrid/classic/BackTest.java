/*
 * Drives the classic shop's back button through its layers in order. The drawer is open and the
 * search panel is shown when the presses begin. Each press is checked to remove one layer: first
 * the drawer, then the search panel, then one web history step. The last press finishes the
 * activity.
 */
package uk.co.evbenia.hybrid.classic;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments.NavigationDrawerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: Back closes the drawer, then the search panel, then goes back in the web history, then leaves the shop. */
public class BackTest extends ClassicTestBase {

    @Test
    public void backStepsOutOfTheShop() throws Exception {
        openShop(R.id.startup_btnShop);
        // Two history entries give the web view a page to go back to, so the third press calls
        // goBack instead of finishing the shop.
        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory(HOME + "/basket");
        NavigationDrawerFragment.getInstance().openDrawer();
        settleDrawer();
        shadowOf(shop).clickMenuItem(R.id.action_search);
        shop.onBackPressed();
        settleDrawer();
        assertFalse(NavigationDrawerFragment.getInstance().isDrawerOpen());
        assertTrue(shown(R.id.lytNativeSearch));
        shop.onBackPressed();
        assertFalse(shown(R.id.lytNativeSearch));
        assertTrue(shown(R.id.lytWebView));
        shop.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }
}
