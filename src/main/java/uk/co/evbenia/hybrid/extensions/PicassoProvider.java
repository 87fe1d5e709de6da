/*
 * Builds one Picasso on first use from the application context, so an activity passed in is not
 * held. It is synchronized so concurrent first calls share one instance.
 */
package uk.co.evbenia.hybrid.extensions;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * One shared Picasso for the app's image loading.
 */
public class PicassoProvider {
    private static Picasso picasso;

    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
