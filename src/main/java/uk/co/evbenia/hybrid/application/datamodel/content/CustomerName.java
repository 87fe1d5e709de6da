package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.Arrays;
import java.util.List;

/**
 * The customer's name as the login response gives it (its "CustomerName" JSON).
 */
public class CustomerName extends CustomObject {
    private static final List<String> keyNames = Arrays.asList("Title", "FirstName", "Surname");

    @Override
    public String getTagName() {
        return "ObjCustomerName";
    }

    @Override
    public List<String> getFieldNames() {
        return keyNames;
    }

    @Override
    public Integer getFieldType(String name) {
        return keyNames.contains(name) ? 2 : null;
    }
}
