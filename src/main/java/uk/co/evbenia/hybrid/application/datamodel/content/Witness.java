/*
 * Holds one witness's name and phone with no link back to a claim. ClaimData keeps a list of
 * these, checks each with isComplete, numbers them in the email text and serialises them into a
 * JSON array.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Witness extends CustomObject {

    private static List<String> fieldNames;
    private static ConcurrentHashMap<String, Integer> fieldTypes;


    static {
        fieldNames = Collections.synchronizedList(new ArrayList<String>());
        fieldNames.add("internal_id");
        fieldNames.add("name");
        fieldNames.add("phone");

        fieldTypes = new ConcurrentHashMap<String, Integer>();
        fieldTypes.put("internal_id", 2);
        fieldTypes.put("name", 2);
        fieldTypes.put("phone", 2);
    }


    @Override
    public Integer getFieldType(String name) {
        return fieldTypes.get(name);
    }

    @Override
    public String getTagName() {
        return "ObjInsClaimWitness";
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    public boolean isComplete() {
        boolean retValue = true;
        String firstName = getString("name");
        if (firstName == null || "".equals(firstName)) {
            retValue = false;
        }
        String phone = getString("phone");
        if (phone == null || "".equals(phone)) {
            // a missing phone makes the witness incomplete
            retValue = false;
        }
        return retValue;
    }

    /**
     * True when the name or the phone holds text; rows with neither are not kept.
     */
    public boolean hasData() {
        // A null name or phone is not equal to the empty string, so it counts toward true here;
        // only two empty strings give false.
        return !"".equals(getString("name")) || !"".equals(getString("phone"));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Witness)) {
            return false;
        }
        return ((Witness)obj).getString("internal_id").equals(getString("internal_id"));
    }

    /**
     * The caller supplies the number, and ClaimData passes the list position plus one. No trailing
     * newline is added.
     */
    public String toDisplayText(int iteration) {
        return "WITNESS " + iteration + ":" + "\n" +
            "Name:" + getString("name") + "\n" +
            "Phone:" + getString("phone");
    }


}
