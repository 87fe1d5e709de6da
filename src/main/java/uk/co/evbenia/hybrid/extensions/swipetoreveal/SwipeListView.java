package uk.co.evbenia.hybrid.extensions.swipetoreveal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The event list view, named in layouts by its full class name. */
public class SwipeListView extends ListView {

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
