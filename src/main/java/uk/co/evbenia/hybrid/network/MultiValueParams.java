package uk.co.evbenia.hybrid.network;

import uk.co.evbenia.hybrid.api.networking.CustomHttpParams;

/**
 * Multipart form values: one name can carry several values.
 */
public class MultiValueParams extends CustomHttpParams {
	private static final long serialVersionUID = 1L;
}
