/*
 * Shows the signed-in user's ordered items, taken from OrdersManager, as a list with
 * pull-to-refresh, and switches to a detail pane for a single item. After the view is created,
 * setupView binds the views, wires the refresh and scroll listeners and installs the adapter.
 * onResume then calls refreshOrders, which shows the list and starts an order tracking request
 * through RequestHandler when OrdersManager reports no orders. Every list reload goes through
 * refreshList, which hands the shared OrderListUpdater to the UI thread. showOrder fills the
 * detail pane and records the item in selectedOrder, which handleClick later uses to open that
 * order's details URL; closeDetail switches back to the list.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.orders.list.OrderTrackingListAdapter;
import uk.co.evbenia.hybrid.usecase.orders.tracking.OrderTrackingUtils;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class OrderTrackingFragment extends Fragment {

    private static OrderTrackingFragment instance;
    /**
     * Set by showOrder and read by openDetailsUrl to find the order whose DetailsUrl is opened.
     */
    private SalesItem selectedOrder;

    public static String getFragmentTag() {
        return "FragmentOrderTracking";
    }

    /**
     * Posting to the list's queue delays setSelection(0) until after the work already queued, such
     * as handling the adapter change just notified. A null list is ignored.
     */
    private void scrollListToTop(final AbsListView listView) {
        if (listView == null) {
            return;
        }

        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        });
    }

    /**
     * Steps run in this order because clearDetail calls refreshList, which shows only the tracking
     * layout and so hides detailScroll whenever the list was hidden. The detail pane is made
     * visible again further down, after the fields are filled.
     */
    private void showOrderItem(SalesOrder order, SalesItem item) {
        TagManagerHelper.getInstance().pushScreenView("App - Track My Order - Item Status");

        order.setBoolean("order_new_information", false);

        clearDetail();

        // A null or empty URL hides the image view rather than leaving the previous item's picture
        // on screen.
        String imageUrl = item.getImageUrl("?w=600&h=600&a=0");
        if (imageUrl == null || "".equals(imageUrl)) {
            productImage.setVisibility(View.GONE);
        } else {
            productImage.setVisibility(View.VISIBLE);
            PicassoProvider.getPicasso(getContext()).load(imageUrl).into(productImage);
        }

        String deliveryText = order.getDeliveryText();
        deliveryStatusText.setText(deliveryText);
        String dateText = order.getDateText();
        deliveryStatusDate.setText(dateText);
        String displayName = item.getDisplayName();
        productBrandAndName.setText(displayName);
        String variantText = item.getVariantText();
        productVariety.setText(variantText);
        String lineTotal = item.getString("LocalLineTotalFormatted");
        productPrice.setText(lineTotal);
        String deliveryAddressText = order.getDeliveryAddress();
        deliveryAddress.setText(deliveryAddressText);
        // The order number comes from the item's own order. showOrder passes item.getOrder() as
        // the order argument, so on that path this is the same order.
        String orderId = item.getOrder().getString("OrderId");
        orderNumber.setText(orderId);

        detailScroll.setVisibility(View.VISIBLE);
        // The ScrollView keeps its offset between items, so it is reset to show the new item from
        // the top.
        detailScroll.scrollTo(0, 0);

        OrderTrackingUtils.bind(trackingGraph, order);
    }

    public static OrderTrackingFragment getInstance() {
        return instance;
    }

    /**
     * Hides both panes first, so afterwards only the given view, normally trackingLayout or
     * detailScroll, can be visible.
     */
    private void showOnlyView(View view) {
        trackingLayout.setVisibility(View.GONE);
        detailScroll.setVisibility(View.GONE);

        view.setVisibility(View.VISIBLE);
    }

    private void applyTypefaces() {
        groupHeaderText.setTypeface(FontManager.getInstance().regular);
        noDataText.setTypeface(FontManager.getInstance().italic);
        titleText.setTypeface(FontManager.getInstance().italic);
    }

    /**
     * Runs on the UI thread. If OrdersManager holds items, the list is reloaded and shown, the
     * group header is shown only in demo mode, the first just-delivered order may trigger a review
     * prompt, and the account badge is updated. If it holds none, the list and header are hidden
     * and noDataText is shown. Both branches stop the refresh spinner.
     */
    private class OrderListUpdater implements Runnable {
        @Override
        public void run() {

            List<SalesItem> orderItems = OrdersManager.getInstance().getOrderItems();
            if (orderItems.size() > 0) {
                orderListAdapter.setItems(orderItems);

                orderListAdapter.notifyDataSetChanged();
                orderList.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);

                if (AppUtils.isDemoMode()) {
                    groupHeaderLayout.setVisibility(View.VISIBLE);
                }
                openFirstItem();
                TabbedHybridActivity.getInstance().updateAccountBadge();

                // scrollPending skips one scroll-to-top and is reset here, so each time it is set
                // it skips exactly one update.
                if(!scrollPending) {
                    scrollListToTop(orderList);
                }
                else {
                    scrollPending = false;
                }
            }
            else {
                orderList.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                groupHeaderLayout.setVisibility(View.GONE);
            }

            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Stays null until setupAdapter runs during bindViews; refreshList returns early while it is
     * null.
     */
    private OrderTrackingListAdapter orderListAdapter;

    public void setupView(View fragmentView) {
        bindViews(fragmentView);

        applyTypefaces();
    }

    private void setupAdapter() {
        orderListAdapter = new OrderTrackingListAdapter();

        orderList.setAdapter(orderListAdapter);
    }

    /**
     * Only the first just-delivered order gets a prompt, and it is checked again on every list
     * update that finds items.
     */
    private void openFirstItem() {
        if (OrdersManager.getInstance().getJustDelivered().size() > 0) {
            SalesOrder salesOrder = OrdersManager.getInstance().getJustDelivered().get(0);
            TabbedHybridActivity.getInstance().showOrderReviewPrompt(salesOrder);
        }
    }

    /**
     * A pull clears the cached orders and marks the activity as awaiting login before
     * refreshOrders runs. refreshOrders starts a request only when the manager then reports zero
     * orders.
     */
    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                OrdersManager.getInstance().clear();
                TabbedHybridActivity.getInstance().setAwaitingLogin(true);
                refreshOrders();
            }
        });
        // Four entries alternate two colours, which the spinner cycles through.
        swipeRefresh.setColorSchemeResources(R.color.orangeButton, R.color.backgroundGreyDark, R.color.orangeButton, R.color.backgroundGreyDark);
    }

    /**
     * Only the more-details button id is acted on; any other id is ignored.
     */
    public void handleClick(int elementId) {
        if (elementId == R.id.orderDetail_btnMoreDetails) {
            openDetailsUrl();
        }
    }

    private void openDetailsUrl() {
        SalesOrder salesOrder = selectedOrder.getOrder();
        TabbedHybridActivity.getInstance().openUrl(salesOrder.getString("DetailsUrl"));
    }

    /**
     * The please-wait text is set first, so an empty list shows it while the request runs;
     * showNoData later replaces it. refreshList runs first and may run the updater at once when
     * already on the UI thread. That updater calls setRefreshing(false), so the
     * setRefreshing(true) after it is what leaves the spinner on during the request.
     */
    private void refreshOrders() {
        noDataText.setText(R.string.orderList_tvNoData_pleaseWait);

        refreshList();

        if (OrdersManager.getInstance().size() == 0) {
            swipeRefresh.setRefreshing(true);
            RequestHandler.getInstance().startRequest(TabbedHybridActivity.getInstance(), RequestHandler.RequestAction.SUBMIT_ORDER_TRACKING_REQUEST);
        }
    }

    private void showOrderList() {
        trackingLayout.setVisibility(View.VISIBLE);
        detailScroll.setVisibility(View.GONE);
    }

    /**
     * Refreshes the account badge, and the order count on MyAccountFragment only when that
     * fragment exists and is attached. It then reloads the list.
     */
    private void clearDetail() {
        TabbedHybridActivity.getInstance().updateAccountBadge();
        if (MyAccountFragment.getInstance() != null && MyAccountFragment.getInstance().isAdded()) {
            MyAccountFragment.getInstance().updateOrderCount();
        }
        refreshList();
    }

    /**
     * Order matters here: swipeRefresh is bound and set up before the scroll listener that enables
     * or disables it is registered, and setupAdapter runs only after orderList is bound because it
     * sets the adapter on it. onViewsBound runs last, once every field is assigned.
     */
    public void bindViews(View fragmentView) {
        trackingLayout = (RelativeLayout) fragmentView.findViewById(R.id.lytOrderTracking);

        orderListLayout = (RelativeLayout) fragmentView.findViewById(R.id.orderTracking_orderList);

        swipeRefresh = (SwipeRefreshLayout) fragmentView.findViewById(R.id.orderList_swipeRefreshLayout);
        setupSwipeRefresh();

        orderList = (AbsListView) fragmentView.findViewById(R.id.orderList_lvOrderHistory);
        groupHeaderLayout = (LinearLayout) fragmentView.findViewById(R.id.orderList_lytGroupHeader);
        groupHeaderText = (TextView) fragmentView.findViewById(R.id.orderList_tvGroupHeader);

        orderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                int top = (orderList == null || orderList.getChildCount() == 0) ? 0 : orderList.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstVisibleItem == 0 && top >= 0);

                // While items exist, the header names the order of the item at the first visible
                // position, built from the group-header string with that order's OrderId and its
                // OrderDate formatted by DateUtils. Scrolling into another order's items changes
                // the header text.
                if (orderList != null && OrdersManager.getInstance().getOrderItems().size() > 0) {
                    int index = orderList.getFirstVisiblePosition();
                    final SalesItem salesItem = (SalesItem) orderList.getItemAtPosition(index);

                    if (salesItem != null) {
                        String groupHeaderString = String.format(getString(R.string.str_order_list_header_group), salesItem.getOrder().getString("OrderId"), DateUtils.formatOrderTrackingDate(salesItem.getOrder().parseDate("OrderDate")));

                        groupHeaderText.setText(groupHeaderString);
                        if (AppUtils.isDemoMode()) {
                            groupHeaderLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    // With no items the header is always hidden, whatever the mode.
                    groupHeaderLayout.setVisibility(View.GONE);
                }
            }
        });
        noDataText = (TextView) fragmentView.findViewById(R.id.orderList_tvNoData);

        detailScroll = (ScrollView) fragmentView.findViewById(R.id.lytOrderDetail);

        titleText = (TextView) fragmentView.findViewById(R.id.orderList_tvTitle);

        setupAdapter();

        detailTitle = (TextView) fragmentView.findViewById(R.id.orderDetail_tvTitle);

        deliveryStatusText = (TextView) fragmentView.findViewById(R.id.orderDetail_tvDeliveryStatusText);
        deliveryStatusDate = (TextView) fragmentView.findViewById(R.id.orderDetail_tvDeliveryStatusDate);

        productImage = (ImageView) fragmentView.findViewById(R.id.orderDetail_ivProductImage);

        productBrandAndName = (TextView) fragmentView.findViewById(R.id.orderDetail_tvProductBrandAndName);
        productVariety = (TextView) fragmentView.findViewById(R.id.orderDetail_tvProductVariety);
        productPrice = (TextView) fragmentView.findViewById(R.id.orderDetail_tvProductPrice);

        deliveryAddressLabel = (TextView) fragmentView.findViewById(R.id.orderDetail_lblDeliveryAddress);
        deliveryAddress = (TextView) fragmentView.findViewById(R.id.orderDetail_tvDeliveryAddress);

        orderNumberLabel = (TextView) fragmentView.findViewById(R.id.orderDetail_lblOrderNumber);
        orderNumber = (TextView) fragmentView.findViewById(R.id.orderDetail_tvOrderNumber);

        moreDetailsText = (TextView) fragmentView.findViewById(R.id.orderDetail_tvMoreDetails);

        trackingGraph = (LinearLayout) fragmentView.findViewById(R.id.lytOrderTrackingGraph);

        onViewsBound();
    }

    /**
     * Hook called at the end of bindViews; it has no body here.
     */
    public void onViewsBound() {
    }

    //<editor-fold desc="Variables">
    MessageListener listener;

    RelativeLayout trackingLayout;
    RelativeLayout orderListLayout;

    SwipeRefreshLayout swipeRefresh;

    AbsListView orderList;

    TextView noDataText;
    LinearLayout groupHeaderLayout;
    TextView groupHeaderText;

    ScrollView detailScroll;

    TextView titleText;

    TextView detailTitle;

    TextView deliveryStatusText;
    TextView deliveryStatusDate;

    ImageView productImage;

    TextView productBrandAndName;
    TextView productVariety;
    TextView productPrice;

    TextView deliveryAddressLabel;
    TextView deliveryAddress;

    TextView orderNumberLabel;
    TextView orderNumber;

    TextView moreDetailsText;

    LinearLayout trackingGraph;

    /**
     * Read and reset by OrderListUpdater.
     */
    boolean scrollPending = false;
    //</editor-fold>

    //<editor-fold desc="Orders Update">

    public void showOrder(SalesItem item) {
        // Kept before the detail is shown so a later more-details click opens this item's order.
        selectedOrder = item;

        final String screenTitle = getString(R.string.str_gtm_page_name_my_orders);
        final String screenName = "myordersItemStatus";
        TagManagerHelper.getInstance().pushScreenEvent(screenTitle, screenName);

        showOrderItem(item.getOrder(), item);
    }

    /**
     * Replaces the please-wait text set by refreshOrders with the plain no-data message.
     */
    public void showNoData() {
        noDataText.setText(R.string.orderList_tvNoData);
    }

    public void refreshList() {
        // Bringing back the list hides the detail pane, so any refresh while an item is open
        // returns the user to the list.
        if (trackingLayout.getVisibility() == View.GONE) {
            showOnlyView(trackingLayout);
        }

        if (orderListAdapter == null) {
            return;
        }

        // runOnUiThread runs the updater at once when already on the UI thread, and otherwise
        // queues it.
        getActivity().runOnUiThread(listUpdater);
    }

    /**
     * One instance serves every refresh, since the updater keeps no state of its own.
     */
    private OrderListUpdater listUpdater = new OrderListUpdater();

    //</editor-fold>

    //<editor-fold desc="Close">
    public boolean closeDetail() {
        // Returns true when the detail pane was open and has been swapped for the list, and false
        // when nothing changed.
        if (detailScroll.getVisibility() == View.VISIBLE) {
            showOrderList();
            return true;
        }

        return false;
    }

    //</editor-fold>

    //<editor-fold desc="Activity events">
    String callingActivity = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement MessageListener; otherwise the cast failure is
            // rethrown with the activity's class name.
            listener = (MessageListener) context;
        } catch (final ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instance is private, assigned here and cleared in onDestroy. getInstance therefore returns
        // the most recently created fragment that is not destroyed, or null otherwise.
        instance = this;

        // The fragment's arguments must carry CALLING_ACTIVITY; creating it without that key
        // throws IllegalArgumentException.
        Bundle bundle = getArguments();
        if(bundle.containsKey("CALLING_ACTIVITY")) {
            callingActivity = bundle.getString("CALLING_ACTIVITY");
        }
        else {
            throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_tracking_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Showing a hidden fragment again does not pass through onStart, so the breadcrumb is also
     * refreshed here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updateBreadcrumb();
        }
    }

    /**
     * Does nothing if the tabbed activity has no current instance or the arguments carry no
     * breadcrumb title.
     */
    private void updateBreadcrumb() {
        if (TabbedHybridActivity.getInstance() != null) {
            Bundle bundle = getArguments();
            if (bundle.containsKey("FRAGMENT_BREADCRUMB_TITLE")) {
                String breadcrumbTitle = bundle.getString("FRAGMENT_BREADCRUMB_TITLE");

                TabbedHybridActivity.getInstance().setBreadcrumb(breadcrumbTitle);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends any session data still pending whenever the fragment leaves the foreground.
        AppSession.getInstance().sendPendingData();
    }

    @Override
    public void onResume() {
        // Every return to the foreground reloads the list and may start a request when no orders
        // are held.
        refreshOrders();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        updateBreadcrumb();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // View binding happens here rather than in onCreateView, once the inflated layout is
        // attached to the fragment.
        setupView(view);
    }
    //</editor-fold>
}
