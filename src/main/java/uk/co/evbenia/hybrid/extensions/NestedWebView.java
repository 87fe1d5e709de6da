package uk.co.evbenia.hybrid.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The shop's web view, named in layouts by its full class name; it takes part in nested scrolling. */
public class NestedWebView extends WebView {

    public NestedWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
