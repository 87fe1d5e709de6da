package uk.co.evbenia.hybrid.tabbed;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentSearchesManager;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the Search tab's category browser and type-ahead search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends TabbedTestBase {

    List<String> rows(int id) {
        LinearLayout list = shop.findViewById(id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView one = list.getChildAt(i).findViewById(R.id.navBrowserCategory_tvLevelOneButton);
            TextView child = list.getChildAt(i).findViewById(R.id.navBrowserCategory_tvLevelChildButton);
            names.add((one.getVisibility() == View.VISIBLE ? one : child).getText().toString());
        }
        return names;
    }

    View row(String name) {
        LinearLayout list = shop.findViewById(R.id.navigation_lytCategoryChildren);
        for (TextView t : new TextView[0]) { }
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return ((View) found.get(0).getParent().getParent());
    }

    @Test
    public void categoryBrowserDrillsDownThroughTheApi() throws Exception {
        startShop();
        click(R.id.navigation_Search);
        System.out.println("ROWS " + rows(R.id.navigation_lytCategoryChildren));
        LinearLayout ll = shop.findViewById(R.id.navigation_lytCategoryChildren);
        System.out.println("FRAG " + uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment.getInstance() + " ll " + ll + " count " + (ll == null ? -1 : ll.getChildCount()) + " frags " + shop.getSupportFragmentManager().getFragments());
        uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment.getInstance().loadCategories();
        System.out.println("AFTER " + ll.getChildCount());
        idle(1000);
        System.out.println("AFTER2 " + ll.getChildCount());
        uk.co.evbenia.hybrid.application.datamodel.content.MenuItem2 root = uk.co.evbenia.hybrid.application.datamodel.store.MenuStore.getInstance().buildNavigation("TabbedHybridActivity");
        System.out.println("ROOT " + root + " country " + uk.co.evbenia.hybrid.application.datamodel.content.AppUser.getInstance().getString2("country"));
        System.out.println("ROOT children " + root.getChildren().size() + " forCountry " + root.getChildrenForCountry().size() + " top " + uk.co.evbenia.hybrid.application.datamodel.store.MenuStore.getInstance().getRootItem().getChildren().size());
        row("Clothing").performClick();
        waitFor(() -> rows(R.id.navigation_lytCategoryChildren).contains("Jackets"));
        System.out.println("ROWS " + rows(R.id.navigation_lytCategoryChildren));
        png(shop, "categories");
    }

    @Test
    public void typeAheadGroupsResultsAndGoRecordsTheSearch() throws Exception {
        startShop();
        click(R.id.navigation_Search);
        EditText query = shop.findViewById(R.id.nativeSearch_etQueryString);
        query.requestFocus();
        query.setText("hel");
        ListView results = shop.findViewById(R.id.nativeSearch_lvSearchResult);
        waitFor(() -> results.getAdapter().getCount() > 1);
        ListAdapter a = results.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            TypeaheadResponse r = (TypeaheadResponse) a.getItem(i);
            System.out.println("RES " + r.getString2("display_type") + " " + r.getString2("Type") + " " + r.getString2("Name"));
        }
        png(shop, "typeahead");
        query.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(200);
        System.out.println("URL " + web().getLastLoadedUrl());
        System.out.println("RECENT " + RecentSearchesManager.getInstance().getSearchResults());
    }
}
