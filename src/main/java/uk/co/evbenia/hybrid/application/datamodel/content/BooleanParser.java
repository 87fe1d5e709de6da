/*
 * Converts ints and strings to Boolean: for ints only 1 is true, and strings accept 0, 1, true or
 * false after trimming.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

public class BooleanParser
{

    public static Boolean intToBoolean(int data)
    {
        return (data == 1);
    }

    public static Boolean stringToBoolean(String data)
    {
        data = data.trim();

        if (data.equals("0"))
            return false;
        if (data.equals("1"))
            return true;
        if (data.equals("true"))
            return true;
        if (data.equals("false"))
            return false;

        // Other text goes to parseBoolean, so "TRUE" gives true and "yes" gives false.
        return Boolean.parseBoolean(data);
    }
}
