/*
 * Feeds the drawer's header list, where row 0 is a "back to" entry and every later row is an "all
 * of this category" entry. setData supplies both the rows and a sub-item list whose size decides
 * the indent spacers. getView inflates one layout for row 0 and the standard row layout for the
 * rest. Each row's click hands its item to HybridActivity.setCurrentNavItem, passing true for
 * category rows and false for the back row. Category clicks also push a shop screen event and set
 * a GTMID on the item before navigating.
 */
package uk.co.evbenia.hybrid.usecase.shop.classicnav.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments.NavigationDrawerFragment;

public class NavigationHeaderAdapter extends BaseAdapter
{
    private String logTag = "NavigationHeaderAdapter";

    private NavigationDrawerFragment drawerFragment;
    private List<MenuItem> items = new ArrayList<>();
    /**
     * Only its size is read here, to choose the indent depth.
     */
    public List<MenuItem> subItems = new ArrayList<>();

    public NavigationHeaderAdapter(NavigationDrawerFragment _drawerFragment)
    {
        this.drawerFragment = _drawerFragment;
    }

    public void setData(List<MenuItem> _items, List<MenuItem> _subItems)
    {
        this.items = _items;
        this.subItems = _subItems;
    }

    @Override
    public int getCount()
    {
        // setData must not pass a null items list, since its size is read directly.
        return this.items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View _view, ViewGroup _parent)
    {
        final MenuItem item = this.items.get(position);
        String uri = item.getString("uri");
        Logger.log(this.logTag, "CATEGORY: " + item.toXml(), Log.ERROR);

        LayoutInflater inflater = LayoutInflater.from(this.drawerFragment.getActivity());
        // Row 0 uses the back-to layout, from which only the category-name view is looked up;
        // other rows use the standard row layout with indents and arrow.
        int layout = (position== 0) ? R.layout.navigation_item_header_back_to : R.layout.navigation_item_row;

        View view = inflater.inflate(layout, null);

        final TextView categoryName = (TextView) view.findViewById(R.id.navigationItem_tvCategoryName);
        categoryName.setTypeface(FontManager.getInstance().italic);

        if (position == 0)
        {
            String category = item.getDisplayTitle();
            String language = Locale.getDefault().getLanguage();
            // The label is str_navigate_back_to, either as is or, in the format branch, with the
            // item's title filled into its placeholder.
            categoryName.setText((Locale.JAPANESE.equals(language) || Locale.CHINESE.equals(language)) ? this.drawerFragment.getString(R.string.str_navigate_back_to) : String.format(this.drawerFragment.getString(R.string.str_navigate_back_to), category));
        }
        else
        {
            String category = item.getDisplayTitle();
            // For example, a title "Bikes" is filled into the placeholder of
            // str_all_of_this_category.
            categoryName.setText(String.format(this.drawerFragment.getString(R.string.str_all_of_this_category),category));

            if (item.getChildren() == null || item.getChildren().size() == 0)
            {
                categoryName.setTypeface(FontManager.getInstance().italic);
            }

            View vLevel3Indent = view.findViewById(R.id.navigationItem_vLevel3Indent);
            View vLevel4Indent = view.findViewById(R.id.navigationItem_vLevel4Indent);

            // Both thresholds are strict: 4 sub-items show only the level 3 spacer, 5 or more show
            // both, and 3 or fewer show neither.
            if (this.subItems.size() > 3)
            {
                vLevel3Indent.setVisibility(View.VISIBLE);
            }
            else
            {
                vLevel3Indent.setVisibility(View.GONE);
            }

            if (this.subItems.size() > 4)
            {
                vLevel4Indent.setVisibility(View.VISIBLE);
            }
            else
            {
                vLevel4Indent.setVisibility(View.GONE);
            }

            ImageView ivMore = (ImageView) view.findViewById(R.id.navigationItem_ivMore);
            // These rows open the category itself, so no more arrow is shown.
            ivMore.setVisibility(View.GONE);
        }

        view.setOnClickListener(null);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // position is captured as final so each listener knows which kind of row it
                // belongs to.
                if (position != 0)
                {
                    Map<String,String> map = new HashMap<String, String>();
                    map.put("shopDept",categoryName.getText().toString());
                    // The screen event is pushed and GTMID is set before navigation, so the item
                    // already carries that value when HybridActivity receives it.
                    TagManagerHelper.getInstance().pushScreenEvent(drawerFragment.getString(R.string.str_gtm_page_name_shop), "shopShop");
                    item.setString("GTMID","shopShop");

                    HybridActivity.getInstance().setCurrentNavItem(item, true);
                }
                else
                {
                    HybridActivity.getInstance().setCurrentNavItem(item, false);
                }
            }
        });

        return view;
    }
}
