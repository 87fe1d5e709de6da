/*
 * Holds the third-party details of a claim and checks that enough of them are filled in. ClaimData
 * decides through its involved_person answer whether this part is checked or printed at all.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class InvolvedPerson extends CustomObject {

    private static List<String> fieldNames;
    private static ConcurrentHashMap<String, Integer> fieldTypes;


    static {
        fieldNames = Collections.synchronizedList(new ArrayList<String>());
        fieldNames.add("internal_id");
        fieldNames.add("name");
        fieldNames.add("phone");
        fieldNames.add("reg_nbr");
        fieldNames.add("insurer");
        fieldNames.add("claim_nbr");
        fieldNames.add("involvement_text");

        fieldTypes = new ConcurrentHashMap<String, Integer>();
        fieldTypes.put("internal_id", 2);
        fieldTypes.put("name", 2);
        fieldTypes.put("phone", 2);
        fieldTypes.put("reg_nbr", 2);
        fieldTypes.put("insurer", 2);
        fieldTypes.put("claim_nbr", 2);
        fieldTypes.put("involvement_text", 2);
    }


    private ClaimData claimData;


    public InvolvedPerson(ClaimData pClaimData) {
        super();
        claimData = pClaimData;
    }

    /**
     * Only name and phone are required; registration, insurer, claim number and involvement text
     * may stay empty.
     */
    public boolean isComplete() {
        boolean retValue = true;
        String firstName = getString("name");
        if (firstName == null || "".equals(firstName)) {
            retValue = false;
        }
        String phone = getString("phone");
        if (phone == null || "".equals(phone)) {
            retValue = false;
        }
        return retValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InvolvedPerson)) {
            return false;
        }
        // Two involved persons match on internal_id only.
        return ((InvolvedPerson)obj).getString("internal_id").equals(getString("internal_id"));
    }

    /**
     * Built from internal_id, the same field that equals compares, so equal objects get the same
     * hash. A null id hashes to 0.
     */
    @Override
    public int hashCode() {
        String id = getString("internal_id");
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public Integer getFieldType(String name) {
        return fieldTypes.get(name);
    }

    @Override
    public String getTagName() {
        return "ObjInsClaimInvolvedPerson";
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * Prints every field whether or not it is filled, so an unset field appears as whatever
     * getString returns for it. The last line has no newline, leaving the separator to
     * buildEmailBody.
     */
    public String buildDetailsText() {
        return "INVOLVED PERSON:" + "\n" + "==============" + "\n\n" +
            "Name:" + getString("name") + "\n" +
            "Phone:" + getString("phone") + "\n" +
            "Registration number:" + getString("reg_nbr") + "\n" +
            "Insurer:" + getString("insurer") + "\n" +
            "Claim Number:" + getString("claim_nbr") + "\n" +
            "Involvement:" + getString("involvement_text");
    }


}
