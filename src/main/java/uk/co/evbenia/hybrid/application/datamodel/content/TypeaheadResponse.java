/*
 * Represents one typeahead suggestion as six text fields on a CustomObject, with an optional
 * parent suggestion. Equality joins Name, Type and Slug into one string. isTypeEqual checks the
 * parent's Type when a parent is set, so a child entry is classed by its parent.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TypeaheadResponse extends CustomObject {

    private static List<String> _FieldNames   = null;

    private static ConcurrentHashMap<String, Integer> _FieldTypes   = null;

    /**
     * Null for a top-level suggestion; setParent assigns it.
     */
    private TypeaheadResponse parent = null;

    static
    {
        _FieldNames = Collections.synchronizedList(new ArrayList<String>());

        _FieldNames.add("logo");
        _FieldNames.add("Name");
        _FieldNames.add("pdid");
        _FieldNames.add("Slug");
        _FieldNames.add("display_type");
        _FieldNames.add("Type");


        _FieldTypes = new ConcurrentHashMap<>();

        _FieldTypes.put("logo", 2);
        _FieldTypes.put("Name", 2);
        _FieldTypes.put("pdid", 2);
        _FieldTypes.put("Slug", 2);
        _FieldTypes.put("display_type", 2);
        _FieldTypes.put("Type", 2);
    }

    @Override
    public Integer getFieldType(String fieldName) {
        return _FieldTypes.get(fieldName);
    }

    public void setParent(TypeaheadResponse parent) {
        this.parent = parent;
    }

    @Override
    public String getTagName() {
        return "typeahead_response";
    }

    @Override
    public List<String> getFieldNames() {
        return _FieldNames;
    }

    public TypeaheadResponse getParent() {
        return parent;
    }

    @Override
    public boolean equals(final Object obj) {
        // Any object that is not a TypeaheadResponse, including null, gives false.
        if (!(obj instanceof TypeaheadResponse)) return false;

        TypeaheadResponse other = (TypeaheadResponse)obj;

        String currFields = other.getString("Name") + other.getString("Type") + other.getString("Slug");
        String thisFields = getString("Name") + getString("Type") + getString("Slug");

        return  thisFields.equals(currFields);
    }

    /**
     * The given type is the receiver of equals, so it must not be null. When a parent exists, this
     * entry's own Type is ignored.
     */
    public boolean isTypeEqual(String type)
    {
        if (parent == null) {
            return type.equals(getString("Type"));
        } else {
            return type.equals(parent.getString("Type"));
        }
    }
}
