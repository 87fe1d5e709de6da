/*
 * One feed entry stored as string fields under the RSS and Atom names an entry may use, linked to
 * its NewsfeedChannel. getPubDate, getImageUrl and getContent each try a fixed list of keys and
 * return the first non-empty value. Relative image sources are resolved through the channel, then
 * its feed, then the feed's base URL, so the channel should be linked to a source with a "url"
 * before getImageUrl is called. Two entries are equal when their links match.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL") public class NewsfeedItem extends CustomObject {
    /**
     * Defaults to a new channel whose feed is an empty NewsfeedSource, so getChannel().getFeed()
     * is non-null even before setChannel.
     */
    private NewsfeedChannel channel = new NewsfeedChannel();

    private static List<String> keyNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> fieldTypes;

    static {
        keyNames.add("title");
        keyNames.add("link");
        keyNames.add("description");
        keyNames.add("author");
        keyNames.add("enclosure");
        keyNames.add("guid");
        keyNames.add("pubDate");
        keyNames.add("pubdate");
        keyNames.add("published");
        keyNames.add("lastBuildDate");
        keyNames.add("encoded");
        keyNames.add("category");
        keyNames.add("creator");
        keyNames.add("content");
        keyNames.add("updated");
        keyNames.add("published");
        keyNames.add("summary");
        keyNames.add("content");
        keyNames.add("src");

        fieldTypes = new ConcurrentHashMap<String, Integer>();

        fieldTypes.put("title", 2);
        fieldTypes.put("link", 2);
        fieldTypes.put("description", 2);
        fieldTypes.put("author", 2);
        fieldTypes.put("enclosure", 2);
        fieldTypes.put("guid", 2);
        fieldTypes.put("pubDate", 2);
        fieldTypes.put("pubdate", 2);
        fieldTypes.put("published", 2);
        fieldTypes.put("lastBuildDate", 2);
        fieldTypes.put("encoded", 2);
        fieldTypes.put("category", 2);
        fieldTypes.put("creator", 2);
        fieldTypes.put("content", 2);
        fieldTypes.put("updated", 2);
        fieldTypes.put("published", 2);
        fieldTypes.put("summary", 2);
        fieldTypes.put("content", 2);
        fieldTypes.put("src", 2);
    }

    @Override
    public String getTagName() {
        return "item";
    }

    @Override
    public List<String> getFieldNames() {
        return keyNames;
    }

    @Override
    public Integer getFieldType(String fieldName) {
        return fieldTypes.get(fieldName);
    }

    public void setChannel(NewsfeedChannel object) {
        this.channel = object;
    }

    public NewsfeedChannel getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (!(other instanceof NewsfeedItem)) {
            result = false;
        } else {
            NewsfeedItem object = (NewsfeedItem) other;
            result = object.getString("link").equals(getString("link"));
        }

        return result;
    }

    /**
     * Tries pubDate, then pubdate, then published; when all are missing or empty, it returns the
     * value of published, which may be null or "".
     */
    public String getPubDate() {
        String result = getString("pubDate");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        result = getString("pubdate");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        result = getString("published");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        return result;
    }

    /**
     * Anything not starting with "http" (which also covers "https") is joined to the feed's base
     * URL, or only to its scheme when it starts with "//". "img/a.jpg" becomes base + "/img/a.jpg",
     * and "/a.jpg" becomes base + "/a.jpg".
     */
    private String resolveUrl(String url) {
        String result = url;

        if (!url.startsWith("http")) {
            String base = getChannel().getFeed().getBaseUrl();
            if (url.startsWith("//")) {
                result = base.substring(0, base.indexOf(':') + 1) + url;
            } else if (!url.startsWith("/")) {
                result = base + "/" + url;
            } else {
                result = base + url;
            }
        }
        return result;
    }

    /**
     * Only "src" is resolved against the feed; "content" and "enclosure" are returned as stored.
     * When all three are missing or empty, the enclosure value is returned, which is null or "".
     */
    public String getImageUrl() {
        String result = getString("src");

        if ((result != null) && !("".equals(result))) {
            return resolveUrl(result);
        }

        result = getString("content");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        result = getString("enclosure");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        return result;
    }

    /**
     * Tries encoded, then description, then content; "content" is also the second choice in
     * getImageUrl, so one stored value can feed both methods.
     */
    public String getContent() {
        String result = getString("encoded");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        result = getString("description");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        result = getString("content");

        if ((result != null) && !("".equals(result))) {
            return result;
        }

        return result;
    }
}
