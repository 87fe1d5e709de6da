/*
 * A HashMap from each parameter name to its list of values.
 */
package uk.co.evbenia.hybrid.api.networking;

import java.util.HashMap;
import java.util.List;

public class CustomHttpParams extends HashMap<String, List<String>> {
	private static final long serialVersionUID = 1L;
}
