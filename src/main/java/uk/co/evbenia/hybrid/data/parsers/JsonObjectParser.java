/*
 * Turns JSON from the app's API and from local files into the app's data objects, puts them into
 * shared stores and then tells whichever screen is active. Almost every parser builds its objects
 * through populateFields, which copies each declared field of a CustomObject from the matching
 * JSON key. After parsing, most methods hand results to singleton stores and managers such as
 * MenuStore, OrdersManager and RecentPlacesManager, and then call the live activity or fragment
 * through its static getInstance. Screen callbacks are posted with runOnUiThread. parseLogin and
 * parseOrders can enqueue follow-up requests that later come back to parseOrders.
 */
package uk.co.evbenia.hybrid.data.parsers;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimIncident;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimPerson;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomerName;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.datamodel.content.InvolvedPerson;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedSource;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesItem;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.content.UserSearch;
import uk.co.evbenia.hybrid.application.datamodel.content.Witness;
import uk.co.evbenia.hybrid.application.datamodel.store.CategoryRepository;
import uk.co.evbenia.hybrid.application.datamodel.store.FilterStore;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.datamodel.store.ProductStore;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentPlacesManager;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentSearchesManager;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

/**
 * Holds no parsing state of its own, so one shared instance can serve every request.
 */
public class JsonObjectParser {
    /**
     * Created lazily by getInstance. The constructor is public, so callers can also make separate
     * instances.
     */
    private static JsonObjectParser instance = null;

    private static String TAG = "JsonObjectParser";

    /**
     * Creates the shared parser on the first call and returns that same object on later calls.
     */
    public static JsonObjectParser getInstance() {
        if (instance == null) {
            instance = new JsonObjectParser();
        }
        return instance;
    }


    public JsonObjectParser() {

    }

    /**
     * Returns -1 unless the body has a "Reason" key. Then it returns 401 when the request's tag is
     * "PasswordIncorrect". Otherwise it logs the tag and returns the HTTP status from the Volley
     * error, or -1 when that error carries no network response. For example, a body with Reason
     * and a 500 response gives 500. The tag is where setApiResponseFields stores the Reason text,
     * so that method must run first for the check to work.
     */
    public static int getErrorCode(ApiRequest defaultrequest, JSONObject json, VolleyError volleyError) {
        int responseCode = -1;
        final ApiRequest request = defaultrequest;

        if (json.has("Reason")) {
            String errorMessage = request.getTag();

            // volleyError is only read in the branch below, so this password case does not depend
            // on a network response.
            if ("PasswordIncorrect".equals(errorMessage)) {
                responseCode = 401;
            } else {
                Logger.log(TAG, request.getEndpoint() + "\n" + errorMessage, 21);

                // Without a network response there is no status code to read, so the default -1 is
                // returned.
                if (volleyError.networkResponse == null) {
                    return responseCode;
                }
                responseCode = volleyError.networkResponse.statusCode;
            }

        }
        return responseCode;
    }

