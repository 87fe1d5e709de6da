/*
 * Holds one sales order as named fields on a CustomObject, together with its list of items, and
 * turns the stored status and date fields into display text. A static block fills the shared
 * field-name list and field-type map once, and the getFieldNames and getFieldType overrides hand
 * them to the base class. Status and delivery wording comes from Android string resources through
 * the application context. Dates are read by parseDate from fields holding "/Date(n)/" text. Two
 * orders are equal when their OrderId strings match, and isDeliveryChanged compares the
 * delivery-related fields of an old and a new copy.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.utils.DateUtils;

public class SalesOrder extends CustomObject
{

    /**
     * Field names in declaration order, shared by every instance and wrapped in a synchronized
     * list.
     */
    private static List<String> _FieldNames   = null;

    /**
     * Maps each field name to the integer type code returned by getFieldType; names not in the map
     * give null.
     */
    private static ConcurrentHashMap<String, Integer> _FieldTypes   = null;


    /**
     * Items of this order, refilled in place by replaceItems and returned as-is by getItems, so
     * callers share this one list.
     */
    private List<SalesItem>	_Items;


    static
    {

        _FieldNames = Collections.synchronizedList(new ArrayList<String>());

        _FieldNames.add("id");
        _FieldNames.add("OrderId");
        _FieldNames.add("OrderDate");
        _FieldNames.add("OrderDateFormatted");
        _FieldNames.add("DispatchDate");
        _FieldNames.add("DispatchDateFormatted");
        _FieldNames.add("PaymentMethod");
        _FieldNames.add("StatusHeadline");
        _FieldNames.add("StatusDetails");
        _FieldNames.add("StatusCode");
        _FieldNames.add("EstimatedDelivery");
        _FieldNames.add("DeliveryAddress");
        _FieldNames.add("CancelOrderUrl");
        _FieldNames.add("DetailsUrl");
        _FieldNames.add("TrackingUrl");
        _FieldNames.add("TotalFormatted");
        _FieldNames.add("IsAwaitingProcessing");
        _FieldNames.add("ContainsBike");
        _FieldNames.add("DeliveryMethod");
        _FieldNames.add("IsTracked");
        _FieldNames.add("TrackingCode");
        _FieldNames.add("DeliveryDate");
        _FieldNames.add("order_new_information");
        _FieldNames.add("just_delivered");

        _FieldTypes = new ConcurrentHashMap<>();

        _FieldTypes.put("id", 1);
        _FieldTypes.put("OrderId", 2);
        _FieldTypes.put("OrderDate", 2);
        _FieldTypes.put("OrderDateFormatted", 2);
        _FieldTypes.put("DispatchDate", 2);
        _FieldTypes.put("DispatchDateFormatted", 2);
        _FieldTypes.put("PaymentMethod", 2);
        _FieldTypes.put("StatusHeadline", 2);
        _FieldTypes.put("StatusDetails", 2);
        _FieldTypes.put("StatusCode", 2);
        _FieldTypes.put("EstimatedDelivery", 2);
        _FieldTypes.put("DeliveryAddress", 2);
        _FieldTypes.put("CancelOrderUrl", 2);
        _FieldTypes.put("DetailsUrl", 2);
        _FieldTypes.put("TrackingUrl", 2);
        _FieldTypes.put("TotalFormatted", 2);
        // Code 6 marks the flag-like fields, including order_new_information, which
        // hasNewInformation reads with getBoolean.
        _FieldTypes.put("IsAwaitingProcessing", 6);
        _FieldTypes.put("ContainsBike", 6);
        _FieldTypes.put("DeliveryMethod", 2);
        _FieldTypes.put("IsTracked", 6);
        _FieldTypes.put("TrackingCode", 2);
        _FieldTypes.put("DeliveryDate", 2);
        _FieldTypes.put("order_new_information", 6);
        _FieldTypes.put("just_delivered", 6);

    }

    @Override
    public Integer getFieldType(String fieldName)
    {
        return _FieldTypes.get(fieldName);
    }


    public SalesOrder()
    {
        super();

        _Items = new ArrayList<SalesItem>();

    }


    /**
     * Clears the list before adding, so it ends up holding exactly the given items; it returns
     * addAll's result, which is false for an empty collection.
     */
    public boolean replaceItems(Collection<? extends SalesItem> items)
    {
        _Items.clear();
        return _Items.addAll(items);
    }

    /**
     * Compares DispatchDate, StatusCode, EstimatedDelivery and DeliveryDate in that order and
     * returns true at the first difference; only when all four match is the result false. Each of
     * this order's values is the receiver of equals, so a null value there would throw.
     */
    public boolean isDeliveryChanged(SalesOrder orderData) {
        String oldDispatchDate = getString("DispatchDate");
        String newDispatchDate = orderData.getString("DispatchDate");
        if (!oldDispatchDate.equals(newDispatchDate))
            return true;

        String oldStatusCode = getString("StatusCode");
        String newStatusCode = orderData.getString("StatusCode");
        if (!oldStatusCode.equals(newStatusCode))
            return true;

        String oldEstimatedDelivery = getString("EstimatedDelivery");
        String newEstimatedDelivery = orderData.getString("EstimatedDelivery");
        if (!oldEstimatedDelivery.equals(newEstimatedDelivery))
            return true;

        String oldDeliveryDate = getString("DeliveryDate");
        String newDeliveryDate = orderData.getString("DeliveryDate");
        if (!oldDeliveryDate.equals(newDeliveryDate))
            return true;

        return false;
    }

    @Override
    public String getTagName()
    {
        return "ObjSalesOrder";
    }

    @Override
    public List<String> getFieldNames()
    {
        return _FieldNames;
    }

    public List<SalesItem>	getItems()
    {
        return _Items;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Any object that is not a SalesOrder, including null, gives false; otherwise OrderId
        // alone decides.
        if (!(obj instanceof SalesOrder)) return false;

        SalesOrder other = (SalesOrder)obj;


        return  other.getString("OrderId").equals(this.getString("OrderId"));
    }

    /**
     * Maps StatusCode to a localized label. Six waiting or declined codes all show the ordered
     * label, and each remaining known code has its own label. Anything else, including a null
     * code, shows the unknown label.
     */
    public String getStatusText() {
        Context context = ApplicationContextProvider.getAppContext();
        String statusCode = getString("StatusCode");
        ArrayList<String> awaiting_goods_codes = new ArrayList<String>(Arrays.asList("StatusAwaitingGoodsText", "WaitingForFinancePaperwork", "WaitingForFinanceApproval", "WaitingForPayment", "AwaitingPaymentResult", "StatusDeclinedText"));

        if (awaiting_goods_codes.contains(statusCode)) {
            return context.getString(R.string.str_order_status_ordered);
        } else if ("StatusNotProcessedText".equals(statusCode)) {
            return context.getString(R.string.str_order_status_processing);
        } else if ("StatusProcessedText".equals(statusCode)) {
            return context.getString(R.string.str_order_status_processed);
        } else if ("StatusDispatchedText".equals(statusCode)) {
            return context.getString(R.string.str_order_status_dispatched);
        } else if ("StatusDeliveredText".equals(statusCode)) {
            return context.getString(R.string.str_order_status_delivered);
        } else if ("StatusCancelledText".equals(statusCode)) {
            return context.getString(R.string.str_order_status_cancelled);
        } else {
            return context.getString(R.string.str_order_status_unknown);
        }
    }

    /**
     * Chooses a label from the most advanced date present: DeliveryDate first, then DispatchDate,
     * and otherwise the ordered label. A date before now gives the past wording and a later one
     * the estimated wording. For example, a future DeliveryDate gives the estimated-delivery label
     * even when DispatchDate has passed.
     */
    public String getDeliveryText() {
        Context context = ApplicationContextProvider.getAppContext();
        Date now = new Date();

        String deliveryDateStr = getString("DeliveryDate");
        String dispatchDateStr = getString("DispatchDate");

        // The value must be non-empty because parseDate passes the stripped text to Long.valueOf,
        // which throws on an empty string.
        if (!"".equals(deliveryDateStr) && deliveryDateStr != null) {
            Date deliveryDate = parseDate("DeliveryDate");
            if (deliveryDate.before(now)) {
                return context.getString(R.string.str_delivered_on);
            } else {
                return context.getString(R.string.str_estimated_delivery_on);
            }
        } else if (!"".equals(dispatchDateStr) && dispatchDateStr != null) {
            Date dispatchDate = parseDate("DispatchDate");
            if (dispatchDate.before(now)) {
                return context.getString(R.string.str_dispatched_on);
            } else {
                return context.getString(R.string.str_estimated_dispatch_on);
            }
        }

        return context.getString(R.string.str_ordered_on);
    }

    /**
     * Follows the same precedence as getDeliveryText, so the date shown belongs to the field that
     * chose the label. With neither field set it falls back to OrderDate, which must then hold a
     * parseable value.
     */
    public String getDateText() {
        Date now = new Date();

        String deliveryDateStr = getString("DeliveryDate");
        String dispatchDateStr = getString("DispatchDate");

        if (!"".equals(deliveryDateStr) && deliveryDateStr != null) {
            return DateUtils.formatOrderTrackingDate(parseDate("DeliveryDate"));
        } else if (!"".equals(dispatchDateStr) && dispatchDateStr != null) {
            return DateUtils.formatOrderTrackingDate(parseDate("DispatchDate"));
        }

        return DateUtils.formatOrderTrackingDate(parseDate("OrderDate"));
    }

    public String getDeliveryAddress() {
        return getString("DeliveryAddress");
    }

    /**
     * Strips the "/Date(" and ")/" wrappers and reads what remains as milliseconds since the
     * epoch, so "/Date(1234)/" gives 1234. Any other leftover text, such as an offset suffix or an
     * empty field, makes Long.valueOf throw NumberFormatException.
     */
    public Date parseDate(String fieldName) {
        Long timestamp = Long.valueOf(getString(fieldName).replace("/Date(", "").replace(")/", ""));
        return new Date(timestamp);
    }

    public boolean hasNewInformation() {
        return getBoolean("order_new_information");
    }
}
