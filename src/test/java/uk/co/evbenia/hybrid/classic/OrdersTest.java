/*
 * Covers order tracking after a login started from the startup screen's Track my order entry. It
 * checks the order list, an order's detail and its web page, and pull-to-refresh. openOrders is
 * the shared setup, and it waits for the four orders in the list. The refresh test seeds a cached
 * list first, so the refreshed list differs from it. That difference drives both the review offer
 * and the alert bell's count.
 */
package uk.co.evbenia.hybrid.classic;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments.NavigationDrawerFragment;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: after login, Track my order lists the user's orders; a row shows its detail and status graph; pull to refresh; review offer. */
public class OrdersTest extends ClassicTestBase {

    ListView orders() {
        return shop.findViewById(R.id.orderList_lvOrderHistory);
    }

    void openOrders() throws Exception {
        StartupActivity startup = startup();
        startup.findViewById(R.id.startup_lytTrackMyOrder).performClick();
        login(startup, "anna.rider@mail.example", "Velo2024!");
        shopFrom(startup);
        // Waiting on the adapter count does not mean the rows are laid out yet, hence the short
        // idle after it.
        waitFor(() -> orders().getAdapter().getCount() == 4);
        idle(100);
    }

    @Test
    public void listDetailAndMoreDetails() throws Exception {
        openOrders();
        assertTrue(shown(R.id.lytOrderTracking));
        // Row 0 is order SO-24130 in the stub data, which the detail view shows.
        orders().getChildAt(0).performClick();
        assertTrue(shown(R.id.lytOrderDetail));
        assertEquals("SO-24130", text(R.id.orderDetail_tvOrderNumber));
        assertEquals("Processing", text(R.id.orderDetail_tvStatusOrderedProcessing));
        // Back from the detail returns to the list instead of leaving the shop.
        shop.onBackPressed();
        assertTrue(!shown(R.id.lytOrderDetail) && shown(R.id.orderList_lvOrderHistory));
        orders().getChildAt(0).performClick();
        shop.findViewById(R.id.orderDetail_btnMoreDetails).performClick();
        assertEquals("http://www.shop.example/myaccount/orders/SO-24130/", web().getLastLoadedUrl());
        assertTrue(shown(R.id.lytWebView));
    }

    @Test
    public void refreshOffersReviewOfJustDeliveredOrder() throws Exception {
        // Seeds the UK cache with one dispatched order. With one cached order and four fetched,
        // three are new, which is why the bell below reads 3.
        DataStore.saveJson("UK", "/orders/recent", new JSONObject("{\"Orders\":[{\"OrderId\":\"SO-24001\","
                + "\"OrderDate\":\"/Date(1700000000000)/\",\"StatusCode\":\"StatusDispatchedText\",\"Items\":[]}]}"));
        openOrders();
        // The private mListener field is reached by reflection, and onRefresh is called on it as a
        // pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(shop.findViewById(R.id.orderList_swipeRefreshLayout))).onRefresh();
        waitFor(() -> shop.getSupportFragmentManager().findFragmentByTag("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER") != null);
        // Accepting the review dialog opens the store's review page and records the offer on the
        // user.
        shop.onPositiveClick((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER"));
        Intent review = shadowOf(shop).getNextStartedActivity();
        assertEquals("https://www.trustpilot.com/review/www.evbenia.co.uk", review.getDataString());
        assertTrue(AppUser.getInstance().getInt("post_order_review") > 0);
        assertEquals(4, orders().getAdapter().getCount());
        // job 3: the three orders new since the cached list show on the alert bell with a hint; the bell opens the drawer
        settleDrawer();
        TextView counter = shop.getWindow().getDecorView().findViewById(R.id.menu_notificationAlert_tvAlertCounter);
        assertTrue(counter.isShown() && "3".equals(counter.getText().toString()));
        TextView hint = shadowOf(shop.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuAlertPopupHint_tvHint);
        assertEquals("New order status", hint.getText().toString());
        shadowOf(shop).clickMenuItem(R.id.action_notificationAlert);
        settleDrawer();
        assertTrue(NavigationDrawerFragment.getInstance().isDrawerOpen());
    }
}
