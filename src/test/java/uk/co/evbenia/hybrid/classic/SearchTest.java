/*
 * Tests the native search panel. The search helper opens the shop, shows the panel and types a
 * query. One test then waits for type-ahead results and opens one of them; the other sends the
 * query with the keyboard's GO action.
 */
package uk.co.evbenia.hybrid.classic;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: typing four letters asks the type-ahead service; a result row opens its page and GO opens the search page. */
public class SearchTest extends ClassicTestBase {

    ListView results() {
        return shop.findViewById(R.id.nativeSearch_lvSearchResult);
    }

    /**
     * Each test starts from its own shop, and setting the text alone starts the lookup without any
     * submit.
     */
    void search(String text) throws Exception {
        openShop(R.id.startup_btnShop);
        shadowOf(shop).clickMenuItem(R.id.action_search);
        ((EditText) shop.findViewById(R.id.nativeSearch_etQueryString)).setText(text);
    }

    @Test
    public void resultsListAndOpen() throws Exception {
        search("helm");
        waitFor(() -> results().isShown());
        idle(100);
        assertEquals(7, results().getAdapter().getCount());
        // Only the laid-out rows are searched by name, so a missing row shows up as the URL
        // assertion failing below.
        for (int i = 0; i < results().getChildCount(); i++) {
            View row = results().getChildAt(i);
            if ("Helmet Pro MIPS".equals(((TextView) row.findViewById(R.id.textSearch_tvName)).getText().toString())) {
                row.findViewById(R.id.layoutTextSearchItem).performClick();
            }
        }
        assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().startsWith(HOME + "/helmet-pro-mips?app=app"));
        assertFalse(shown(R.id.lytNativeSearch));

        // back in the search, deleting all the text takes the old results and the clear icon away
        shadowOf(shop).clickMenuItem(R.id.action_search);
        // Reopening the panel keeps the last results and the clear icon.
        assertTrue(shown(R.id.nativeSearch_lvSearchResult) && shown(R.id.nativeSearch_ivResortTextSearchClear));
        ((EditText) shop.findViewById(R.id.nativeSearch_etQueryString)).setText("");
        assertFalse(shown(R.id.nativeSearch_lvSearchResult) || shown(R.id.nativeSearch_ivResortTextSearchClear));
    }

    @Test
    public void goOpensTheSearchPage() throws Exception {
        search("road shoes");
        ((EditText) shop.findViewById(R.id.nativeSearch_etQueryString)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // GO sends the query in upper case with spaces as plus signs, so "road shoes" becomes
        // s=ROAD+SHOES.
        assertEquals(HOME + "?s=ROAD+SHOES", web().getLastLoadedUrl());
    }
}
