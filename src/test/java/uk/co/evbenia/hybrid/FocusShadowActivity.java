package uk.co.evbenia.hybrid;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's ShadowActivity answers getCurrentFocus() from a field that only a test sets; Android answers
 * with the focused view of the window, which the events search boxes' text watchers compare with their
 * focus holder. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class FocusShadowActivity extends ShadowActivity {
    @Implementation
    @Override
    protected View getCurrentFocus() {
        View decor = realActivity.getWindow() == null ? null : realActivity.getWindow().peekDecorView();
        return decor == null ? null : decor.findFocus();
    }
}
