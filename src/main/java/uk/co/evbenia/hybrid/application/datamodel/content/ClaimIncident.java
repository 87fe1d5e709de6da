/*
 * Holds a claim's incident answers, namely type, bike, date, time, location text and report, plus
 * a GPS EventLocation, and keeps a reference to its owning ClaimData. The fields that isComplete
 * requires and the lines that buildDetailsText prints both depend on that claim's
 * insurance_customer answer, so the two stay in step.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class ClaimIncident extends CustomObject {

    private static List<String> fieldNames;
    private static ConcurrentHashMap<String, Integer> fieldTypes;


    static {
        fieldNames = Collections.synchronizedList(new ArrayList<String>());
        fieldNames.add("internal_id");
        fieldNames.add("type");
        fieldNames.add("object");
        fieldNames.add("date");
        fieldNames.add("time");
        fieldNames.add("location_text");
        fieldNames.add("location_correct");
        fieldNames.add("incident_report");

        fieldTypes = new ConcurrentHashMap<String, Integer>();
        fieldTypes.put("internal_id", 2);
        fieldTypes.put("type", 2);
        fieldTypes.put("object", 2);
        fieldTypes.put("date", 2);
        fieldTypes.put("time", 2);
        fieldTypes.put("location_text", 2);
        fieldTypes.put("location_correct", 2);
        fieldTypes.put("incident_report", 2);
    }


    /**
     * Starts as an empty location. persistData serialises it on its own and nests it inside this
     * object's JSON.
     */
    private EventLocation location = new EventLocation();
    private ClaimData claimData;

    public ClaimIncident(ClaimData pClaimData) {
        super();
        claimData = pClaimData;
    }


    /**
     * Every check runs and can only turn the result to false, so their order does not matter. Date
     * and time are always required, object only for a positive insurance customer, and
     * incident_report only for a negative one, so a none answer needs neither. For example, a
     * positive customer with date, time and object filled, but location_correct negative and no
     * location text, is incomplete.
     */
    public boolean isComplete() {
        boolean retValue = true;

        if (ClaimData.POSITIVE_OPTION.equals(claimData.getString("insurance_customer"))) {
            String bike = getString("object");
            if (bike == null || "".equals(bike)) {
                retValue = false;
            }
        }

        if (ClaimData.NEGATIVE_OPTION.equals(claimData.getString("insurance_customer"))) {
            String incidentReport = getString("incident_report");
            if (incidentReport == null || "".equals(incidentReport)) {
                retValue = false;
            }
        }

        String date = getString("date");
        if (date == null || "".equals(date)) {
            retValue = false;
        }

        String time = getString("time");
        if (time == null || "".equals(time)) {
            retValue = false;
        }

        // The at_incident_location answer comes from the claim held by the LegalActivity
        // singleton, not from the claimData field, so that singleton must hold a claim whenever
        // this runs.
        if (ClaimData.NEGATIVE_OPTION.equals(getString("location_correct")) || ClaimData.NEGATIVE_OPTION.equals(
            LegalActivity.getInstance().getClaimData().getString("at_incident_location"))) {
            String locationText = getString("location_text");
            if (locationText == null || "".equals(locationText)) {
                retValue = false;
            }
        }
        return retValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClaimIncident)) {
            return false;
        }
        return ((ClaimIncident)obj).getString("internal_id").equals(getString("internal_id"));
    }

    public EventLocation getLocation() {
        return location;
    }

    @Override
    public Integer getFieldType(String name) {
        return fieldTypes.get(name);
    }

    @Override
    public String getTagName() {
        return "ObjInsClaimIncident";
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * The bike and incident-report lines appear by the same insurance_customer rule as isComplete.
     * Latitude and longitude come from two separate toLatLng calls on the current location.
     */
    public String buildDetailsText() {
        return "INCIDENT DETAILS:" + "\n" + "==============" + "\n\n" +
            bikeText() +
            "Date:" + getString("date") + "\n" +
            "Time:" + getString("time") + "\n" +
            incidentReportText() +
            "Location Text:" + getString("location_text") + "\n" +
            "GPS Location confirmed correct:" + getString("location_correct") + "\n" +
            "GPS Latitude:" + location.toLatLng().latitude + "\n" +
            "GPS Longitude:" + location.toLatLng().longitude;
    }

    public void setLocation(EventLocation location) {
        this.location = location;
    }

    private String incidentReportText() {
        String insuranceCustomer = claimData.getString("insurance_customer");
        if (ClaimData.NEGATIVE_OPTION.equals(insuranceCustomer)) {
            return "Incident Report:" + getString("incident_report") + "\n";
        }
        else {
            return "";
        }
    }

    private String bikeText() {
        String insuranceCustomer = claimData.getString("insurance_customer");
        if (ClaimData.POSITIVE_OPTION.equals(insuranceCustomer)) {
            return "Bike brand and model:" + getString("object") + "\n";
        }
        else {
            return "";
        }
    }


}
