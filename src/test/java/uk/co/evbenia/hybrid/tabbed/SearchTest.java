/*
 * Tests the Search tab's category browser and its type-ahead list. Browser rows are found by their
 * visible text, and their sub-categories are fetched from the stub server. Result rows are read
 * from the ListView adapter as TypeaheadResponse names, and a small MenuItem builder lets a target
 * that the browser does not list still be selected. Steps in each test depend on earlier ones,
 * such as the recent search recorded when a query is submitted.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentSearchesManager;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.UserLoginFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the Search tab's category browser and type-ahead search. */
public class SearchTest extends TabbedTestBase {
    static final String HOME = "http://www.evbenia.co.uk";

    /** The category row showing this name (anywhere in the browser), or null. */
    View row(String name) {
        List<View> found = rows(name);
        // findViewsWithText returns the text views, and the clickable row is taken as the
        // grandparent of the first match.
        return found.isEmpty() ? null : (View) found.get(0).getParent().getParent();
    }

    List<View> rows(String name) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the name, ignoring case, so a
        // short name can also match longer labels.
        shop.findViewById(R.id.navigation_lytCategoryChildren).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    ListView results() {
        return shop.findViewById(R.id.nativeSearch_lvSearchResult);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // Rebuilt from the adapter on every call, so it includes section headings and the trailing
        // empty entry as they stand at that moment.
        for (int i = 0; i < results().getAdapter().getCount(); i++) names.add(((TypeaheadResponse) results().getAdapter().getItem(i)).getString("Name"));
        return names;
    }

    /** Taps the part (result row or button) of the search result row with this name. */
    void tap(String name, int part) {
        // The row is built through the adapter for the name's position, so rows off screen can be
        // tapped too.
        View row = results().getAdapter().getView(names().indexOf(name), null, results());
        row.findViewById(part).performClick();
        idle(100);
    }

    /**
     * A MenuItem of type menu_item whose menu_item_target names the screen that selectCategory
     * should open.
     */
    static MenuItem target(String target) {
        MenuItem item = new MenuItem();
        item.setString("type", "menu_item");
        item.setString("menu_item_target", target);
        return item;
    }

    @Test
    public void categoriesDrillDownThroughTheApiAndMenuTargetsOpenTheirScreens() throws Exception {
        startShop();
        click(R.id.navigation_Search);
        row("Clothing").performClick();
        // Sub-categories arrive from the API, so the test waits until the Jackets row exists.
        waitFor(() -> row("Jackets") != null);
        row("Jackets").performClick();
        waitFor(() -> WebShopFragment.getInstance().isWebShop());
        assertTrue(web().getLastLoadedUrl().startsWith("http://www.shop.example/cycle/clothing/jackets/?app=app"));
        shop.onBackPressed();
        idle(100);
        // The All of row opens the parent category's own page on the home site.
        row("All of Clothing").performClick();
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/cycle/clothing?app=app"));
        shop.onBackPressed();
        idle(100);

        row("Events").performClick();
        assertTrue(EventsSearchFragment.getInstance().isVisible());
        shop.onBackPressed();
        idle(100);
        // Because matching is case-insensitive containment, a count of 1 also shows that no other
        // row's text contains the word.
        assertEquals(1, rows("News").size());
        assertEquals(1, rows("Track my order").size());
        row("News").performClick();
        assertEquals(NewsfeedActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        ShopSearchFragment.getInstance().selectCategory(target("LegalActivity"), false); // UK only, not listed here
        assertEquals(LegalActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        row("Track my order").performClick();
        idle(100);
        // Track my order needs a signed-in user; none is signed in here, so the sign-in screen
        // opens.
        assertTrue(UserLoginFragment.getInstance().isVisible());
    }

    @Test
    public void typeAheadGroupsResultsGoRecordsAndRecentSearchesRerun() throws Exception {
        startShop();
        click(R.id.navigation_Search);
        EditText query = shop.findViewById(R.id.nativeSearch_etQueryString);
        query.requestFocus();
        query.setText("hel");
        waitFor(() -> names().size() > 1);
        // Results come grouped under headings, Products, Brands, Help, Articles and Categories,
        // each followed by its matches, with an empty entry last.
        assertEquals(Arrays.asList("Products", "Helmet Pro MIPS", "Helmet Commuter LED", "Shell Jacket Storm", "Brands", "Helvetic Components",
                "Help", "Help with returns", "Articles", "How to choose a helmet", "Categories", "Helmets", ""), names());

        // Go loads the search with the query in upper case but records it in recent searches as
        // typed.
        query.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(HOME + "?s=HEL", web().getLastLoadedUrl());
        assertEquals("hel", RecentSearchesManager.getInstance().getSearchResults().get(0).getString("Name"));
        shop.onBackPressed();
        idle(100);
        tap("Helmet Pro MIPS", R.id.layoutTextSearchItem);
        assertTrue(web().getLastLoadedUrl().startsWith(HOME + "/helmet-pro-mips?app=app"));
        shop.onBackPressed();
        idle(100);

        query.setText("");
        // An empty query shows the recent searches: a heading, the stored query and a clear row.
        assertEquals(Arrays.asList("Your recent searches", "hel", "Clear recent searches", ""), names());
        tap("hel", R.id.layoutTextSearchItem);
        // Rerunning from recent searches uses the stored lower-case text, unlike the upper-case
        // form used by Go.
        assertEquals(HOME + "?s=hel", web().getLastLoadedUrl());
        shop.onBackPressed();
        idle(100);
        query.setText("");
        // The clear action sits on the row's button part, not on the row itself.
        tap("Clear recent searches", R.id.textSearch_tvButton);
        assertTrue(RecentSearchesManager.getInstance().getSearchResults().isEmpty());

        query.setText("hel");
        // The clear icon appears once the field holds text, and tapping it empties the field.
        assertTrue(shown(R.id.nativeSearch_ivTextSearchClear));
        click(R.id.nativeSearch_ivTextSearchClear);
        assertEquals("", query.getText().toString());
    }

    @Test
    public void aQueryWithoutMatchesHidesTheResults() throws Exception {
        startShop();
        click(R.id.navigation_Search);
        EditText query = shop.findViewById(R.id.nativeSearch_etQueryString);
        query.requestFocus();
        query.setText("hel");
        waitFor(() -> results().getVisibility() == View.VISIBLE);
        query.append("zzq");
        // Results arrive asynchronously, so the test waits for the list to go GONE once the query
        // no longer matches anything.
        waitFor(() -> results().getVisibility() == View.GONE);
    }
}
