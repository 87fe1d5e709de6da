/*
 * A navigation-menu node whose data lives in CustomObject's typed key/value fields, plus a parent
 * link, an ordered child list, a list of stores it is offered in and the row View it is drawn in.
 * The Contentful constructor builds a "link" item and turns relative URLs into absolute ones
 * against the localized home URL. getName, getDisplayTitle and getLink pick which stored field to
 * read from the "type" value, while getPathToRoot, getDepth and getTierLabel walk up the parent
 * chain. toggleChildren needs setView to have been called with the item's row, and getChildCount
 * returns -1 until then.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.animation.ObjectAnimator;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.contentful.java.cda.CDAAsset;
import com.contentful.java.cda.CDAEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;

@SuppressWarnings("ALL") public class MenuItem extends CustomObject {
    private MenuItem parent;
    /**
     * Kept in insertion order; replaceChildren, insertChildren and addChild never set the
     * children's parent, so callers must call setParent themselves for getPathToRoot and getDepth
     * to see the link.
     */
    private List<MenuItem> children = new ArrayList<>();
    /**
     * Store codes matched by exact string comparison in isAvailableIn; filled from the entry's
     * JSON array or through addAvailableStore.
     */
    private List<String> availableStores = new ArrayList<>();
    /**
     * Set only by markExpanded and never cleared here; when true it adds one to getDepth.
     */
    private boolean expanded = false;
    private boolean selected;
    /**
     * Row view searched by toggleChildren and getChildCount for the child container and the arrow
     * icon.
     */
    private View view;

    /**
     * Shared by every MenuItem and returned as-is by getFieldNames, so copyInto walks exactly
     * these keys; a caller that modifies the returned list changes it for all instances.
     */
    private static List<String> knownKeys = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Type code per key, read by getFieldType. copyInto copies code 2 with setString, 1 with
     * setInt, 3 with setFloat, 4 with setDouble, 7 with setLong and 6 with setBoolean; "items" and
     * "Refinements" carry 0, which matches no case, so copyInto skips them.
     */
    private static ConcurrentHashMap<String, Integer> keyTypes;

    static {
        knownKeys.add("type");
        knownKeys.add("title");
        knownKeys.add("name");
        knownKeys.add("link");
        knownKeys.add("apiurl");
        knownKeys.add("availability");
        knownKeys.add("GTMID");
        knownKeys.add("external");
        knownKeys.add("items");
        knownKeys.add("menu_item_target");
        knownKeys.add("menu_item_image");
        knownKeys.add("ApiUrl");
        knownKeys.add("Name");
        knownKeys.add("Url");
        knownKeys.add("Refinements");
        knownKeys.add("dateStart");
        knownKeys.add("dateEnd");
        knownKeys.add("order");
        knownKeys.add("visibleOnIntro");
        knownKeys.add("visibleOnMain");
        knownKeys.add("source");
        knownKeys.add("asset_id");
        knownKeys.add("uniqueId");

        keyTypes = new ConcurrentHashMap<String, Integer>();
        keyTypes.put("type", 2);
        keyTypes.put("title", 2);
        keyTypes.put("name", 2);
        keyTypes.put("link", 2);
        keyTypes.put("apiurl", 2);
        keyTypes.put("availability", 2);
        keyTypes.put("GTMID", 2);
        keyTypes.put("external", 6);
        keyTypes.put("items", 0);
        keyTypes.put("menu_item_target", 2);
        keyTypes.put("menu_item_image", 2);
        keyTypes.put("ApiUrl", 2);
        keyTypes.put("Name", 2);
        keyTypes.put("Url", 2);
        keyTypes.put("Refinements", 0);
        keyTypes.put("dateStart", 2);
        keyTypes.put("dateEnd", 2);
        keyTypes.put("order", 4);
        keyTypes.put("visibleOnIntro", 6);
        keyTypes.put("visibleOnMain", 6);
        keyTypes.put("source", 2);
        keyTypes.put("asset_id", 2);
        keyTypes.put("uniqueId", 2);
    }

    public MenuItem() {
        super();
    }

    /**
     * Every item built here gets type "link", so getName later reads "title" and getLink reads
     * "link"; the entry title is stored under both "name" and "title".
     */
    public MenuItem(CDAEntry entry) {
        super();

        setString("type", "link");

        setString("source", "contentful_menu_item");

        String title = (String) entry.getField("title");

        setString("name", title);
        setString("title", title);

        String url = (String) entry.getField("url");
        // A URL with no host is treated as a site path: "sale" becomes "/sale" and is then
        // prefixed with the localized home URL, while a URL that has a host is stored unchanged.
        if (Uri.parse(url).getHost() == null) {
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            url = AppUtils.localizeUrl(ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_home)) + url;
        }

        setString("link", url);

        // The dates and order are stored only when present, so their values stay null otherwise
        // and copyInto skips them.
        if (entry.getField("dateStart") != null) {
            setString("dateStart", (String) entry.getField("dateStart"));
        }

        if (entry.getField("dateEnd") != null) {
            setString("dateEnd", (String) entry.getField("dateEnd"));
        }

        if (entry.getField("order") != null) {
            setDouble("order", (Double) entry.getField("order"));
        }

        // Both visibility flags are always set, defaulting to false when the entry lacks them.
        if (entry.getField("visibleOnIntro") != null) {
            setBoolean("visibleOnIntro", (Boolean) entry.getField("visibleOnIntro"));
        } else {
            setBoolean("visibleOnIntro", false);
        }

        if (entry.getField("visibleOnMain") != null) {
            setBoolean("visibleOnMain", (Boolean) entry.getField("visibleOnMain"));
        } else {
            setBoolean("visibleOnMain", false);
        }

        // The field is read through its toString form and parsed as a JSON array; if anything
        // throws, the error is logged and only stores added before the failure remain.
        if (entry.getField("availableStores") != null) {
            try {
                JSONArray availableStoresArray = new JSONArray(entry.getField("availableStores").toString());
                for (int i = 0; i < availableStoresArray.length(); i++) {
                    addAvailableStore(availableStoresArray.get(i).toString());
                }
            } catch (Exception e) {
                Logger.log("category", "Failed to json array availableStores: " + entry.getField("availableStores").toString(), 16);
            }
        }

        if (entry.getField("image") != null) {
            CDAAsset image = (CDAAsset) entry.getField("image");
            String imageUrl = image.url();
            String imageFileName = (String) image.getField("fileName");
            // Only the asset URL is kept, as the menu image field.
            setString("menu_item_image", imageUrl);
        }
    }

    @Override
    public String getTagName() {
        return "category";
    }

    @Override
    public List<String> getFieldNames() {
        return knownKeys;
    }

    /**
     * Copies each non-null field into object using object's type codes. It then gives object its
     * own lists holding the same child and store objects, and the same parent reference; the
     * children's parent fields still point at their old parent. Fields that are null here keep
     * object's existing value. Returns object so the call can be chained.
     */
    public MenuItem copyInto(MenuItem object) {
        List<String> fieldNames = object.getFieldNames();

        for (String key : fieldNames) {
            if (getValue(key) != null) {
                int fieldType = object.getFieldType(key);

                switch (fieldType) {
                    case 2:
                        object.setString(key, getString(key));
                        break;
                    case 1:
                        object.setInt(key, getInt(key));
                        break;
                    case 3:
                        object.setFloat(key, getFloat(key));
                        break;
                    case 4:
                        object.setDouble(key, getDouble(key));
                        break;
                    case 7:
                        object.setLong(key, getLong(key));
                        break;
                    case 6:
                        object.setBoolean(key, getBoolean(key));
                        break;
                }
            }
        }

        object.replaceChildren(getChildren());
        object.replaceAvailableStores(getAvailableStores());
        object.setParent(getParent());

        return object;
    }

    @Override
    public Integer getFieldType(String key) {
        return keyTypes.get(key);
    }

    public void markExpanded() {
        expanded = true;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public boolean getSelected() {
        return selected;
    }

    // Intentionally does nothing
    public void setHighlighted(boolean value) {
    }

    public void setView(View value) {
        view = value;
    }

    public View getView() {
        return view;
    }

    /**
     * Returns true when the current time equals start or end exactly, otherwise only when it lies
     * strictly between them: with start yesterday and end tomorrow it is true, with start tomorrow
     * it is false.
     */
    public boolean isDateInRange(Date start, Date end) {
        Date now = new Date();

        if (!now.equals(start) && !now.equals(end)) {
            return now.after(start) && now.before(end);
        }

        return true;
    }

    /**
     * Equal when the concatenation of Url, GTMID, getName() and uniqueId matches. Missing strings
     * concatenate as "null", so two items that both lack Url and uniqueId but share GTMID
     * "shopSale" and name "Sale" compare equal. Anything that is not a MenuItem, including null,
     * is unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MenuItem)) {
            return false;
        } else {
            MenuItem menuItem = (MenuItem) other;
            return (menuItem.getString("Url") + menuItem.getString("GTMID") + menuItem.getName() + menuItem.getString("uniqueId")).equals(getString("Url") + getString("GTMID") + getName() + getString("uniqueId"));
        }
    }

    /**
     * Returns false when col is empty, because addAll then reports no change.
     */
    public boolean replaceChildren(Collection<? extends MenuItem> col) {
        children.clear();
        return children.addAll(col);
    }

    /**
     * index must lie between 0 and the current size, as List.addAll(int, Collection) throws
     * otherwise; children from index onward shift after the inserted ones.
     */
    public void insertChildren(Collection<? extends MenuItem> col, int index) {
        children.addAll(index, col);
    }

    public void addChild(MenuItem object) {
        children.add(object);
    }

    /**
     * Returns the live list, so changes made by callers alter this item's children.
     */
    public List<MenuItem> getChildren() {
        return children;
    }

    /**
     * Keeps, in order, the children whose store list contains the current user's "country"; a
     * child with an empty store list is never included.
     */
    public List<MenuItem> getChildrenForCountry() {
        List<MenuItem> menuItems = new ArrayList<>();
        String currentCountry = AppUser.getInstance().getString("country");

        for (int i = 0; i < children.size(); i ++) {
            MenuItem item = children.get(i);

            if (item.isAvailableIn(currentCountry)) {
                menuItems.add(item);
            }
        }
        return menuItems;
    }

    public boolean replaceAvailableStores(Collection<? extends String> col) {
        availableStores.clear();
        return availableStores.addAll(col);
    }

    public void addAvailableStore(String store) {
        availableStores.add(store);
    }

    public List<String> getAvailableStores() {
        return availableStores;
    }

    /**
     * Case-sensitive exact match; an empty store list gives false.
     */
    public boolean isAvailableIn(String country) {
        boolean result = false;

        for (int i = 0; i < availableStores.size(); i++) {
            if (country.equals(availableStores.get(i))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * A missing value becomes "", and a protocol-relative value such as "//cdn/a.png" gets "http:"
     * prepended; other values are returned unchanged.
     */
    public String getFieldUrl(String fieldName) {
        String value = getString(fieldName);

        if (value == null) {
            value = "";
        } else {
            if (value.startsWith("//")) {
                value = "http:" + value;
            }
        }

        return value;
    }

    public void setParent(MenuItem object) {
        parent = object;
    }

    public MenuItem getParent() {
        return parent;
    }

    /**
     * Types "categories" and "end_category_open_url" read "name", the type tested in the inner
     * branch reads "Name", and any other type, including none, reads "title".
     */
    public String getName() {
        String fieldName = "";

        if (!"categories".equals(getString("type")) && !"end_category_open_url".equals(getString("type"))) {
            if ("wiggle_api".equals(getString("type"))) {
                fieldName = "Name";
            } else {
                fieldName = "title";
            }
        } else {
            fieldName = "name";
        }

        String name = getString(fieldName);

        // A value starting with "@" names a string resource: "@menu_sale" is looked up as the
        // string resource menu_sale in the app's package, and its text is returned.
        if (name.startsWith("@")) {
            String resourceName = name.substring(1);
            name = ApplicationContextProvider.getAppContext().getResources().getString(ApplicationContextProvider.getAppContext().getResources().getIdentifier(resourceName, "string", ApplicationContextProvider.getAppContext().getPackageName()));
        }

        return name;
    }

    /**
     * A target matching the events, legal or newsfeed activity tag wins first, then a GTMID of
     * shopBuyerGuides, shopSale or shopNew; otherwise getName's result is returned. getName is
     * always called, so its resource lookup runs even when a fixed title replaces its result.
     */
    public String getDisplayTitle() {
        String hardCodedTitle = "";
        String title = getName();
        String menuItemTarget = getString("menu_item_target");

        if (EventsActivity.getLogTag().equals(menuItemTarget)) {
            hardCodedTitle = "Events";
        } else if (LegalActivity.tag().equals(menuItemTarget)) {
            hardCodedTitle = "Legal and Insurance";
        } else if (NewsfeedActivity.getLogTag().equals(menuItemTarget)) {
            hardCodedTitle = "News";
        }

        if ("".equals(hardCodedTitle)) {
            String menuItemTypeCode = getString("GTMID");
            if ("shopBuyerGuides".equals(menuItemTypeCode)) {
                hardCodedTitle = "Buyers Guides";
            } else if ("shopSale".equals(menuItemTypeCode)) {
                hardCodedTitle = "Sale";
            } else if ("shopNew".equals(menuItemTypeCode)) {
                hardCodedTitle = "New";
            }
        }

        if (!"".equals(hardCodedTitle)) {
            title = hardCodedTitle;
        }

        return title;
    }

    /**
     * When refresh is off and the target is the events activity, the type is forced to "link" so
     * the stored link is used. Category types build the localized home URL plus "/" plus apiurl,
     * so apiurl "bikes" gives home + "/bikes". The API type returns "Url", and any other type
     * gives "".
     */
    public String getLink() {
        String type = getString("type");
        String url = "";

        if ((!AppUtils.isRefreshEnabled()) && EventsActivity.getLogTag().equals(getString("menu_item_target"))) {
            type = "link";
        }

        if ("link".equals(type)) {
            url = getString("link");

        } else if ("categories".equals(type) || "end_category_open_url".equals(type)) {
            url = AppUtils.localizeUrl(ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_home)) + "/" + getString("apiurl");

        } else if ("wiggle_api".equals(type)) {
            url = getString("Url");
        }

        return url;
    }

    /**
     * Returns this item first, then each ancestor up to the one with no parent; the chain must end
     * at a null parent for the loop to stop.
     */
    public List<MenuItem> getPathToRoot() {
        List<MenuItem> hierarchy = new ArrayList<>();
        MenuItem next = this;

        hierarchy.add(next);

        while (next.getParent() != null) {
            next = next.getParent();
            hierarchy.add(next);
        }
        return hierarchy;
    }

    /**
     * True only for a childless item that is also selected; a childless item that is not selected
     * is not reported as a leaf.
     */
    public boolean isLeaf() {
        boolean result = false;

        if (children.size() > 0) {
            result = false;
        } else {
            result = getSelected();
        }

        return result;
    }

    /**
     * Counts this item and every ancestor, so a root gives 1 and a child of a root gives 2; an
     * expanded item adds one more, so an expanded grandchild of a root gives 4.
     */
    public int getDepth() {
        int level = 0;
        MenuItem next = this;
        while (next != null) {
            next = next.getParent();
            level++;
        }

        return getExpanded() ? level + 1 : level;
    }

    /**
     * Depth 2 or 3 maps to "Tier 1", 4 to "Tier 2" and 5 to "Tier 3"; any other depth, including a
     * root's 1, gives "".
     */
    public String getTierLabel() {
        String label = "";

        switch (getDepth()) {
            case 4:
                label = "Tier 2";
                break;
            case 5:
                label = "Tier 3";
                break;
            case 3:
            case 2:
                label = "Tier 1";
                break;
        }
        return label;
    }

    /**
     * Needs a bound view that holds both the child container and the arrow. Android's INVISIBLE
     * (4) and GONE (8) both count as hidden, in which case the arrow rotates from 0 to 90 degrees
     * and the container is revealed. Otherwise the arrow turns back and the container hides.
     */
    public void toggleChildren() {
        View view = getView();
        LinearLayout lytChildren = (LinearLayout) view.findViewById(R.id.navigationItem_lytChildren);
        ImageView ivMore = (ImageView) view.findViewById(R.id.navigationItem_ivMore);

        if ((lytChildren.getVisibility() == 4) || (lytChildren.getVisibility() == 8)) {
            ObjectAnimator.ofFloat(ivMore, "rotation", new float[]{0F, 90F}).start();
            ViewAnimator.getInstance().revealCircular(lytChildren, "CENTER", "MIN", 2);

        } else {
            ObjectAnimator.ofFloat(ivMore, "rotation", new float[]{90F, 0F}).start();
            ViewAnimator.getInstance().hideCircular(lytChildren, "CENTER", "MIN", 2);
        }
    }

    /**
     * Counts child views in the row's child container, not entries in the children list; returns
     * -1 when no view is bound and 0 when the view has no such container.
     */
    public int getChildCount() {
        View view = getView();
        int childCount = -1;

        if (view != null) {
            childCount = 0;

            LinearLayout lytChildren = (LinearLayout) view.findViewById(R.id.navigationItem_lytChildren);
            if (lytChildren != null) {
                childCount = lytChildren.getChildCount();
            }
        }

        return childCount;
    }
}
