package uk.co.evbenia.hybrid.application.datamodel.content;

import android.content.Context;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;

/**
 * Service settings (mail server, feedback endpoint, debug words) asked for by key. This build
 * holds no encoded values: each key gives the plain setting configured for this machine in the
 * "key=value" items of R.array.machine_settings, and "" for any key not configured there.
 */
public class EncodedSettings {

    public String decodeValue(String key) {
        Context context = ApplicationContextProvider.getAppContext();
        for (String item : context.getResources().getStringArray(R.array.machine_settings)) {
            if (item.startsWith(key + "=")) {
                return item.substring(key.length() + 1);
            }
        }
        return "";
    }
}
