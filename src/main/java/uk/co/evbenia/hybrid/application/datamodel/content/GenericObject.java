package uk.co.evbenia.hybrid.application.datamodel.content;

import java.util.Collections;
import java.util.List;

/**
 * A free-form payload: every field is a plain string. The app feedback form sends its text in the
 * field "name" (Alert, RequestHandler).
 */
public class GenericObject extends CustomObject {

    @Override
    public String getTagName() {
        return "GenericObject";
    }

    @Override
    public List<String> getFieldNames() {
        return Collections.singletonList("name");
    }

    @Override
    public Integer getFieldType(String name) {
        return 2;
    }
}
