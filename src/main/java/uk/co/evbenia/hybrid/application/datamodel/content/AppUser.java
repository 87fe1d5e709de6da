/*
 * Holds the signed-in customer's fields and turned-off newsfeed topics as one lazily built shared
 * instance, filled from the "AppUser" SharedPreferences file on first access. Each saving setter
 * rewrites the whole file from the current fields plus a comma-joined list of topic ids.
 * getInstance does not read topics, so restoreTopics must run once ProductStore can resolve ids,
 * and before any save, or the saved ids are replaced by the empty in-memory list.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import com.security.crypto.AesEncryptor;
import com.security.crypto.CipherMode;
import com.security.crypto.KeyStoreHelper;

import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.store.ProductStore;

/**
 * The customer (login fields, chosen store and region, remembered flags). One shared instance,
 * kept in SharedPreferences; other instances carry login or region data to be merged into it.
 */
public class AppUser extends CustomObject {
    private static final String PREFS = "AppUser";
    private static final String TOPICS_KEY = "_topics";
    /**
     * Static and shared by all instances; the static block adds each name once, and this order is
     * the order fields are merged and saved.
     */
    private static List<String> keyNames = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Type code per field name; read the way MenuItem.copyInto reads them, 1 is int, 2 string and
     * 6 boolean.
     */
    private static ConcurrentHashMap<String, Integer> fieldTypes = new ConcurrentHashMap<String, Integer>();
    private static AppUser instance;

    static {
        addFields(1, "id", "post_order_review");
        addFields(2, "Token", "CustomerId", "Title", "FirstName", "Surname", "Discount", "email", "password",
                "country", "store", "curr", "dest", "language", "test_server_url",
                "app_review_prompt_display_date", "app_review_prompt_response");
        addFields(6, "remember_credentials", "legal_claim_outstanding", "events_intro_seen",
                "events_swipe_hint_seen", "news_pref_hint_seen");
    }

    private static void addFields(int type, String... names) {
        for (String name : names) {
            keyNames.add(name);
            fieldTypes.put(name, type);
        }
    }

    private CustomerName customerName;
    /** Newsfeed categories the user turned off. */
    private List<NewsfeedCategory> topics = Collections.synchronizedList(new ArrayList<NewsfeedCategory>());

    /**
     * Synchronized so two threads cannot both see null and build two instances; loadFromPrefs runs
     * before the instance is returned, so callers never get it unloaded.
     */
    public static synchronized AppUser getInstance() {
        if (instance == null) {
            instance = new AppUser();
            instance.loadFromPrefs();
        }
        return instance;
    }

    @Override
    public String getTagName() {
        return "ObjAppUser";
    }

    @Override
    public List<String> getFieldNames() {
        return keyNames;
    }

    @Override
    public Integer getFieldType(String name) {
        return fieldTypes.get(name);
    }

    /** Copies every field set on the given user into this one and saves. */
    public void setInstance(AppUser user) {
        // Only fields set on the given user are copied, each turned into a string by
        // String.valueOf; fields it lacks keep their current values here instead of being cleared.
        for (String name : keyNames) {
            if (user.hasField(name)) {
                setString(name, String.valueOf(user.getValue(name)));
            }
        }
        // A null name on the incoming user leaves the current name in place.
        if (user.customerName != null) {
            customerName = user.customerName;
        }
        saveToPrefs();
    }

    public boolean isLoggedIn() {
        return !"".equals(getString("Token"));
    }

    /** The stored password, decrypted with the "pwkey" key; "" when none is stored. */
    public String getPassword() {
        String value = getString("password");
        if ("".equals(value)) {
            return "";
        }
        // The key is fetched or created under the alias "pwkey" on every call; decrypting assumes
        // the stored value was encrypted with this same key.
        SecretKey key = new KeyStoreHelper(ApplicationContextProvider.getAppContext()).getOrCreateKey("pwkey", null);
        return new AesEncryptor(CipherMode.DECRYPT).decrypt(value, key);
    }

    public void setCustomerName(CustomerName name) {
        customerName = name;
    }

    /** Sets a field and saves. */
    public void putField(String name, String value) {
        setString(name, value);
        saveToPrefs();
    }

    public void setValue(String name, String value) {
        putField(name, value);
    }

    public boolean hasValue(String name) {
        return hasField(name);
    }

    public boolean getFlag(String name) {
        return getBoolean(name);
    }

    /** Blanks the store region (country, store, currency, destination, language) and saves. */
    public void clearRegion() {
        // The five fields are blanked first and the file is written once, after the loop.
        for (String name : new String[]{"country", "store", "curr", "dest", "language"}) {
            putString(name, "");
        }
        saveToPrefs();
    }

    public List<NewsfeedCategory> getTopics() {
        return topics;
    }

    public boolean isSubscribed(NewsfeedCategory category) {
        // topics lists the categories turned off, so a category counts as subscribed exactly when
        // it is absent.
        return !topics.contains(category);
    }

    public void addTopic(NewsfeedCategory category) {
        // The check keeps each category at most once, so the saved id list has no duplicates; the
        // save runs even when nothing changed.
        if (!topics.contains(category)) {
            topics.add(category);
        }
        saveToPrefs();
    }

    public void removeTopic(NewsfeedCategory category) {
        topics.remove(category);
        saveToPrefs();
    }

    /** Maps the saved topic ids onto the categories now in ProductStore. */
    public void restoreTopics() {
        // Clearing first makes this a full replace. Splitting "" yields one empty id, which the
        // check skips, and ids ProductStore no longer knows are dropped; "3,7" with only 7 known
        // gives just category 7.
        topics.clear();
        for (String id : prefs().getString(TOPICS_KEY, "").split(",")) {
            NewsfeedCategory category = "".equals(id) ? null : ProductStore.getInstance().findById(Integer.parseInt(id));
            if (category != null) {
                topics.add(category);
            }
        }
    }

    public void saveToPrefs() {
        // clear() wipes the file first, so a field unset in memory is removed from storage and
        // does not linger.
        SharedPreferences.Editor editor = prefs().edit().clear();
        for (String name : keyNames) {
            if (hasField(name)) {
                editor.putString(name, String.valueOf(getValue(name)));
            }
        }
        StringBuilder ids = new StringBuilder();
        for (NewsfeedCategory category : topics) {
            // A comma goes only before the second and later ids: ids 3 then 7 give "3,7", and no
            // topics give "".
            ids.append(ids.length() == 0 ? "" : ",").append(category.getId());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.putString(TOPICS_KEY, ids.toString()).apply();
    }

    private void loadFromPrefs() {
        SharedPreferences prefs = prefs();
        for (String name : keyNames) {
            // Only stored keys are applied, so a field that was never saved stays unset and is not
            // set to "".
            if (prefs.contains(name)) {
                setString(name, prefs.getString(name, ""));
            }
        }
    }

    private static SharedPreferences prefs() {
        return ApplicationContextProvider.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
