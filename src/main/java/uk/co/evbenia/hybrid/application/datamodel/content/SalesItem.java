/*
 * One line of a sales order stored as CustomObject fields: id and json_array_index use int code 1,
 * and the rest, including price and quantity, are strings. setOrder links the item to its
 * SalesOrder, which getOrderHeader reads. The other helpers build display text from the stored
 * fields. Items are equal when their ProductId strings match.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.utils.DateUtils;

@SuppressWarnings("ALL") public class SalesItem extends CustomObject {
    /**
     * Null until setOrder is called; getOrderHeader reads it only when order_id_group is
     * non-empty.
     */
    private SalesOrder order;

    private static List<String> keyNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> fieldTypes;

    static {
        keyNames.add("id");
        keyNames.add("ProductId");
        keyNames.add("ProductName");
        keyNames.add("ProductDescriptionId");
        keyNames.add("Manufacturer");
        keyNames.add("ProductColour");
        keyNames.add("ProductSize");
        keyNames.add("ProductUrl");
        keyNames.add("ProductReturnUrl");
        keyNames.add("ProductPrice");
        keyNames.add("ProductImagePath");
        keyNames.add("LocalProductPriceFormatted");
        keyNames.add("LocalLineTotalFormatted");
        keyNames.add("QtyOrdered");
        keyNames.add("json_array_index");
        keyNames.add("order_id_group");

        fieldTypes = new ConcurrentHashMap<String, Integer>();
        fieldTypes.put("id", 1);
        fieldTypes.put("ProductId", 2);
        fieldTypes.put("ProductName", 2);
        fieldTypes.put("ProductDescriptionId", 2);
        fieldTypes.put("Manufacturer", 2);
        fieldTypes.put("ProductColour", 2);
        fieldTypes.put("ProductSize", 2);
        fieldTypes.put("ProductUrl", 2);
        fieldTypes.put("ProductReturnUrl", 2);
        fieldTypes.put("ProductPrice", 2);
        fieldTypes.put("ProductImagePath", 2);
        fieldTypes.put("LocalProductPriceFormatted", 2);
        fieldTypes.put("LocalLineTotalFormatted", 2);
        fieldTypes.put("QtyOrdered", 2);
        fieldTypes.put("json_array_index", 1);
        fieldTypes.put("order_id_group", 2);
    }

    @Override
    public String getTagName() {
        return "ObjSalesItem";
    }

    @Override
    public List<String> getFieldNames() {
        return keyNames;
    }

    @Override
    public Integer getFieldType(String fieldName) {
        return fieldTypes.get(fieldName);
    }

    public void setOrder(SalesOrder object) {
        this.order = object;
    }

    public SalesOrder getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (!(other instanceof SalesItem)) {
            result = false;
        } else {
            SalesItem object = (SalesItem) other;
            result = object.getString("ProductId").equals(getString("ProductId"));
        }

        return result;
    }

    /**
     * Puts the manufacturer and a space first when one is present, so "Brand" with "Road Shoe"
     * gives "Brand Road Shoe"; otherwise it returns the product name alone, which may be null.
     */
    public String getDisplayName() {
        String productName = getString("ProductName");
        String manufacturer = getString("Manufacturer");

        return manufacturer != null && !"".equals(manufacturer) ? manufacturer + " " + productName : productName;
    }

    /**
     * Joins colour and size with "; ", skipping either when it is missing or empty: "Red" and "M"
     * give "Red; M", size "M" alone gives "M", and neither gives "".
     */
    public String getVariantText() {
        String result = "";
        String colour = getString("ProductColour");

        if (!"".equals(colour) && (colour != null)) {
            result += colour;
        }

        String size = getString("ProductSize");

        if (!"".equals(size) && (size != null)) {
            if (!"".equals(result)) {
                result += "; ";
            }
            result += size;
        }

        return result;
    }

    /**
     * Returns "" unless order_id_group is set. Otherwise it fills the group header resource with
     * the order's OrderId and its OrderDate, parsed by parseDate and formatted by DateUtils, so
     * the order must be set first.
     */
    public String getOrderHeader() {
        Context context = ApplicationContextProvider.getAppContext();
        String result = "";
        String groupId = getString("order_id_group");

        if (!"".equals(groupId) && (groupId != null)) {
            result = String.format(context.getString(R.string.str_order_list_header_group), getOrder().getString("OrderId"), DateUtils.formatOrderTrackingDate(getOrder().parseDate("OrderDate")));
        }

        return result;
    }

    /**
     * size is appended straight onto the stored path, so path "//img/p" with size "_m" gives
     * "//img/p_m", which then gets "https:" prepended. A missing path gives "" instead of the
     * "null"-prefixed concatenation.
     */
    public String getImageUrl(String size) {
        String result = "";

        String imagePath = getString("ProductImagePath");

        result = imagePath + size;

        if (imagePath == null) {
            result = "";

        } else {
            if (result.startsWith("//")) {
                result = "https:" + result;
            }
        }

        return result;
    }
}
