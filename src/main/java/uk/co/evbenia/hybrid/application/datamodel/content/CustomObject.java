/*
 * Stores a model object's values in one Android Bundle keyed by field name, with subclasses
 * supplying the tag name, the list of field names and a numeric type code per field. The typed
 * setters look up that code, convert or reject the value, then call the matching put method, which
 * writes to the bundle without any check. Getters read straight back, with Bundle defaults when a
 * key is absent. toJson and toXml serialise the bundle, toString, toLogString and toDebugString
 * all return the XML form, and equality and hash code are taken from the bundle.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.os.Bundle;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.evbenia.hybrid.application.logging.Logger;

public abstract class CustomObject {
    /**
     * The only state; every put, get, hasField and serialiser works on this bundle.
     */
    private Bundle attributes = new Bundle();

    /**
     * Walks target's field names, not src's keys, so a key src holds but target does not list is
     * left out. Values src lacks (null) are skipped, and the type code comes from target. Example:
     * fields id, name, created typed 1, 2, 5, with src holding id=3 and name="x", gives
     * {"id":3,"name":"x"}.
     */
    public static JSONObject toJson(CustomObject src, CustomObject target) throws JSONException {
        List<String> fields = target.getFieldNames();
        JSONObject result = new JSONObject();
        for(String name: fields) {
            if(src.getValue(name) != null) {
                int type = target.getFieldType(name);
                // ignored (0) and datetime (5) fields are not serialized
                if(!((type == 0) || (type == 5))) {
                    result.put(name, src.getValue(name));
                }
            }
        }

        return result;
    }

    public int getId() {
        // Returns 0 when no id is stored, because Bundle.getInt defaults to 0.
        return getInt("id");
    }

    public String getString(String name) {
        String result = attributes.getString(name);
        // A missing key and a stored null both come back as "", so callers can call equals on the
        // result without a null check.
        if(result == null) {
            return "";
        }
        return attributes.getString(name);
    }

    /** Same as getString. */
    public String getField(String name) {
        return getString(name);
    }

    public abstract String getTagName();
    public abstract List<String> getFieldNames();
    public abstract Integer getFieldType(String name);

    /**
     * Only type 6 accepts a Boolean; any other code is logged and the value dropped.
     */
    public void setBoolean(String name, Boolean value) {
        Integer type = getFieldType(name);
        if(type == null) {
            Logger.log("CustomObject", "Unknown field (name/Boolean): " + name + " not setting!", 16);
        } else {
            switch (type) {
                case 6: {
                    putBooleanValue(name, value);
                }
                break;
                default:
                    Logger.log("CustomObject", "TYPE (name/Boolean) #" + type + " NOT IMPLEMENTED", 16);
            }
        }
    }

    public void putBooleanValue(String name, boolean value) {
        attributes.putBoolean(name, value);
    }

    /**
     * Returns false when the key is absent; the numeric getters below likewise return 0 by Bundle
     * default.
     */
    public boolean getBoolean(String name) {
        return attributes.getBoolean(name);
    }

    public void setDouble(String name, double value) {
        Integer type = getFieldType(name);
        if(type == null) {
            Logger.log("CustomObject", "Unknown field (name/double): " + name + " not setting!", 16);
        } else {
            switch (type) {
                case 4: {
                    putDouble(name, value);
                }
                break;
                default:
                    Logger.log("CustomObject", "TYPE (name/double) #" + type + " NOT IMPLEMENTED", 16);
            }
        }
    }

    public void putDouble(String name, double value) {
        attributes.putDouble(name, value);
    }

    public double getDouble(String name) {
        return attributes.getDouble(name);
    }

    public void setFloat(String name, float value) {
        Integer type = getFieldType(name);
        if(type == null) {
            Logger.log("CustomObject", "Unknown field (name/float): " + name + " not setting!", 16);
        } else {
            switch (type) {
                case 3: {
                    putFloat(name, value);
                }
                break;
                default:
                    Logger.log("CustomObject", "TYPE (name/float) #" + type + " NOT IMPLEMENTED", 16);
            }
        }
    }

    public void putFloat(String name, float value) {
        attributes.putFloat(name, value);
    }

    public float getFloat(String name) {
        return attributes.getFloat(name);
    }

    public void setInt(String name, int value) {
        Integer type = getFieldType(name);
        if(type == null) {
            Logger.log("CustomObject", "Unknown field (name/int): " + name + " not setting!", 16);
        } else {
            switch (type) {
                case 1 : {
                    putInt(name, value);
                }
                break;
                // An int given to a long field (7) is widened and stored as a long, so it must be
                // read back with getLong, not getInt.
                case 7: {
                    putLong(name, value);
                }
                break;
                case 6: {
                    // Turning the int into a Boolean is left to BooleanParser.
                    Boolean boolValue = BooleanParser.intToBoolean(value);
                    putBooleanValue(name, boolValue);
                }
                break;
                default:
                    Logger.log("CustomObject", "TYPE (name/int) #" + type + " NOT IMPLEMENTED", 16);
            }
        }
    }

    public void putInt(String name, int value) {
        attributes.putInt(name, value);
    }

    public int getInt(String name) {
        return attributes.getInt(name);
    }

    public void setLong(String name, long value) {
        Integer type = getFieldType(name);
        if(type == null) {
            Logger.log("CustomObject", "Unknown field (name/int): " + name + " not setting!", 16);
        } else {
            // Stricter than setInt: only long fields (7) are accepted, and an int field (1)
            // rejects a long.
            if(type != 7) {
                Logger.log("CustomObject", "TYPE (name/int) #" + type + " NOT IMPLEMENTED", 16);
            } else {
                putLong(name, value);
            }
        }
    }

    public void putLong(String name, long value) {
        attributes.putLong(name, value);
    }

    public long getLong(String name) {
        return attributes.getLong(name);
    }

    public void setString(String name, String value) {
        // These three literal strings count as no value: the method returns before any type lookup
        // and the field keeps whatever it held.
        if(value != null) {
            if (value.equals("null") ||
                    value.equals("(null)") ||
                    value.equals("False")) {
                return;
            }
        }

        Integer type = getFieldType(name);
        // A null value is logged with the same "Unknown field" text as an unknown name.
        if((type == null) || (value == null)) {
            Logger.log("CustomObject", "Unknown field: " + name + " not setting!", 16);
        } else {
            // 0 ignored, 1 int, 2 string, 3 float, 4 double, 5 datetime, 6 boolean, 7 long
            switch (type) {
                case 0: {
                    // Ignored fields return silently, without a log line.
                    return;
                }
                case 1 : {
                    // An empty string leaves the field unset, and "42" is stored as int 42.
                    // Non-numeric text such as "4x" makes Integer.valueOf throw
                    // NumberFormatException.
                    if((value != null) && (!"".equals(value))) {
                        putInt(name, Integer.valueOf(value));
                    }
                }
                break;
                case 7: {
                    if((value != null) && (!"".equals(value))) {
                        putLong(name, Long.valueOf(value));
                    }
                }
                break;
                case 6: {
                    Boolean boolValue = BooleanParser.stringToBoolean(value);
                    putBooleanValue(name, boolValue);
                }
                break;
                case 2: {
                    putString(name, value);
                }
                break;
                case 3: {
                    // Unlike cases 1 and 7 there is no empty-string check, so "" reaches the
                    // parser and throws NumberFormatException. "2.5" stores 2.5f, and case 4
                    // behaves the same with doubles.
                    putFloat(name, Float.parseFloat(value));
                }
                break;
                case 4: {
                    putDouble(name, Double.parseDouble(value));
                }
                break;
                case 5: {
                    Logger.log("CustomObject", "DATETIME NOT IMPLEMENTED", 16);
                }
                break;
                default:
                    Logger.log("CustomObject", "TYPE #" + type + " NOT IMPLEMENTED", 16);
            }
        }
    }

    /** Same as setString. */
    public void setField(String name, String value) {
        setString(name, value);
    }

    public void putString(String name, String value) {
        attributes.putString(name, value);
    }

    /**
     * True for any key ever written, including keys written through the put methods without type
     * checks.
     */
    public boolean hasField(String name) {
        return attributes.containsKey(name);
    }

    public Object getValue(String name) {
        return attributes.get(name);
    }

    public String toXml() {
        // Attribute order follows the bundle's key set, so it is not fixed between runs.
        Set<String> keySet = attributes.keySet();
        String tagName = getTagName();

        StringBuilder result = new StringBuilder();
        result = result.append("<");
        result = result.append(tagName);

        // Keys are appended as they are, and only values pass through escapeXml. Example: tag
        // "item", id=3, name="a&b" gives <item id="3" name="a&amp;b"/>.
        for(String key : keySet) {
            result.append(" ");
            Object value = attributes.get(key);
            result.append(key);
            result.append("=\"");
            result.append(escapeXml(String.valueOf(value)));
            result.append("\"");
        }

        result.append("/>");
        return result.toString();
    }

    private static String escapeXml(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String toLogString() {
        return toXml();
    }

    public String toDebugString() {
        return toXml();
    }

    @Override
    public String toString() {
        return toXml();
    }

    // Equals & Hash code

    @Override
    public boolean equals(Object o) {
        return (o instanceof CustomObject) && attributes.equals(((CustomObject) o).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }
}
