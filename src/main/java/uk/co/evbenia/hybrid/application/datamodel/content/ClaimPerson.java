/*
 * Holds the claimant's contact fields and a reference to the owning ClaimData. That claim's
 * insurance_customer answer decides whether isComplete requires a postcode and whether
 * buildDetailsText prints one.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClaimPerson extends CustomObject {

    private static List<String> fieldNames;
    private static ConcurrentHashMap<String, Integer> fieldTypes;


    static {
        fieldNames = Collections.synchronizedList(new ArrayList<String>());
        fieldNames.add("internal_id");
        fieldNames.add("name");
        fieldNames.add("postcode");
        fieldNames.add("phone");
        fieldNames.add("email");

        fieldTypes = new ConcurrentHashMap<String, Integer>();
        fieldTypes.put("internal_id", 2);
        fieldTypes.put("name", 2);
        fieldTypes.put("postcode", 2);
        fieldTypes.put("phone", 2);
        fieldTypes.put("email", 2);
    }


    private ClaimData claimData;


    public ClaimPerson(ClaimData pClaimData) {
        super();
        claimData = pClaimData;
    }


    /**
     * Name, phone and email are always required; postcode is required only when the claim's
     * insurance customer answer is positive. A null or empty value counts as missing. For example,
     * a none answer with name, phone and email filled is complete without a postcode.
     */
    public boolean isComplete() {
        boolean retValue = true;
        String firstName = getString("name");
        if (firstName == null || "".equals(firstName)) {
            retValue = false;
        }
        if (ClaimData.POSITIVE_OPTION.equals(claimData.getString("insurance_customer"))) {
            String postCode = getString("postcode");
            if (postCode == null || "".equals(postCode)) {
                retValue = false;
            }
        }
        String phone = getString("phone");
        if (phone == null || "".equals(phone)) {
            retValue = false;
        }
        String email = getString("email");
        if (email == null || "".equals(email)) {
            retValue = false;
        }
        return retValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClaimPerson)) {
            return false;
        }
        return ((ClaimPerson)obj).getString("internal_id").equals(getString("internal_id"));
    }

    /**
     * Ends without a trailing newline so buildEmailBody can join sections with a blank line. The
     * postcode line brings its own newline when it is present.
     */
    public String buildDetailsText() {
        return "PERSONAL DETAILS:" + "\n" + "==============" + "\n\n" +
            "Name:" + getString("name") + "\n" +
            buildPostcodeText() +
            "Phone:" + getString("phone") + "\n" +
            "Email:" + getString("email");
    }

    /**
     * Gives an empty string for any answer other than positive, so the phone line follows the name
     * line directly.
     */
    private String buildPostcodeText() {
        String insuranceCustomer = claimData.getString("insurance_customer");
        if (ClaimData.POSITIVE_OPTION.equals(insuranceCustomer)) {
            return "Postcode:" + getString("postcode") + "\n";
        }
        else {
            return "";
        }
    }


    @Override
    public Integer getFieldType(String name) {
        return fieldTypes.get(name);
    }

    @Override
    public String getTagName() {
        return "ObjInsClaimPerson";
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }


}
