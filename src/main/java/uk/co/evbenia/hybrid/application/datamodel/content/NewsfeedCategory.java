/*
 * A newsfeed category held as CustomObject fields: "id" with type code 1, "title" and "image_url"
 * with code 2, under the tag name "ObjNewsfeedCategory".
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL") public class NewsfeedCategory extends CustomObject {
    /**
     * The key list and the type map are static, so every category shares one copy.
     */
    private static List<String> keyNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> fieldTypes;

    static {
        keyNames.add("id");
        keyNames.add("title");
        keyNames.add("image_url");

        fieldTypes = new ConcurrentHashMap<String, Integer>();

        fieldTypes.put("id", 1);
        fieldTypes.put("title", 2);
        fieldTypes.put("image_url", 2);
    }

    @Override
    public String getTagName() {
        return "ObjNewsfeedCategory";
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
     * Equal when both getId() results compare equal with ==; anything that is not a
     * NewsfeedCategory, including null, is unequal.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (!(other instanceof NewsfeedCategory)) {
            result = false;
        } else {
            NewsfeedCategory object = (NewsfeedCategory) other;
            result = object.getId() == getId();
        }

        return result;
    }
}