    /*
        copies the JSON values of the object's declared fields, according to each field's type
     */
    private CustomObject populateFields(JSONObject data, CustomObject ob) {
        // Only keys declared by the object are read. Extra JSON keys are ignored, and declared
        // keys absent from the JSON keep their current values.
        for (String key : ob.getFieldNames()) {
            try {
                if (data.has(key)) {
                    int fieldType = ob.getFieldType(key);

                    // The numeric type code picks the JSON getter and setter. Codes 0 and 5 are
                    // skipped on purpose, and any other code is only logged.
                    switch (fieldType) {
                        case 2:
                            ob.setString(key, data.getString(key));
                            break;
                        case 4:
                            ob.setDouble(key, data.getDouble(key));
                            break;
                        // If getInt rejects the value, the string form is parsed as a fallback. A
                        // value that fails both throws NumberFormatException, which the outer
                        // catch logs.
                        case 1: {
                            try {
                                ob.setInt(key, data.getInt(key));
                            } catch (JSONException ex) {
                                ob.setInt(key, Integer.parseInt(data.getString(key)));
                            }
                        }
                        break;
                        case 7: {
                            try {
                                ob.setLong(key, data.getLong(key));
                            } catch (JSONException ex) {
                                ob.setLong(key, Long.parseLong(data.getString(key)));
                            }
                        }
                        break;
                        // Boolean fields fall back in steps. A JSON value true is stored as a
                        // boolean, the number 1 is stored through setInt, and a string such as
                        // "yes" fails both getters and is stored as a string.
                        case 6: {
                            try {
                                ob.setBoolean(key, data.getBoolean(key));
                            } catch (JSONException ex) {
                                try {
                                    ob.setInt(key, data.getInt(key));
                                } catch (JSONException ex1) {
                                    ob.setString(key, data.getString(key));
                                }
                            }
                        }
                        break;
                        case 0:
                        case 5:
                            break;
                        default:
                            Logger.log(TAG, "createNameValueList: unsupported field type " + fieldType, 21);
                    }
                }
            } catch (Exception ex) {
                // Catching per key means one bad field is logged and skipped while the rest of the
                // object is still filled. For example, a double field holding "abc" stays unset.
                Logger.log(ob.getTagName(), "Error setting field " + key + " due to " + ex.getMessage(), 21);
            }
        }

        return ob;
    }

