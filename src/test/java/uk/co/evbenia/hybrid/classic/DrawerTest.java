/*
 * Checks the classic shop's navigation drawer using ClassicTestBase's helpers, which find rows by
 * their label and click them. One test drills from the top menu into sub-categories, including one
 * whose children arrive from the stub server, and ends on a page load. The other test checks that
 * menu rows start other screens and that the header's login and register buttons act.
 */
package uk.co.evbenia.hybrid.classic;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the drawer shows the bundled menu, drills into categories (local and through /api/list), and its rows and header act. */
public class DrawerTest extends ClassicTestBase {

    /**
     * Counts the list's child views, which are the rows laid out after the last idle, not the
     * adapter's items.
     */
    int rows(int listId) {
        return ((ListView) shop.findViewById(listId)).getChildCount();
    }

    @Test
    public void drillsDownToAPage() throws Exception {
        openShop(R.id.startup_btnShop);
        tap(R.id.navigation_lvCategories, "Shop");
        idle(100);
        tap(R.id.navigation_lvCategories, "Bikes");
        idle(100);
        // Only a short idle comes before this count, so the two rows under Bikes must be there
        // without waiting on the server.
        assertEquals(2, rows(R.id.navigation_lvCategories));
        tap(R.id.navigation_lvBreadcrumb, "Back to Shop");
        idle(100);
        tap(R.id.navigation_lvCategories, "Clothing");
        // The children of Clothing come from the stub server, so the test waits until the selected
        // item holds both of them before it uses the breadcrumb.
        waitFor(() -> shop.getSelectedNavItem().getChildren().size() == 2);
        idle(100);
        tap(R.id.navigation_lvBreadcrumb, "All of Clothing");
        assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().startsWith(HOME + "/cycle/clothing?app=app"));
        tap(R.id.navigation_lvCategories, "Jackets");
        // Jackets opens a page on another host, and that load is waited for rather than checked at
        // once.
        waitFor(() -> web().getLastLoadedUrl().startsWith("http://www.shop.example/cycle/clothing/jackets/?app=app"));
    }

    @Test
    public void menuTargetsAndHeaderButtons() throws Exception {
        openShop(R.id.startup_btnShop);
        tap(R.id.navigation_lvCategories, "News");
        assertEquals(NewsfeedActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.navigation_lvCategories, "Shop");
        idle(100);
        tap(R.id.navigation_lvCategories, "Track my order"); // logged out: the login comes first
        assertEquals("OrderTracking", AppSession.getInstance().getPendingMenuItem().getString("menu_item_target"));
        assertTrue(shadowOf(shop).getNextStartedActivity().getBooleanExtra("SHOW_LOGIN_SCREEN_ONLY", false));
        assertEquals("Log in", text(R.id.navigation_tvLogin));
        shop.findViewById(R.id.navigation_btnLoginAccount).performClick();
        Intent login = shadowOf(shop).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("SHOW_LOGIN_SCREEN_ONLY", false));
        shop.findViewById(R.id.navigation_btnLogoutRegister).performClick();
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/register?app=app"));
    }
}
