/*
 * Fills each row of an order list from a SalesItem. getView inflates the row layout once and
 * caches its text and image views in a ViewHolder stored as the view's tag. On every bind it
 * writes the item's name, its order's status, delivery text and date, a product image loaded
 * through Picasso, an update marker and an optional group header. The list comes from setItems and
 * is read again on every count and bind. A row click goes to the tabbed-shop fragment when the
 * adapter was built without an activity, and to the shared HybridActivity instance otherwise.
 */
package uk.co.evbenia.hybrid.usecase.orders.list;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.OrderTrackingFragment;

public class OrderTrackingListAdapter extends BaseAdapter {

    private String logTag = "OrderTrackingListAdapter";
    /**
     * Only whether this is null is used; the click handler calls HybridActivity.getInstance()
     * rather than this reference.
     */
    private HybridActivity activity;

    private List<SalesItem> items = new ArrayList<>();

    /**
     * Leaves the activity null, so row clicks go to OrderTrackingFragment.
     */
    public OrderTrackingListAdapter(){}

    public OrderTrackingListAdapter(HybridActivity classicNavActivity){
        activity = classicNavActivity;
    }

    /**
     * Keeps the given list itself and does not refresh the view, so the caller must notify the
     * list of the change. A null list is accepted and counts as empty.
     */
    public void setItems(List<SalesItem> orders) {
        this.items = orders;
    }

    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when setItems replaces or reorders the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View view = convertView;

        final SalesItem item = items.get(position);

        // Logs every bind at error level, so a scrolling list writes one line per row shown.
        Logger.log(logTag, "ITEM: " + item.getDisplayName(), Log.ERROR);

        final LayoutInflater inflater = LayoutInflater.from(ApplicationContextProvider.getAppContext());

        final ViewHolder viewHolder;

        // Lookups and typefaces run only for a freshly inflated row; a recycled row reuses the
        // holder from its tag.
        if (view == null) {

            // Inflated with no parent, so the row root's layout attributes are not resolved
            // against the list.
            view = inflater.inflate(R.layout.order_tracking_list_row, null);

            viewHolder = new ViewHolder();

            viewHolder.rowLayout = (LinearLayout)view.findViewById(R.id.orderTrackingListRow);

            viewHolder.titleText = (TextView)view.findViewById(R.id.orderList_tvTitle);
            viewHolder.titleText.setTypeface(FontManager.getInstance().bold);

            viewHolder.statusText = (TextView)view.findViewById(R.id.orderList_tvOrderStatus);
            viewHolder.statusText.setTypeface(FontManager.getInstance().bold);

            viewHolder.deliveryStatusDate = (TextView) view.findViewById(R.id.orderList_tvDeliveryStatusDate);
            viewHolder.deliveryStatusDate.setTypeface(FontManager.getInstance().bold);

            viewHolder.deliveryStatusText = (TextView)view.findViewById(R.id.orderList_tvDeliveryStatusText);
            viewHolder.deliveryStatusText.setTypeface(FontManager.getInstance().bold);

            viewHolder.productImage = (ImageView)view.findViewById(R.id.orderList_ivProductImage);

            viewHolder.updatedText = (TextView) view.findViewById(R.id.orderList_tvOrderUpdated);
            viewHolder.updatedText.setTypeface(FontManager.getInstance().bold);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final SalesOrder order = item.getOrder();

        String title = item.getDisplayName();

        viewHolder.titleText.setText(title);

        String status = order.getStatusText();
        viewHolder.statusText.setText(status);

        String deliveryStatus = order.getDeliveryText();
        viewHolder.deliveryStatusText.setText(deliveryStatus);

        String date = order.getDateText();
        viewHolder.deliveryStatusDate.setText(date);

        // Requests the image with size parameters appended. A null or empty result hides the image
        // view, and a recycled row that was hidden earlier is shown again before loading.
        String imageUrl = item.getImageUrl("?w=200&h=200&a=0");

        if (imageUrl != null && !"".equals(imageUrl)) {
            viewHolder.productImage.setVisibility(View.VISIBLE);
            PicassoProvider.getPicasso(
                            ApplicationContextProvider.getAppContext()
                    )
                    .load(imageUrl)
                    .into(viewHolder.productImage);
        } else {
            viewHolder.productImage.setVisibility(View.GONE);
        }

        if(order.hasNewInformation()) {
            viewHolder.updatedText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space in the row.
            viewHolder.updatedText.setVisibility(View.INVISIBLE);
        }

        // The header views are looked up on every bind instead of being cached in the holder.
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.orderList_lytGroupHeader);

        final TextView groupHeader = (TextView) view.findViewById(R.id.orderList_tvGroupHeader);
        groupHeader.setTypeface(FontManager.getInstance().regular);

        String headerText = item.getOrderHeader();

        if (headerText != null && !"".equals(headerText)) {
            groupHeader.setText(headerText);
            // Only demo mode makes the header visible. Otherwise a non-empty header gets its text
            // while the layout keeps whatever visibility it had, from the XML or from the row's
            // previous bind.
            if (AppUtils.isDemoMode()) {
                layout.setVisibility(View.VISIBLE);
            }
        } else {
            layout.setVisibility(View.GONE);
        }

        view.setOnClickListener(null);
        // The listener is replaced on every bind, so a click opens the item now at this position
        // and not one the recycled row showed before. A list without an activity (the tabbed
        // shop's) has the fragment show the order; otherwise the activity shows its status.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == null) {
                    OrderTrackingFragment.getInstance().showOrder(item);
                } else {
                    HybridActivity.getInstance().showOrderStatus(item);
                }
            }
        });

        return view;
    }

    /**
     * Caches the row's child views so each bind of a recycled row skips findViewById; rowLayout is
     * filled but not read here.
     */
    private class ViewHolder {
        LinearLayout rowLayout;
        TextView titleText;
        TextView statusText;
        TextView deliveryStatusText;
        TextView deliveryStatusDate;
        ImageView productImage;
        TextView updatedText;
    }
}
