/*
 * Holds the current list of sales orders as a lazily created singleton and compares each freshly
 * received batch with the stored one. updateOrders flags new or changed orders and orders that
 * have just become delivered, then replaces the list. getNewOrders, getJustDelivered and
 * clearJustDelivered read and reset those flags, so they only reflect a batch once updateOrders
 * has run. getOrderItems flattens all orders into one date-sorted item list with group headers.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;

public class OrdersManager {
    private static OrdersManager instance = null;
    /**
     * Orders are matched by their "OrderId" string, and the list contents are replaced as a whole
     * by setOrders.
     */
    List<SalesOrder> orders = Collections.synchronizedList(new ArrayList<SalesOrder>());

    protected OrdersManager() {
        this.orders = Collections.synchronizedList(new ArrayList<SalesOrder>());
    }

    public static OrdersManager getInstance() {
        if(instance == null) {
            instance = new OrdersManager();
        }
        return instance;
    }


    /**
     * Linear scan returning the first order whose "OrderId" equals orderId, or null. orderId must
     * not be null, since equals is called on it.
     */
    public SalesOrder findByOrderId(String orderId) {
            for(int index = 0; index < orders.size(); index++) {
                SalesOrder salesOrder = orders.get(index);
                if(orderId.equals(salesOrder.getString("OrderId"))) {
                    return salesOrder;
                }
            }
        return null;
    }


    /**
     * Replaces the contents of the existing list rather than the list object, so a list obtained
     * earlier from getOrders shows the new orders.
     */
    public void setOrders(Collection<? extends SalesOrder> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
    }

    public void updateOrders(List<SalesOrder> newOrders) {
        boolean deliveryChanged = false;
        Context context = ApplicationContextProvider.getAppContext();
        // Delivery is detected by exact string match against this resource text.
        String delivered = context.getString(R.string.str_order_status_delivered);

        for(int index = 0; index < newOrders.size(); index++) {
            SalesOrder newOrder = newOrders.get(index);
            SalesOrder oldOrder = findByOrderId(newOrder.getString("OrderId"));
            // The lookup runs against the old list because setOrders is only called after the
            // loop; calling it earlier would make every new order find itself.
            if(oldOrder == null) {
                //This is a newly added order. Just store the new order. It will be new info status...
                newOrder.setBoolean("order_new_information", true);
            } else {
                String oldStatus = oldOrder.getStatusText();
                String newStatus = newOrder.getStatusText();

                // Set only on a transition. Example: old status "Shipped" and new status the
                // delivered text gets just_delivered; an order delivered in both batches does not
                // get it again.
                if(!(delivered.equals(oldStatus)) && delivered.equals(newStatus)) {
                    newOrder.setBoolean("just_delivered", true);
                }
                // Overwrites order_new_information for existing orders, so the flag is true only
                // when isDeliveryChanged reports a change.
                deliveryChanged = oldOrder.isDeliveryChanged(newOrder);
                newOrder.setBoolean("order_new_information", deliveryChanged);
            }
        }
        setOrders(newOrders);
    }

    public void clear() {
        this.orders.clear();
    }

    public int size() {
        return this.orders.size();
    }


    public List<SalesOrder> getOrders(){
        return this.orders;
    }

    public List<SalesItem> getOrderItems() {
        List<SalesItem> allItems = new ArrayList<SalesItem>();
        List<SalesOrder> justOrders = getOrders();
        for(int i = 0; i < justOrders.size(); i++) {
            SalesOrder currentOrder = justOrders.get(i);
            allItems.addAll(currentOrder.getItems());
        }

        // Sorts newest order date first. Collections.sort is stable, so items of orders with equal
        // dates keep the order they were added in and stay next to each other.
        Collections.sort(allItems, new OrdersManager.OrderDateComparator());

        // Marks the first item of each run of items sharing an OrderId with "order_id_group".
        // Example: items from orders A, A, B get the markers A, none, B.
        for(int i = 0; i < allItems.size(); i++) {
            SalesItem currentItem = allItems.get(i);
            String orderId = currentItem.getOrder().getString("OrderId");
            //Check for the group order header
            if(i == 0) {
                //This is the first item. It is always a group header...
                currentItem.setString("order_id_group", orderId);
            } else {
                SalesItem previousItem = allItems.get(i - 1);
                String previousOrderId = previousItem.getOrder().getString("OrderId");
                if(!(previousOrderId.equals(orderId))) {
                    currentItem.setString("order_id_group", orderId);
                }
            }
        }

        return allItems;
    }


    class OrderDateComparator implements Comparator {


        public int compareByOrderDate(SalesItem one, SalesItem two) {
            Date d1 = one.getOrder().parseDate("OrderDate");
            Date d2 = two.getOrder().parseDate("OrderDate");
                // The reversed arguments give a descending sort.
                return d2.compareTo(d1);
        }


        @Override
        public int compare(Object o, Object o2) {
            return compareByOrderDate((SalesItem) o, (SalesItem) o2);
        }
    }



    @Override
    public boolean equals(Object o) {
        return o instanceof OrdersManager && orders.equals(((OrdersManager) o).orders);
    }

    @Override
    public int hashCode() {
        return orders.hashCode();
    }

    public List<SalesOrder> getNewOrders() {
        List<SalesOrder> result = new ArrayList<SalesOrder>();
        for(int i = 0; i  < orders.size(); i++) {
            SalesOrder salesOrder = orders.get(i);
            if(salesOrder.getBoolean("order_new_information")) {
                result.add(salesOrder);
            }
        }
        return result;
    }

    public List<SalesOrder> getJustDelivered() {
        List<SalesOrder> result = new ArrayList<SalesOrder>();
        for(int i = 0; i  < orders.size(); i++) {
            SalesOrder salesOrder = orders.get(i);
            if(salesOrder.getBoolean("just_delivered")) {
                result.add(salesOrder);
            }
        }
        return result;
    }

    /**
     * Resets the flag on every stored order; call it after consuming getJustDelivered.
     */
    public void clearJustDelivered() {
        for(int i = 0; i  < orders.size(); i++) {
            SalesOrder salesOrder = orders.get(i);
            salesOrder.setBoolean("just_delivered", false);
        }
    }

    @Override
    public String toString() {
        return orders.toString();
    }
}
