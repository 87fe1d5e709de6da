/*
 * Holds the top-level answers of an insurance claim as named string fields and owns its person,
 * incident, involved-person, witness and photo parts. Each part is built with a reference back to
 * this claim, so its checks and text can read the claim's insurance_customer answer. The
 * completeness checks and canSubmit combine the parts' rules to decide whether the claim can be
 * submitted. buildEmailBody assembles plain text from every part. persistData and
 * loadPersistedData save and restore the whole tree as nested JSON in one stored preference.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.data.parsers.JsonObjectParser;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;

public class ClaimData extends CustomObject {

    /**
     * These three values are read from string resources once, when the class is first loaded, so
     * the app context must be available before anything touches ClaimData. Every yes/no answer in
     * the parts is compared against these same values.
     */
    public static final String POSITIVE_OPTION = ApplicationContextProvider.getAppContext()
        .getString(R.string.str_choice_option_positive);
    public static final String NEGATIVE_OPTION = ApplicationContextProvider.getAppContext()
        .getString(R.string.str_choice_option_negative);
    public static final String NONE_OPTION = ApplicationContextProvider.getAppContext()
        .getString(R.string.str_choice_option_none);


    /**
     * The order of names here is the field list that getFieldNames reports. fieldTypes gives each
     * field a code: submission_status alone has code 1 and every other field has 2.
     */
    private static List<String> fieldNames;
    private static ConcurrentHashMap<String, Integer> fieldTypes;


    static {
        fieldNames = Collections.synchronizedList(new ArrayList<String>());
        fieldNames.add("internal_id");
        fieldNames.add("claim_type");
        fieldNames.add("evidence");
        fieldNames.add("involved_person");
        fieldNames.add("witness");
        fieldNames.add("truthful");
        fieldNames.add("at_incident_location");
        fieldNames.add("insurance_customer");
        fieldNames.add("submission_status");

        fieldTypes = new ConcurrentHashMap<String, Integer>();
        fieldTypes.put("internal_id", 2);
        fieldTypes.put("claim_type", 2);
        fieldTypes.put("evidence", 2);
        fieldTypes.put("involved_person", 2);
        fieldTypes.put("witness", 2);
        fieldTypes.put("truthful", 2);
        fieldTypes.put("at_incident_location", 2);
        fieldTypes.put("insurance_customer", 2);
        fieldTypes.put("submission_status", 1);
    }


    /**
     * Each part is created with this claim as its back-reference, so a new claim starts with
     * empty, non-null parts and empty witness and photo lists.
     */
    private ClaimPerson personal = new ClaimPerson(this);
    private ClaimIncident incident = new ClaimIncident(this);
    private ArrayList<String> photoPaths = new ArrayList<String>();
    private InvolvedPerson involvedPerson = new InvolvedPerson(this);
    private ArrayList<Witness> witnesses = new ArrayList<Witness>();


    /**
     * Only an exact positive insurance_customer answer picks the first subject. A negative, none
     * or unset answer gives the second.
     */
    public String getSubject() {
        String insuranceCustomer = getString("insurance_customer");
        if (POSITIVE_OPTION.equals(insuranceCustomer)) {
            return "New Northbike Insurance Claim";
        } else {
            return "Northbike Legal 5 Submission from App";
        }

    }

    /**
     * Sections are joined by blank lines in a fixed order: claim summary, personal, incident, then
     * the involved person, witnesses and image names, each added only when its yes/no answer
     * equals the positive option. For example, with involved_person negative and witness positive,
     * the text runs summary, personal, incident, witnesses.
     */
    public String buildEmailBody() {
        String claimText = buildClaimDetails();
        claimText += "\n\n" + personal.buildDetailsText();
        claimText += "\n\n" + incident.buildDetailsText();
        if (POSITIVE_OPTION.equals(getString("involved_person"))) {
            claimText += "\n\n" + involvedPerson.buildDetailsText();
        }
        if (POSITIVE_OPTION.equals(getString("witness"))) {
            claimText += "\n\n" + "WITNESSES" + "\n=========\n\n" +
                buildWitnessesText();
        }
        if (POSITIVE_OPTION.equals(getString("evidence"))) {
            claimText += "\n\n" + "IMAGE FILES" + "\n===========\n\n" +
                buildPhotosText();
        }
        return claimText;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClaimData)) {
            return false;
        }
        return ((ClaimData)obj).getString("internal_id").equals(getString("internal_id"));
    }

    public ClaimPerson getPersonal() {
        return personal;
    }

    public ClaimIncident getIncident() {
        return incident;
    }

    /**
     * Returns the live list, not a copy. Paths added through it change what persistData saves and
     * what buildPhotosText lists.
     */
    public ArrayList<String> getPhotos() {
        return photoPaths;
    }

    public InvolvedPerson getInvolvedPerson() {
        return involvedPerson;
    }

    public ArrayList<Witness> getWitnesses() {
        return witnesses;
    }


    /**
     * Builds one JSON object from the claim's own fields, the person, the incident with its
     * location nested under ObjEventLocation, the involved person, a witness array and a
     * photo-path array. Null witness JSON and null paths are skipped, so the stored arrays can be
     * shorter than the lists in memory. On a JSONException the error is only logged and the value
     * stored earlier stays.
     */
    public void persistData() {
        try {
            JSONObject personJson = ClaimPerson.toJson(personal, new ClaimPerson(this));
            JSONObject incidentJson = ClaimIncident.toJson(incident, new ClaimIncident(this));
            JSONObject locationJson = EventLocation.toJson(incident.getLocation(), new EventLocation());
            incidentJson.put("ObjEventLocation", locationJson);
            JSONObject involvedJson = InvolvedPerson.toJson(involvedPerson, new InvolvedPerson(this));
            JSONObject witnessJson;
            JSONArray witnessArray = new JSONArray();
            for (int i=0; i<witnesses.size(); i++) {
                witnessJson = Witness.toJson(witnesses.get(i), new Witness());
                if (witnessJson != null) {
                    witnessArray.put(witnessJson);
                }
            }
            JSONArray photoArray = new JSONArray();
            for (int i=0; i<photoPaths.size(); i++) {
                String path = photoPaths.get(i);
                if (path != null) {
                    photoArray.put(path);
                }
            }
            JSONObject masterObj = ClaimData.toJson(this, new ClaimData());
            if (personJson != null) {
                masterObj.put("ObjInsClaimPerson", personJson);
            }
            if (incidentJson != null) {
                masterObj.put("ObjInsClaimIncident", incidentJson);
            }
            if (involvedJson != null) {
                masterObj.put("ObjInsClaimInvolvedPerson", involvedJson);
            }
            masterObj.put("ObjInsClaimWitness", witnessArray);
            masterObj.put("photos", photoArray);
            String data = masterObj.toString();
            Logger.log("Claim detail:", data, 21);
            DataStore.setPreference("ObjInsClaim", "persistedData", data);
        }
        catch (JSONException e) {
            Logger.log("ObjInsClaim", "persistData() failed: " + e.getMessage(), 16);
        }
    }

    /**
     * Passes the stored text to the shared parser, which builds a new ClaimData; this instance is
     * not changed. Returns null when nothing is stored, when the stored value is the empty string
     * that clearPersistedData leaves, or when parsing throws.
     */
    public ClaimData loadPersistedData() {
        String data = DataStore.getPreference("ObjInsClaim", "persistedData");
        if (data != null && !"".equals(data)) {
            ClaimData retValue = null;
            try {
                retValue = JsonObjectParser.getInstance().parseInsuranceClaim(data);
            } catch (JSONException e) {
                Logger.log("ObjInsClaim", "loadPersistedData(): " + e.getMessage(), 11);
            }
            return retValue;
        }
        else {
            return null;
        }
    }

    /**
     * Writes an empty string instead of removing the key; loadPersistedData treats that as no
     * saved claim.
     */
    public void clearPersistedData() {
        DataStore.setPreference("ObjInsClaim", "persistedData", "");
    }


    /**
     * Numbers witnesses from 1 in list order and puts a blank line between entries. An empty list
     * gives an empty string.
     */
    private String buildWitnessesText() {
        String partialResult = "";
        for (int i=0; i<witnesses.size(); i++) {
            Witness anyWitness = witnesses.get(i);
            if (!"".equals(partialResult)) {
                partialResult += "\n\n";
            }
            partialResult += anyWitness.toDisplayText(i+1);
        }
        return partialResult;
    }

    /**
     * Lists only the last part of each photo path, one per line. For example, /x/y/img1.jpg
     * becomes img1.jpg.
     */
    private String buildPhotosText() {
        String partialResult = "";
        for (int i=0; i<photoPaths.size(); i++) {
            String path = photoPaths.get(i);
            File photoFile = new File(path);
            String photoName = photoFile.getName();
            if (!"".equals(partialResult)) {
                partialResult += "\n";
            }
            partialResult += photoName;
        }
        return partialResult;
    }

    public boolean isPersonComplete() {
        return personal.isComplete();
    }

    public boolean isIncidentComplete() {
        // Incident completeness also needs the involved-person section, so a missing third-party
        // phone leaves the incident step incomplete.
        return incident.isComplete() && isInvolvedComplete();
    }

    public boolean isEvidenceComplete() {
        // Complete when the answer is that there is no evidence, or when at least one photo path
        // is held. A positive or unset answer with no photos is incomplete.
        return NEGATIVE_OPTION.equals(getString("evidence")) || photoPaths.size() > 0;
    }

    /**
     * A negative witness answer is complete at once. Otherwise the result starts false and each
     * witness sets it in turn, stopping at the first incomplete one. So an empty list with any
     * non-negative answer is incomplete.
     */
    public boolean isWitnessComplete() {
        boolean retValue = NEGATIVE_OPTION.equals(getString("witness"));

        if (!retValue) {
            // every witness in the list must be complete
            for (int i = 0; i < witnesses.size(); i++) {
                Witness anyWitness = witnesses.get(i);
                retValue = anyWitness.isComplete();
                if (!retValue) {
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * A negative involved_person answer skips the check. Any other answer, including unset, needs
     * the involved person's name and phone.
     */
    public boolean isInvolvedComplete() {
        if (NEGATIVE_OPTION.equals(getString("involved_person"))) {
            return true;
        }
        return involvedPerson.isComplete();
    }

    /**
     * Blocked by a negative truthful answer. Evidence and witness completeness play no part here.
     */
    public boolean canSubmit() {
        if (NEGATIVE_OPTION.equals(getString("truthful"))) {
            return false;
        }
        return isPersonComplete() && isIncidentComplete() && isInvolvedComplete();
    }

    /**
     * Runs the same section checks as canSubmit but is true only when truthful is negative or
     * none. A positive answer makes this false even when canSubmit is true.
     */
    public boolean canSubmitWithTruthOrNone() {
        return isPersonComplete() && isIncidentComplete() && isInvolvedComplete() &&
            (
                NEGATIVE_OPTION.equals(getString("truthful")) ||
                NONE_OPTION.equals(getString("truthful"))
            );
    }

    /**
     * True only when submission_status reads exactly 4.
     */
    public boolean isSubmitted() {
        int submissionStatus = getInt("submission_status");

        return 4 == submissionStatus;
    }

    public String getClaimType() {
        return getString("claim_type");
    }

    @Override
    public Integer getFieldType(String name) {
        return fieldTypes.get(name);
    }

    @Override
    public String getTagName() {
        return "ObjInsClaim";
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * Yes/no answers are printed as stored. The submission time is the moment the text is built,
     * formatted by DateUtils; it is not a stored value.
     */
    private String buildClaimDetails() {
        return "CLAIM DETAILS:" + "\n" + "==============" + "\n\n" +
            "Type of Claim:" + getString("claim_type") + "\n" +
            "Insurance customer:" + getString("insurance_customer") + "\n" +
            "Evidence available:" + getString("evidence") + "\n" +
            "Third Party involved:" + getString("involved_person") + "\n" +
            "Witnesses:" + getString("witness") + "\n" +
            "Still at incident location:" + getString("at_incident_location") + "\n" +
            "Truthful:" + getString("truthful") + "\n" +
            "Claim submission date (local):" + DateUtils.formatServerDate(new Date());
    }

    public void setPerson(ClaimPerson pers) {
        this.personal = pers;
    }

    public void setIncident(ClaimIncident incident) {
        this.incident = incident;
    }

    /**
     * Copies the elements into the existing list instead of taking the argument itself, so
     * references obtained earlier from getPhotos stay live. setWitnesses below follows the same
     * rule.
     */
    public void setPhotos(ArrayList<String> photoPaths) {
        this.photoPaths.clear();
        this.photoPaths.addAll(photoPaths);
    }

    public void setWitnesses(ArrayList<Witness> witnesses) {
        this.witnesses.clear();
        this.witnesses.addAll(witnesses);
    }

    public void setInvolvedPerson(InvolvedPerson involvedPerson) {
        this.involvedPerson = involvedPerson;
    }


}
