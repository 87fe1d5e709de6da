/*
 * A configured newsfeed: the string fields url, image_url and title plus the boolean default_on
 * (code 6), owning its categories and channels. The list methods clear and refill the existing
 * lists, so a list obtained earlier from getChannels or getCategories sees the new contents.
 * getBaseUrl gives NewsfeedItem the scheme and host used to resolve relative image paths.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL") public class NewsfeedSource extends CustomObject {
    private List<NewsfeedCategory> categories = new ArrayList<>();
    private List<NewsfeedChannel> channels = new ArrayList<>();

    private static List<String> keyNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> fieldTypes;

    static {
        keyNames.add("url");
        keyNames.add("image_url");
        keyNames.add("title");
        keyNames.add("default_on");

        fieldTypes = new ConcurrentHashMap<String, Integer>();

        fieldTypes.put("url", 2);
        fieldTypes.put("image_url", 2);
        fieldTypes.put("title", 2);
        fieldTypes.put("default_on", 6);
    }

    @Override
    public String getTagName() {
        return "ObjNewsfeed";
    }

    @Override
    public List<String> getFieldNames() {
        return keyNames;
    }

    @Override
    public Integer getFieldType(String fieldName) {
        return fieldTypes.get(fieldName);
    }

    /**
     * Leaves exactly one channel, the one passed, and returns true, as ArrayList.add does.
     */
    public boolean setChannel(NewsfeedChannel object) {
        channels.clear();
        return channels.add(object);
    }

    public List<NewsfeedChannel> getChannels() {
        return channels;
    }

    public boolean replaceChannels(Collection<? extends NewsfeedChannel> col) {
        channels.clear();
        return channels.addAll(col);
    }

    public List<NewsfeedCategory> getCategories() {
        return categories;
    }

    public boolean replaceCategories(Collection<? extends NewsfeedCategory> col) {
        categories.clear();
        return categories.addAll(col);
    }

    /**
     * Equal when both url strings match; anything that is not a NewsfeedSource is unequal.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (!(other instanceof NewsfeedSource)) {
            result = false;
        } else {
            NewsfeedSource object = (NewsfeedSource) other;
            result = object.getString("url").equals(getString("url"));
        }

        return result;
    }

    public String getBaseUrl() {
        Uri uri = Uri.parse(getString("url"));
        return uri.getScheme() + "://" + uri.getHost();
    }
}
