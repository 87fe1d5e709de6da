/*
 * A feed channel stored as string fields (code 2) under RSS and Atom style keys, holding its items
 * and the NewsfeedSource it came from. addItem drops an item whose link equals one already held,
 * since NewsfeedItem.equals compares links. The channel itself counts as equal to another channel
 * with the same link.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL") public class NewsfeedChannel extends CustomObject {
    private List<NewsfeedItem> items = new ArrayList<>();
    /**
     * Starts as an empty NewsfeedSource, so getFeed returns a non-null value until setFeed is
     * called; NewsfeedItem.resolveUrl reads this feed's base URL.
     */
    private NewsfeedSource feed = new NewsfeedSource();

    private static List<String> keyNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> fieldTypes;

    static {
        keyNames.add("title");
        keyNames.add("link");
        keyNames.add("description");
        keyNames.add("language");
        keyNames.add("link");
        keyNames.add("pubDate");
        keyNames.add("pubdate");
        keyNames.add("lastBuildDate");
        keyNames.add("subtitle");
        keyNames.add("updated");
        keyNames.add("id");

        fieldTypes = new ConcurrentHashMap<String, Integer>();

        fieldTypes.put("title", 2);
        fieldTypes.put("link", 2);
        fieldTypes.put("description", 2);
        fieldTypes.put("language", 2);
        fieldTypes.put("link", 2);
        fieldTypes.put("pubDate", 2);
        fieldTypes.put("pubdate", 2);
        fieldTypes.put("lastBuildDate", 2);
        fieldTypes.put("subtitle", 2);
        fieldTypes.put("updated", 2);
        fieldTypes.put("id", 2);
    }

    @Override
    public String getTagName() {
        return "channel";
    }

    @Override
    public List<String> getFieldNames() {
        return keyNames;
    }

    @Override
    public Integer getFieldType(String fieldName) {
        return fieldTypes.get(fieldName);
    }

    public void setFeed(NewsfeedSource object) {
        this.feed = object;
    }

    public NewsfeedSource getFeed() {
        return feed;
    }

    /**
     * The contains check scans the whole list with NewsfeedItem.equals, so only the first item for
     * each link is kept and each add takes time linear in the item count.
     */
    public void addItem(NewsfeedItem object) {
        if (!items.contains(object)) {
            items.add(object);
        }
    }

    public List<NewsfeedItem> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (!(other instanceof NewsfeedChannel)) {
            result = false;
        } else {
            NewsfeedChannel object = (NewsfeedChannel) other;
            result = object.getString("link").equals(getString("link"));
        }

        return result;
    }
}