    /**
     * Expects a JSON array of user objects. Each element overwrites the previous result, so the
     * last element is returned, and an empty array gives null. A malformed array throws
     * JSONException.
     */
    public AppUser parseUserData(String response) throws JSONException {
        AppUser user = null;
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            user = (AppUser) populateFields(jsonObject, new AppUser());
        }
        String authToken = RequestHandler.getInstance().getAuthToken();
        if (!"".equals(authToken)) {
        } else {
        }
        return user;
    }

    /**
     * Copies the API's status fields onto the request so later code, such as getErrorCode, can
     * read them from the request. A field with the wrong type is logged and left unset instead of
     * thrown.
     */
    public void setApiResponseFields(ApiRequest request, JSONObject response) {
        if (response.has("Success")) {
            try {
                // The enabled flag is the inverse of Success: "Success": false marks the request
                // enabled, and true marks it disabled.
                request.setEnabled(!response.getBoolean("Success"));
            } catch (JSONException ex) {
                Logger.log(TAG, request.getEndpoint() + " - setApiResponseFields failed extracing error status due to: " + ex.getMessage(), 16);
            }
        }
        // The Reason text is stored in the request's tag, which getErrorCode compares against
        // "PasswordIncorrect".
        if (response.has("Reason")) {
            try {
                request.setTag(response.getString("Reason"));
            } catch (JSONException ex) {
                Logger.log(TAG, request.getEndpoint() + " - setApiResponseFields failed extracing error message due to: " + ex.getMessage(), 16);
            }
        }
    }

    /**
     * Loads the child categories of the MenuItem carried as the request's data. It then selects
     * that item on the shop screen that sent the request. fromCachedData is not read here.
     */
    public void parseNavigation(ApiRequest request, JSONObject response, boolean fromCachedData) throws JSONException {
        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);
        // The request's data must be the MenuItem whose children are being loaded; its children
        // are replaced as a whole, not appended to.
        final MenuItem parent = (MenuItem) request.getData();
        // Each level of this path is read with a throwing getter, so a response missing any of
        // Results, Navigation, Category or Refinements raises JSONException before the parent is
        // changed.
        JSONArray jsonArray = response.getJSONObject("Results").getJSONObject("Navigation")
                .getJSONObject("Category").getJSONArray("Refinements");
        final List<MenuItem> children = new ArrayList<MenuItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MenuItem child = (MenuItem) populateFields(jsonObject, new MenuItem());
            // Children built from this response are marked with this type so they can be told
            // apart from local menu items, which get their own source marker.
            child.setString("type", "wiggle_api");
            child.setParent(parent);
            children.add(child);
        }
        // The parent is changed only after every child parsed without error, so a failure part-way
        // leaves its old children in place.
        parent.replaceChildren(children);
        parent.setSelected(true);
        // The request's context decides which screen is updated. A context that matches neither
        // activity only gets the menu-tree change.
        if (request.getContext().equals(HybridActivity.getInstance())) {
            if (HybridActivity.getInstance() != null) {
                // A Thread object is passed only as a Runnable. It is never started, so its run
                // method executes the inner Runnable on the UI thread.
                HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HybridActivity.getInstance().setCurrentNavItem(parent, false);
                    }
                }));
            }
        } else if (request.getContext().equals(TabbedHybridActivity.getInstance())) {
            if (TabbedHybridActivity.getInstance() != null) {
                TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ShopSearchFragment.getInstance() != null && ShopSearchFragment.getInstance().isAdded()) {
                            ShopSearchFragment.getInstance().setSelectedCategory(parent, false);
                        }
                    }
                }));
            }
        }
        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
    }

    /**
     * Expects a JSON array of location objects. They replace the recent places list, and then any
     * open events screens are told to refresh.
     */
    public void parseEvents(String response) throws JSONException {
        List<EventLocation> places = new ArrayList<EventLocation>();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            EventLocation l = (EventLocation) populateFields(jsonObject, new EventLocation());
            places.add(l);
        }
        // The manager receives the full list at once, so an empty array clears the stored places.
        RecentPlacesManager.getInstance().setPlaces(places);
        // These refresh calls run on the calling thread, not through runOnUiThread as elsewhere in
        // this class.
        if (EventsActivity.getInstance() != null) {
            EventsActivity.getInstance().refreshRecentLocations();
        }

        if (EventsSearchFragment.getInstance() != null && EventsSearchFragment.getInstance().isAdded()) {
            EventsSearchFragment.getInstance().refreshRecentPlaces();
        }
    }

    /**
     * Builds the signed-in user from a login response, makes it the app-wide user, may start an
     * orders request, and then reports success to the screen that sent the request. Returns the
     * "Token" value.
     */
    public String parseLogin(ApiRequest request, JSONObject response) throws JSONException {
        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);
        // Read first, so a response with no Token throws before any user state or analytics ID is
        // set.
        String responseToken = response.getString("Token");
        AppUser user = (AppUser) populateFields(response, new AppUser());
        String _CustomerId = user.getString("CustomerId");
        // Only a non-empty customer ID is sent to Localytics, so a missing ID does not overwrite
        // an earlier one.
        if (_CustomerId != null && !"".equals(_CustomerId)) {
            Localytics.setCustomerId(_CustomerId);
        }
        // CustomerName is read as text and parsed again as its own JSON object. getString also
        // returns the JSON text when the value is a nested object, so both forms parse.
        String _CustomerName = response.getString("CustomerName");
        JSONObject jo2 = new JSONObject(_CustomerName);
        user.setCustomerName((CustomerName) populateFields(jo2, new CustomerName()));
        // Any user field that also appears inside the CustomerName object is overwritten with that
        // value as a string. This copy runs after populateFields, so it wins over the top-level
        // value.
        for (String fieldName : user.getFieldNames()) {
            if (jo2.has(fieldName)) {
                user.setString(fieldName, jo2.getString(fieldName));
            }
        }
        // The parsed user becomes the shared user before any follow-up request runs, so later
        // parsers that read AppUser.getInstance see the new login.
        AppUser.getInstance().setInstance(user);
        request.setData(user);
        // For these two actions, a recent-orders request is queued with the same context and
        // action. Its response is handled by parseOrders, which then reports completion to that
        // same screen.
        if (RequestHandler.RequestAction.RETRIEVE_ORDERS_AFTER_AUTHENTICATION.equals(request.getAction())
                || RequestHandler.RequestAction.RETRIEVE_USER_RELATED_DATA.equals(request.getAction())) {
            ApiRequest r2 = new ApiRequest(request.getContext(), null, RequestHandler.getRecentOrdersEndpoint(),
                    Request.Method.GET, null, null, request.getAction());
            r2.enqueue();
        }
        // Checked with instanceof, unlike parseNavigation's equality check. Any instance of these
        // activity classes matches, and the callback goes to whatever instance getInstance
        // returns.
        if (request.getContext() instanceof StartupActivity) {
            final ApiRequest innerRequest = request;
            StartupActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    StartupActivity.getInstance().onAuthSucceeded(innerRequest, null);
                }
            }));
        } else if (request.getContext() instanceof HybridActivity) {
            final ApiRequest innerRequest = request;
            HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    HybridActivity.getInstance().onRequestSuccess(innerRequest, null);
                }
            }));
        } else if (request.getContext() instanceof TabbedHybridActivity) {
            final ApiRequest innerRequest = request;
            TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    TabbedHybridActivity.getInstance().onApiSuccess(innerRequest, null);
                }
            }));
        }
        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
        return responseToken;
    }

    /**
     * Parses orders and their line items, stores them in OrdersManager and then either re-queues
     * the same request or notifies the calling screen. The response is logged in full before
     * parsing.
     */
    public void parseOrders(ApiRequest request, JSONObject response, boolean fromCacheData) throws JSONException {
        Logger.log(TAG, "Orders: " + response.toString(), 1);
        // Only live responses are kept as pending session data under the endpoint. Data replayed
        // from cache is not stored again.
        if (!fromCacheData) {
            AppSession.getInstance().setPendingData(response, request.getEndpoint());
        }
        List<SalesOrder> orders = new ArrayList<SalesOrder>();
        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);
        // Both "Orders" and each order's "Items" are required. A missing key throws JSONException
        // before OrdersManager is changed.
        JSONArray jsonArray = response.getJSONArray("Orders");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SalesOrder order = (SalesOrder) populateFields(jsonObject, new SalesOrder());
                orders.add(order);
                JSONArray ja = jsonObject.getJSONArray("Items");
                List<SalesItem> items = new ArrayList<SalesItem>();
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject jo = ja.getJSONObject(j);
                    SalesItem item = (SalesItem) populateFields(jo, new SalesItem());
                    item.setOrder(order);
                    // Records each item's position in its order's array. For example, the third
                    // item in "Items" gets 2.
                    item.setInt("json_array_index", j);
                    items.add(item);
                }
                order.replaceItems(items);
            }
        }
        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
        // For this action, the parsed orders replace the stored set and the same request is sent
        // again under RETRIEVE_ORDERS_AFTER_AUTHENTICATION. Its second response goes to the else
        // branch instead of looping here.
        if (RequestHandler.RequestAction.SUBMIT_ORDER_TRACKING_REQUEST.equals(request.getAction())) {
            OrdersManager.getInstance().setOrders(orders);
            AppUtils.showMessage("Orders from cache: " + OrdersManager.getInstance().size(), true);
            // The action must change before enqueue. Otherwise the next response would take this
            // branch again and keep re-sending the request.
            request.setAction(RequestHandler.RequestAction.RETRIEVE_ORDERS_AFTER_AUTHENTICATION);
            request.enqueue();
        } else {
            // This path calls updateOrders instead of setOrders, so OrdersManager decides how the
            // new orders combine with those already stored.
            OrdersManager.getInstance().updateOrders(orders);
            AppUtils.showMessage("Orders from API: " + OrdersManager.getInstance().size(), true);
            if (request.getContext() instanceof StartupActivity) {
                if (StartupActivity.getInstance() != null) {
                    final ApiRequest innerRequest = request;
                    StartupActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StartupActivity.getInstance().onAuthSucceeded(innerRequest, null);
                        }
                    }));
                }
            } else if (request.getContext() instanceof HybridActivity) {
                if (HybridActivity.getInstance() != null) {
                    final ApiRequest innerRequest = request;
                    HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HybridActivity.getInstance().onRequestSuccess(innerRequest, null);
                        }
                    }));
                }
            } else if (request.getContext() instanceof TabbedHybridActivity) {
                if (TabbedHybridActivity.getInstance() != null) {
                    final ApiRequest innerRequest = request;
                    TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TabbedHybridActivity.getInstance().onApiSuccess(innerRequest, null);
                        }
                    }));
                }
            }
        }
    }

    /**
     * Parses a JSON array of saved user searches into RecentSearchesManager, replacing its list.
     * It then clears the shop search fragment's typeahead results if that fragment is attached.
     */
    public void parseFeedItems(String response) throws JSONException {
        List<UserSearch> places = new ArrayList<UserSearch>();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            UserSearch l = (UserSearch) populateFields(jsonObject, new UserSearch());
            places.add(l);
        }
        RecentSearchesManager.getInstance().setSearches(places);
        if (ShopSearchFragment.getInstance() != null && ShopSearchFragment.getInstance().isAdded()) {
            // An empty list is passed, so the fragment is left with no typeahead entries.
            ShopSearchFragment.getInstance().showResults(new ArrayList<TypeaheadResponse>());
        }
    }

    /**
     * Builds the whole navigation menu from the "local_data" array under a new root item, up to
     * four levels deep. It stores the menu in MenuStore and then refreshes the startup list and,
     * when asked, the navigation view.
     */
    public void parseLocalMenu(ApiRequest request, JSONObject response) throws JSONException {
        /*
            parsing the menu retrieved locally
            the data translates to a MenuItem object containing other MenuItem objects
         */

        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);

        //extract the array containing the menu items

        JSONArray jsonArray = response.getJSONArray("local_data");

        //create a global menu root item
        MenuItem rootItem = new MenuItem();
        // The root is a submenu titled with the app name, so the menu always has one top node over
        // the level-one items.
        rootItem.setString("type", "submenu");

        //start building the menu structure
        String itemType = "";
        // Reads a string resource through the application context, so the app context must be
        // available when this runs.
        String tabDescription = ApplicationContextProvider.getAppContext().getString(R.string.app_name);
        rootItem.setString("title", tabDescription);
        MenuItem item;
        List<MenuItem> level1Items = new ArrayList<MenuItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject level1 = jsonArray.getJSONObject(i);
            item = (MenuItem) populateFields(level1, new MenuItem());
            item.setParent(rootItem);
            item.setString("source", "local_menu_item");
            itemType = item.getString("type");
            // Only "submenu" items have children read. Such an item must have an "items" array, or
            // getJSONArray throws and the whole menu is discarded.
            if ("submenu".equals(itemType)) {
                JSONArray level2Items = level1.getJSONArray("items");
                if (level2Items != null) {
                    //more menu children
                    for (int j = 0; j < level2Items.length(); j++) {
                        JSONObject level2 = level2Items.getJSONObject(j);
                        MenuItem level2Item = (MenuItem) populateFields(level2, new MenuItem());
                        level2Item.setParent(item);
                        level2Item.setString("source", "local_menu_item");
                        JSONArray level2StoreCodes = level1.getJSONArray("availability");
                        if (level2StoreCodes != null) {
                            for (int k = 0; k < level2StoreCodes.length(); k++) {
                                level2Item.addAvailableStore(level2StoreCodes.getString(k));
                            }
                        }
                        item.addChild(level2Item);
                        // Deeper levels are read only for "categories" items that have an "items"
                        // key. Items of other types stay leaves at this level.
                        if ("categories".equals(level2Item.getString("type"))) {
                            //there are items with type category
                            if (level2.has("items")) {
                                JSONArray level3Items = level2.getJSONArray("items");
                                if (level3Items != null) {
                                    for (int j2 = 0; j2 < level3Items.length(); j2++) {
                                        JSONObject level3 = level3Items.getJSONObject(j2);
                                        MenuItem level3Item = (MenuItem) populateFields(level3, new MenuItem());
                                        level3Item.setParent(level2Item);
                                        level3Item.setString("source", "local_menu_item");
                                        JSONArray level3StoreCodes = level3.getJSONArray("availability");
                                        if (level3StoreCodes != null) {
                                            for (int k = 0; k < level3StoreCodes.length(); k++) {
                                                level3Item.addAvailableStore(level3StoreCodes.getString(k));
                                            }
                                        }
                                        level2Item.addChild(level3Item);

                                        if ("categories".equals(level3Item.getString("type"))) {
                                            //there are items with type category
                                            if (level3.has("items")) {
                                                JSONArray level4Items = level3.getJSONArray("items");
                                                if (level4Items != null) {
                                                    for (int j3 = 0; j3 < level4Items.length(); j3++) {
                                                        JSONObject level4 = level4Items.getJSONObject(j3);
                                                        MenuItem level4Item = (MenuItem) populateFields(level4, new MenuItem());
                                                        level4Item.setParent(level3Item);
                                                        level4Item.setString("source", "local_menu_item");
                                                        JSONArray level4StoreCodes = level3.getJSONArray("availability");
                                                        if (level4StoreCodes != null) {
                                                            for (int k = 0; k < level4StoreCodes.length(); k++) {
                                                                level4Item.addAvailableStore(level4StoreCodes.getString(k));
                                                            }
                                                        }
                                                        level3Item.addChild(level4Item);
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every level-one item, submenu or not, must carry an "availability" array. A missing
            // one throws before the menu is stored.
            JSONArray level1StoreCodes = level1.getJSONArray("availability");
            if (level1StoreCodes != null) {
                for (int j1 = 0; j1 < level1StoreCodes.length(); j1++) {
                    item.addAvailableStore(level1StoreCodes.getString(j1));
                }
            }
            level1Items.add(item);
        }
        // The tree is attached to the root and published to MenuStore only after every item
        // parsed, so a JSONException leaves the previous menu in place.
        rootItem.replaceChildren(level1Items);
        MenuStore.getInstance().setRootItem(rootItem);

        if (StartupActivity.getInstance() != null) {
            StartupActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    StartupActivity.getInstance().refreshListAsync();
                }
            }));
        }

        // Only REFRESH_NAVIGATION_DRAWER requests rebuild the visible navigation. The rebuild runs
        // inside the posted Runnable, so it reads MenuStore after the new root was set.
        if (RequestHandler.RequestAction.REFRESH_NAVIGATION_DRAWER.equals(request.getAction())) {
            //refresh the navigation view with the newly imported elements from local
            if (request.getContext().equals(HybridActivity.getInstance())) {
                if (HybridActivity.getInstance() != null) {
                    HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MenuItem parent = MenuStore.getInstance().buildNavigation(HybridActivity.getLogTag());
                            HybridActivity.getInstance().setCurrentNavItem(parent, false);
                        }
                    }));
                }
            } else if (request.getContext().equals(TabbedHybridActivity.getInstance())) {
                if (TabbedHybridActivity.getInstance() != null) {
                    TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (ShopSearchFragment.getInstance() != null && ShopSearchFragment.getInstance().isAdded()) {
                                MenuItem parent = MenuStore.getInstance().buildNavigation(HybridActivity.getLogTag());
                                ShopSearchFragment.getInstance().setSelectedCategory(parent, false);
                            }
                        }
                    }));
                }
            }
        }

        // If the stored menu is still empty after this parse, for example because "local_data" was
        // an empty array, MenuStore is asked to refresh using the request's action.
        if (MenuStore.getInstance().size() == 0) {
            MenuStore.getInstance().refresh(request.getAction());
        }

        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
    }

    /**
     * Parses one claim object with its person, incident (plus location), involved person,
     * witnesses and photo strings. Every nested key is read with a throwing getter, so each of
     * them must be present.
     */
    public ClaimData parseInsuranceClaim(String json) throws JSONException {
        JSONObject response = new JSONObject(json);

        ClaimData claim = (ClaimData) populateFields(response, new ClaimData());

        // Person, incident and involved person are built with the claim passed to their
        // constructors. Witnesses and the location are built without it.
        JSONObject objPerson = response.getJSONObject("ObjInsClaimPerson");
        if (objPerson != null) {
            ClaimPerson person = (ClaimPerson) populateFields(objPerson, new ClaimPerson(claim));
            claim.setPerson(person);
        }

        JSONObject objIncident = response.getJSONObject("ObjInsClaimIncident");
        if (objIncident != null) {
            ClaimIncident incident = (ClaimIncident) populateFields(objIncident, new ClaimIncident(claim));
            JSONObject objLocation = objIncident.getJSONObject("ObjEventLocation");
            if (objLocation != null) {
                EventLocation location = (EventLocation) populateFields(objLocation, new EventLocation());
                incident.setLocation(location);
            }
            claim.setIncident(incident);
        }

        JSONObject objPerson2 = response.getJSONObject("ObjInsClaimInvolvedPerson");
        if (objPerson2 != null) {
            InvolvedPerson person2 = (InvolvedPerson) populateFields(objPerson2, new InvolvedPerson(claim));
            claim.setInvolvedPerson(person2);
        }

        // Witness entries keep their array order. An empty array gives an empty, non-null list.
        JSONArray arr = response.getJSONArray("ObjInsClaimWitness");
        ArrayList<Witness> witnesses = new ArrayList<Witness>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json2 = arr.getJSONObject(i);
            Witness witness = (Witness) populateFields(json2, new Witness());
            witnesses.add(witness);
        }
        claim.setWitnesses(witnesses);

        // Photos are kept as plain strings in array order, with no further parsing.
        arr = response.getJSONArray("photos");
        ArrayList<String> photos = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            String json2 = arr.getString(i);
            photos.add(json2);
        }
        claim.setPhotos(photos);

        return claim;
    }

    /**
     * Saves the raw response first, keyed by the user's "country" field and the endpoint. It then
     * parses categories and feed sources into the shared stores and notifies the newsfeed screen.
     */
    public void parseNewsfeed(ApiRequest request, JSONObject response) throws JSONException {
        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);

        // The save happens before parsing, so the response is stored even if a later step throws.
        DataStore.saveJson(AppUser.getInstance().getString("country"), request.getEndpoint(), response);

        JSONArray jsonArray = response.getJSONArray("categories");
        JSONArray jsonArray2 = response.getJSONArray("feeds");

        //extract categories
        NewsfeedCategory category;
        List<NewsfeedCategory> categories = new ArrayList<NewsfeedCategory>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            category = (NewsfeedCategory) populateFields(jo, new NewsfeedCategory());
            categories.add(category);
        }
        // Categories must be in ProductStore before the feeds loop, because each feed's category
        // IDs are resolved through ProductStore.findById.
        ProductStore.getInstance().setItems(categories);

        //load sources
        List<NewsfeedSource> feedGroups = new ArrayList<NewsfeedSource>();
        for (int i = 0; i < jsonArray2.length(); i++) {
            JSONObject jo = jsonArray2.getJSONObject(i);
            NewsfeedSource feedGroup = (NewsfeedSource) populateFields(jo, new NewsfeedSource());
            // Each feed lists category IDs, not objects. For example, [3, 7] becomes the
            // categories whose IDs are 3 and 7, in that order.
            JSONArray jsonArray3 = jo.getJSONArray("categories");
            List<NewsfeedCategory> groups = new ArrayList<NewsfeedCategory>();
            if (jsonArray3 != null) {
                for (int j = 0; j < jsonArray3.length(); j++) {
                    int cid = jsonArray3.getInt(j);
                    NewsfeedCategory cat = ProductStore.getInstance().findById(cid);
                    groups.add(cat);
                }
                feedGroup.replaceCategories(groups);
            }
            feedGroups.add(feedGroup);
        }
        // All sources are handed over together after every feed parsed, replacing the groups held
        // by FilterStore.
        FilterStore.getInstance().setGroups(feedGroups);
        if (NewsfeedActivity.getInstance() != null) {
            final ApiRequest r2 = request;
            NewsfeedActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because the activity may be gone by the
                    // time the UI thread runs it.
                    if (NewsfeedActivity.getInstance() != null) NewsfeedActivity.getInstance().onRequestSuccess(r2, null);
                }
            }));
        }
        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
    }

    /**
     * Works like parseNewsfeed's first half. It saves the raw response under the user's country
     * and endpoint, then replaces the categories in CategoryRepository instead of ProductStore.
     */
    public void parseFeedCategories(ApiRequest request, JSONObject response) throws JSONException {
        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);

        // Saved before the "categories" key is read, so the stored copy exists even if that key is
        // missing.
        DataStore.saveJson(AppUser.getInstance().getString("country"), request.getEndpoint(), response);

        JSONArray jsonArray = response.getJSONArray("categories");

        //extract categories
        NewsfeedCategory category;
        List<NewsfeedCategory> categories = new ArrayList<NewsfeedCategory>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            category = (NewsfeedCategory) populateFields(jo, new NewsfeedCategory());
            categories.add(category);
        }
        // The list replaces the repository's categories, and an empty JSON array leaves it with
        // none.
        CategoryRepository.getInstance().setCategories(categories);
        if (NewsfeedActivity.getInstance() != null) {
            final ApiRequest r2 = request;
            NewsfeedActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    if (NewsfeedActivity.getInstance() != null) NewsfeedActivity.getInstance().onRequestSuccess(r2, null);
                }
            }));
        }
        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
    }

    /**
     * Flattens the two-level typeahead response into one list in which each parent is followed by
     * its children. For example, [{A, results:[a1,a2]}, {B, results:[]}] gives A, a1, a2, B. The
     * list is then passed to the calling shop screen.
     */
    public void parseSearchResults(ApiRequest request, JSONObject response) throws JSONException {
        final List<TypeaheadResponse> results = new ArrayList<TypeaheadResponse>();
        Logger.log(TAG, request.getEndpoint() + " - parsing start", 6);
        JSONArray jsonArray = response.getJSONArray("result");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // display_type lets the list consumers tell headers from entries in the flat list.
                // Children also keep a link to their parent.
                TypeaheadResponse parent = (TypeaheadResponse) populateFields(jsonObject, new TypeaheadResponse());
                parent.setString("display_type", "parent");
                results.add(parent);
                // Each entry in "result" must have a "results" array, or getJSONArray throws and
                // no results are shown.
                JSONArray ja = jsonObject.getJSONArray("results");
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject jo = ja.getJSONObject(j);
                    TypeaheadResponse child = (TypeaheadResponse) populateFields(jo, new TypeaheadResponse());
                    child.setString("display_type", "child");
                    child.setParent(parent);
                    results.add(child);
                }
            }
        }
        // results is final so the Runnables can capture it. They hand the same list object to the
        // screen on the UI thread.
        if (request.getContext().equals(HybridActivity.getInstance())) {
            if (HybridActivity.getInstance() != null) {
                HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HybridActivity.getInstance().showSearchResults(results);
                    }
                }));
            }
        } else if (request.getContext().equals(TabbedHybridActivity.getInstance())) {
            if (TabbedHybridActivity.getInstance() != null) {
                TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TabbedHybridActivity.getInstance().setSearchResults(results);
                    }
                }));
            }
        }
        Logger.log(TAG, request.getEndpoint() + " - parsing end", 6);
    }

}
