/*
 * Feeds the navigation drawer's category list: setData supplies the rows and a subcategory list,
 * and getView builds one row per category. Each row shows either a section header or a category
 * name, a new-order badge for the OrderTracking target, indent spacers chosen from the size of the
 * subcategory list, and a more arrow for rows that are not links, headers, plain menu items or
 * leaves. lastPosition carries over between getView calls to pick an entry animation from the
 * scroll direction. Tapping a non-header row attaches the row view to its item and hands the item
 * to HybridActivity.
 */
package uk.co.evbenia.hybrid.usecase.shop.classicnav.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments.NavigationDrawerFragment;

public class NavigationCategoryAdapter extends BaseAdapter
{
    /**
     * Position of the row built by the previous getView call; it is compared with the next
     * position to tell scrolling down from scrolling up.
     */
    private int lastPosition;
    private String logTag = "NavigationCategoryAdapter";

    private NavigationDrawerFragment drawerFragment;
    private List<MenuItem> categories = new ArrayList<>();
    private List<MenuItem> subcategories = new ArrayList<>();
    /**
     * Rows animate only while this is false, which is its default value.
     */
    private boolean animationEnabled;

    public NavigationCategoryAdapter(NavigationDrawerFragment _drawerFragment)
    {
        this.drawerFragment = _drawerFragment;
    }

    /**
     * Both lists are kept as references; a null categories list makes getCount report zero rows.
     */
    public void setData(List<MenuItem> _categories, List<MenuItem> _subcategories)
    {
        this.categories = _categories;
        this.subcategories = _subcategories;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty so the list draws no rows.
        if (this.categories == null)
        {
            return 0;
        }
        return this.categories.size();
    }

    @Override
    public Object getItem(int i)
    {
        return this.categories.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int position, View _view, ViewGroup _parent)
    {
        final MenuItem item = this.categories.get(position);
        Logger.log(this.logTag, "CATEGORY: " + item.toXml(), Log.ERROR);

        // A new row is inflated on each call and the recycled _view is not reused, so every row
        // starts from the layout defaults.
        View view = LayoutInflater.from(this.drawerFragment.getActivity()).inflate(R.layout.navigation_item_row, null);

        TextView categoryName = (TextView) view.findViewById(R.id.navigationItem_tvCategoryName);
        categoryName.setTypeface(FontManager.getInstance().italic);

        TextView tvCounterBadge = (TextView) view.findViewById(R.id.navigationItem_tvCounterBadge);
        tvCounterBadge.setTypeface(FontManager.getInstance().italic);

        int totalNewOrders = 0;
        String targetView = item.getString("menu_item_target");

        // Only the OrderTracking target counts new orders and is tagged with its target string;
        // every other row keeps a count of 0, so its badge is hidden below.
        if ("OrderTracking".equals(targetView))
        {
            totalNewOrders = OrdersManager.getInstance().getNewOrders().size();
            view.setTag(targetView);
        }

        // For example, 2 new orders show "2", while 0 sets the badge to GONE so it takes no space.
        if (totalNewOrders > 0)
        {
            tvCounterBadge.setText(String.valueOf(totalNewOrders));
            tvCounterBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            tvCounterBadge.setVisibility(View.GONE);
        }

        ImageView ivLevel1Image = (ImageView) view.findViewById(R.id.navigationItem_ivLevel1Image);
        View vLevel3Indent = view.findViewById(R.id.navigationItem_vLevel3Indent);
        View vLevel4Indent = view.findViewById(R.id.navigationItem_vLevel4Indent);
        ImageView ivMore = (ImageView) view.findViewById(R.id.navigationItem_ivMore);

        TextView tvSectionHeader = (TextView)view.findViewById(R.id.navigationItem_tvSectionHeader);
        tvSectionHeader.setTypeface(FontManager.getInstance().regular);

        String heading = item.getDisplayTitle();
        categoryName.setText(heading);
        tvSectionHeader.setText(heading);

        // Both text views already hold the same title, so only their visibility decides whether
        // the row looks like a section header or a category.
        if ("header".equals(item.getString("type")))
        {
            tvSectionHeader.setVisibility(View.VISIBLE);
            categoryName.setVisibility(View.GONE);
        }
        else
        {
            tvSectionHeader.setVisibility(View.GONE);
            categoryName.setVisibility(View.VISIBLE);
        }

        // Set indentation based on contained depth
        if (this.subcategories != null)
        {
            // Depth comes from the size of the whole subcategory list, not from this row, so all
            // rows get the same indent: 3 subcategories show only the level 3 spacer, and 4 or
            // more show both. With a null list the spacers keep their layout visibility.
            if (this.subcategories.size() >= 3)
            {
                vLevel3Indent.setVisibility(View.VISIBLE);
            }
            else
            {
                vLevel3Indent.setVisibility(View.GONE);
            }

            if (this.subcategories.size() >= 4)
            {
                vLevel4Indent.setVisibility(View.VISIBLE);
            }
            else
            {
                vLevel4Indent.setVisibility(View.GONE);
            }
        }

        // The more arrow marks rows with deeper levels; links, headers, plain menu items and
        // leaves have nothing below them.
        if ("link".equals(item.getString("type")) || "header".equals(item.getString("type")) || "menu_item".equals(item.getString("type")) || item.isLeaf())
        {
            ivMore.setVisibility(View.GONE);
        }
        else
        {
            ivMore.setVisibility(View.VISIBLE);
        }

        // A position greater than the last one means scrolling down, so the row slides up from the
        // bottom; otherwise it comes down from the top.
        Animation animation = AnimationUtils.loadAnimation(this.drawerFragment.getActivity(), (position > lastPosition) ? R.anim.listview_anim_up_from_bottom : R.anim.listview_anim_down_from_top);

        if (!this.animationEnabled)
        {
            view.startAnimation(animation);
        }

        // Updated even when no animation runs, so the next row's direction is judged from this
        // one.
        lastPosition = position;
        view.setOnClickListener(null);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Section headers are not clickable
                if ("header".equals(item.getString("type")))
                {
                    return;
                }
                else
                {
                    // The item is given the tapped view before HybridActivity makes it the current
                    // navigation item.
                    item.setView(v);
                    HybridActivity.getInstance().setCurrentNavItemAt(item, false);
                }
            }
        });

        return view;
    }
}
