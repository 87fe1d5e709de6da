package uk.co.evbenia.hybrid.network;

import android.content.Context;

import com.contentful.java.cda.CDAClient;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;

/**
 * The one Contentful delivery client of the app. It is built once, so a change of preview mode
 * takes effect after a restart.
 */
public final class ContentfulClient {

    /** The account email that switches the app to preview content. */
    private static final String PREVIEW_EMAIL = "contentfulpreview";

    private static CDAClient client;

    private ContentfulClient() {
    }

    public static synchronized CDAClient getClient() {
        if (client == null) {
            Context context = ApplicationContextProvider.getAppContext();
            boolean preview = isPreviewMode();
            CDAClient.Builder builder = CDAClient.builder()
                    .setSpace(context.getString(R.string.contentful_space_id));
            if (preview) {
                builder.preview().setToken(context.getString(R.string.contentful_preview_token))
                        .setEndpoint(context.getString(R.string.contentful_preview_endpoint));
            } else {
                builder.setToken(context.getString(R.string.contentful_delivery_token))
                        .setEndpoint(context.getString(R.string.contentful_endpoint));
            }
            client = builder.build();
        }
        return client;
    }

    public static boolean isPreviewMode() {
        return PREVIEW_EMAIL.equals(AppUser.getInstance().getString("email"));
    }
}
