/*
 * Signs in through the base helper, then exercises the order history with data from the stub
 * server: the list, one order's detail page, pull-to-refresh, and the review prompt raised when an
 * order turns out to be delivered. Everything runs in one test because each step builds on the
 * signed-in user and the orders loaded before it.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.lang.reflect.Field;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesItem;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.network.RequestHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the signed-in user's orders, their detail, refresh and the review prompt for a delivery. */
public class OrdersTest extends TabbedTestBase {

    /**
     * Looked up on each call, so the helper reads whatever list view the current screen holds.
     */
    ListView list() {
        return shop.findViewById(R.id.orderList_lvOrderHistory);
    }

    @Test
    public void ordersListDetailRefreshAndDeliveredReviewPrompt() throws Exception {
        startShop();
        signIn("anna.rider@mail.example", "Velo2024!");
        click(R.id.myAccount_lytTrackMyOrder);
        // The adapter is filled asynchronously after the Track my order tap, so the test waits
        // until it holds four entries.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 4);
        SalesItem newest = (SalesItem) list().getAdapter().getItem(0);
        assertEquals("SO-24130", newest.getOrder().getString("OrderId"));
        // The newest order carries the new-information flag, and the account badge is expected to
        // be shown alongside it.
        assertTrue(newest.getOrder().getBoolean("order_new_information"));
        assertTrue(shown(R.id.navigation_tvAccountBadge));

        // The adapter builds row 2 outside the list and the click goes straight to it, so no
        // scrolling is needed to open that order's detail.
        list().getAdapter().getView(2, null, list()).performClick();
        assertTrue(shown(R.id.lytOrderDetail));
        assertEquals("Ridgeline Helmet Pro MIPS", text(R.id.orderDetail_tvProductBrandAndName));
        assertEquals("£69.99", text(R.id.orderDetail_tvProductPrice));
        assertEquals("12 Harbour Row, Bristol, BS1 4AA", text(R.id.orderDetail_tvDeliveryAddress));
        assertEquals("SO-24001", text(R.id.orderDetail_tvOrderNumber));
        assertTrue(shown(R.id.lytOrderTrackingGraph));
        click(R.id.orderDetail_btnMoreDetails);
        assertEquals("http://www.shop.example/myaccount/orders/SO-24001/", web().getLastLoadedUrl());
        // The first back leaves the web page opened by More details, and the second leaves the
        // detail screen.
        shop.onBackPressed();
        shop.onBackPressed();
        idle(100);
        assertTrue(shown(R.id.orderList_lvOrderHistory));

        // SwipeRefreshLayout has no public getter for its listener, so reflection reads mListener
        // and calls onRefresh the way a swipe would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(shop.findViewById(R.id.orderList_swipeRefreshLayout))).onRefresh();
        // Refreshing empties the manager at once; the reload then fills it with three orders.
        assertEquals(0, OrdersManager.getInstance().size());
        waitFor(() -> OrdersManager.getInstance().size() == 3);

        // the app holds the helmet order as still on its way (nothing cached): the server now says delivered
        OrdersManager.getInstance().findByOrderId("SO-24001").setString("StatusCode", "StatusDispatchedText");
        // Removing the cached recent orders for the user's country makes the tracking request
        // fetch fresh data instead of reading the cache.
        DataStore.remove(AppUser.getInstance().getString("country"), RequestHandler.getRecentOrdersEndpoint());
        RequestHandler.getInstance().startRequest(shop, RequestHandler.RequestAction.SUBMIT_ORDER_TRACKING_REQUEST);
        waitFor(() -> shop.getSupportFragmentManager().findFragmentByTag("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER") != null);
        // The activity's positive-click handler is called directly with the dialog found by its
        // tag, as a tap on its positive button would do.
        shop.onPositiveClick((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("DIALOG_LEAVE_APP_REVIEW_AFTER_ORDER"));
        assertEquals("https://www.trustpilot.com/review/www.evbenia.co.uk", shadowOf(shop).getNextStartedActivity().getDataString());
        // Accepting is recorded as 1 in post_order_review.
        assertEquals(1, AppUser.getInstance().getInt("post_order_review"));
    }
}
