/*
 * Records a search text and the date it was made as two text fields on a CustomObject. The query
 * constructor stamps the current date in server format, and getSelectedDate parses it back with
 * the matching DateUtils method. toTypeaheadResponse turns the search into a typeahead entry. Two
 * searches are equal when their search strings match.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.evbenia.hybrid.application.utils.DateUtils;

public class UserSearch extends CustomObject {

    private static List<String> _FieldNames   = null;

    private static ConcurrentHashMap<String, Integer> _FieldTypes   = null;

    static
    {
        _FieldNames = Collections.synchronizedList(new ArrayList<String>());

        _FieldNames.add("search_string");
        _FieldNames.add("selected_date");

        _FieldTypes = new ConcurrentHashMap<>();

        _FieldTypes.put("search_string", 2);
        _FieldTypes.put("selected_date", 2);
    }

    @Override
    public Integer getFieldType(String fieldName) {
        return _FieldTypes.get(fieldName);
    }


    public UserSearch() {
        super();
    }

    public UserSearch(String queryString) {
        super();
        setString("search_string", queryString);
        // Stored as text through formatServerDate so that getSelectedDate can read it back with
        // parseServerDate.
        setString("selected_date", DateUtils.formatServerDate(new Date()));
    }

    @Override
    public String getTagName() {
        return "ObjUserSearch";
    }

    @Override
    public List<String> getFieldNames() {
        return _FieldNames;
    }

    public Date getSelectedDate()
    {
        String selectedDateStr = this.getString("selected_date");

        return DateUtils.parseServerDate(selectedDateStr);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof UserSearch)) return false;

        UserSearch other = (UserSearch)obj;

        String thisSearch = this.getString("search_string");
        String otherSearch = other.getString("search_string");

        // The match is exact and case-sensitive, and this object's search_string is the receiver,
        // so it must be set.
        return  thisSearch.equals(otherSearch);
    }

    /**
     * Builds an entry with Type "Ajax" and display_type "child"; logo, pdid and Slug stay unset
     * and no parent is attached.
     */
    public TypeaheadResponse toTypeaheadResponse() {
        TypeaheadResponse tr = new TypeaheadResponse();
        tr.setString("Name", getString("search_string"));
        tr.setString("display_type", "child");
        tr.setString("Type", "Ajax");

        return tr;
    }
}
