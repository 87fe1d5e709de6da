/*
 * Lays out a flat list of menu items as rows of three tiles, so each adapter position is a row
 * rather than an item. getCount rounds the item count up to whole rows, and getView maps row n to
 * items 3n, 3n+1 and 3n+2, hiding any tile past the end of the list. Each tile's icon is loaded
 * with Picasso from a remote URL or from a drawable named by the item, chosen by the item's
 * source. A tap on a tile goes through openMenuItem, which pushes a tag event and then opens a
 * link or hands the item to the owning StartupActivity to start a native screen.
 */
package uk.co.evbenia.hybrid.usecase.startup.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

public class StartupMenuListAdapter extends BaseAdapter
{
    private String TAG = "StartupMenuListAdapter";
    private StartupActivity activity;
    /**
     * Starts empty, so getCount returns 0 rows until setItems is called.
     */
    private List<MenuItem> items = new ArrayList<>();
    private int offset = 0;
    /**
     * getView binds exactly three tiles per row, so this value must stay 3 for the row-to-item
     * mapping to match the layout.
     */
    private int itemsPerRow = 3;


    public StartupMenuListAdapter(StartupActivity appCompatActivity)
    {
        super();
        activity = appCompatActivity;
    }

    /**
     * Counts items, while getCount counts rows; getView uses this to tell whether an item index
     * exists.
     */
    private int itemCount()
    {
        return items.size();
    }

    /**
     * Every tap first pushes a screen event under the home page name with the item's startupGTMID,
     * whichever branch follows.
     */
    private void openMenuItem(MenuItem clickedMenuItem)
    {
        String startupGTMId = clickedMenuItem.getString("startupGTMID");
        String link = clickedMenuItem.getString("link");
        // Push event tag to GTM Container
        TagManagerHelper tagManagerHelper = TagManagerHelper.getInstance();
        tagManagerHelper.pushScreenEvent(activity.getString(R.string.str_gtm_page_name_home), startupGTMId);

        // The type picks the branch: "link" opens a URL, "menu_item" asks the activity for a
        // native screen, and any other type does nothing after the tag event.
        String menuItemType = clickedMenuItem.getString("type");

        // Open the events screen as a link when native navigation isn't allowed
        if(!AppUtils.isNavigationAllowed() && EventsActivity.getLogTag().equals(clickedMenuItem.getString("menu_item_target")))
        {
            // Forcing "link" makes the events item open its link field in place of its native
            // target.
            menuItemType = "link";
        }

        if("link".equals(menuItemType))
        {
            boolean isExternal = clickedMenuItem.getBoolean("external");
            if(isExternal)
            {
                // The message shows the link before buildUrl adds the GTM id; both branches open
                // the built URL, not the raw one.
                AppUtils.showMessage("Open in External Browser :" + link, true);
                link = AppUtils.buildUrl(link, startupGTMId);
                activity.openUrl(link);
            }
            else
            {
                AppUtils.showMessage("Open link in Hybrid Activity: " + link, true);
                String source = clickedMenuItem.getString("source");
                // Items from "contentful_menu_item" open without the page path added to the web
                // view; items from any other source open with it.
                boolean shouldAddPagePath2Webview = !"contentful_menu_item".equals(source);
                link = AppUtils.buildUrl(link, startupGTMId);
                activity.openHybridPage(link, shouldAddPagePath2Webview);
            }
        }
        else if("menu_item".equals(menuItemType))
        {
            String targetClass = clickedMenuItem.getString("menu_item_target");
            AppUtils.showMessage("Start native screen " + targetClass, true);
            // The whole item is passed on, so the activity reads the target itself; targetClass
            // here only feeds the message.
            activity.onMenuTargetSelected(clickedMenuItem);
        }
    }

    public void setItems(List<MenuItem> items)
    {
        // Replaces the list reference without notifying observers, so the list only redraws when a
        // refresh is triggered.
        this.items = items;
    }
    @Override
    public int getCount()
    {
        // Rounds up to whole rows, so a partly filled last row still counts: 7 items gives 7 % 3 =
        // 1, so 7 / 3 + 1 = 3 rows, while 6 items gives exactly 2.
        if(items.size() % itemsPerRow == 0)
        {
            return  items.size() / itemsPerRow;
        }
        else
        {
            return  items.size() / itemsPerRow + 1;
        }
    }
    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }
    @Override
    public long getItemId(int i)
    {
        // Returns the row position, which matches the positions getCount reports.
        return i;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Each slot is null when its index runs past the list: with 7 items, row 2 asks for
        // indices 6, 7 and 8, so only the first tile gets an item.
        MenuItem menuItem1 = itemCount() > (itemsPerRow * position) ?  (MenuItem) getItem((itemsPerRow * position)) : null;
        MenuItem menuItem2 = itemCount() > (itemsPerRow * position + 1) ?  (MenuItem) getItem((itemsPerRow * position) + 1) : null;
        MenuItem menuItem3 = itemCount() > (itemsPerRow * position + 2) ?  (MenuItem) getItem((itemsPerRow * position) + 2) : null;
        if(convertView == null)
        {
            // A new row view is inflated only when there is none to recycle; the holder is stored
            // as its tag for reuse.
            convertView = LayoutInflater.from(activity).inflate(R.layout.startup_menu_list_row_layout, null);
            holder = new ViewHolder();
            holder.item1Layout = (LinearLayout) convertView.findViewById(R.id.startup_lytMenuItem1);
            holder.item2Layout = (LinearLayout) convertView.findViewById(R.id.startup_lytMenuItem2);
            holder.item3Layout = (LinearLayout) convertView.findViewById(R.id.startup_lytMenuItem3);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon and label views are looked up through the cached tile layouts on every bind,
        // recycled or new.
        ImageView item1IconImageView = (ImageView) holder.item1Layout.findViewById(R.id.startup_ivMenuItem1);
        ImageView item2IconImageView = (ImageView) holder.item2Layout.findViewById(R.id.startup_ivMenuItem2);
        ImageView item3IconImageView = (ImageView) holder.item3Layout.findViewById(R.id.startup_ivMenuItem3);
        TextView item1LabelTextView = (TextView) holder.item1Layout.findViewById(R.id.startup_tvMenuItem1);
        TextView item2LabelTextView = (TextView) holder.item2Layout.findViewById(R.id.startup_tvMenuItem2);
        TextView item3LabelTextView = (TextView) holder.item3Layout.findViewById(R.id.startup_tvMenuItem3);

        item1LabelTextView.setTypeface(FontManager.getInstance().italic);
        item2LabelTextView.setTypeface(FontManager.getInstance().italic);
        item3LabelTextView.setTypeface(FontManager.getInstance().italic);

        if(menuItem1 != null)
        {
            item1LabelTextView.setText(menuItem1.getString("title"));
            RequestCreator requestCreator = null;
            String menuItemSource = menuItem1.getString("source");
            String menuItem1ImagePath = menuItem1.getFieldUrl("menu_item_image");
            // A recycled row may still have a pending load from an earlier position; cancelling it
            // and clearing the drawable stops that image from landing in this tile.
            PicassoProvider.getPicasso(activity).cancelRequest(item1IconImageView);
            item1IconImageView.setImageDrawable(null);
            // Only these two sources load an icon; any other source, or an empty or null path,
            // leaves the icon blank.
            if("contentful_menu_item".equals(menuItemSource))
            {
                if(menuItem1ImagePath != null && !"".equals(menuItem1ImagePath))
                {
                    requestCreator = PicassoProvider.getPicasso(activity).load(menuItem1ImagePath);
                    requestCreator.into(item1IconImageView);
                }
            }
            else if("local_menu_item".equals(menuItemSource))
            {
                if(menuItem1ImagePath != null && !"".equals(menuItem1ImagePath))
                {
                    // Local items name a drawable, which is resolved to a resource id before
                    // Picasso loads it.
                    requestCreator = PicassoProvider.getPicasso(activity).load(AppUtils.getDrawableIdForName(menuItem1ImagePath));
                    requestCreator.into(item1IconImageView);
                }
            }
            holder.item1Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE removes the missing tile from the layout, so a short last row shows only its
            // real items.
            holder.item1Layout.setVisibility(View.GONE);
        }
        // The listener is rebuilt on every bind so a recycled row opens the item of its current
        // position.
        holder.item1Layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMenuItem(menuItem1);
            }
        });
        // Adds an orange touch tint to the tile's icon when the tile is pressed.
        activity.attachTouchTint(holder.item1Layout, item1IconImageView, activity.getResources().getColor(R.color.orangeButton));

        // The second tile repeats the first tile's steps for the item at index 3 * position + 1.
        if(menuItem2 != null)
        {
            item2LabelTextView.setText(menuItem2.getString("title"));
            RequestCreator requestCreator = null;
            String menuItemSource = menuItem2.getString("source");
            String item2ImagePath = menuItem2.getFieldUrl("menu_item_image");
            PicassoProvider.getPicasso(activity).cancelRequest(item2IconImageView);
            item2IconImageView.setImageDrawable(null);
            if("contentful_menu_item".equals(menuItemSource))
            {
                if(item2ImagePath != null && !"".equals(item2ImagePath))
                {
                    requestCreator = PicassoProvider.getPicasso(activity).load(item2ImagePath);
                    requestCreator.into(item2IconImageView);
                }
            }
            else if("local_menu_item".equals(menuItemSource))
            {
                if(item2ImagePath != null && !"".equals(item2ImagePath))
                {
                    requestCreator = PicassoProvider.getPicasso(activity).load(AppUtils.getDrawableIdForName(item2ImagePath));
                    requestCreator.into(item2IconImageView);
                }
            }
            holder.item2Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.item2Layout.setVisibility(View.GONE);
        }
        holder.item2Layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMenuItem(menuItem2);
            }
        });
        activity.attachTouchTint(holder.item2Layout, item2IconImageView, activity.getResources().getColor(R.color.orangeButton));

        // The third tile repeats the same steps for the item at index 3 * position + 2.
        if(menuItem3 != null)
        {
            item3LabelTextView.setText(menuItem3.getString("title"));
            RequestCreator requestCreator = null;
            String menuItemSource = menuItem3.getString("source");
            String item3ImagePath = menuItem3.getFieldUrl("menu_item_image");
            PicassoProvider.getPicasso(activity).cancelRequest(item3IconImageView);
            item3IconImageView.setImageDrawable(null);
            if("contentful_menu_item".equals(menuItemSource))
            {
                if(item3ImagePath != null && !"".equals(item3ImagePath))
                {
                    requestCreator = PicassoProvider.getPicasso(activity).load(item3ImagePath);
                    requestCreator.into(item3IconImageView);
                }
            }
            else if("local_menu_item".equals(menuItemSource))
            {
                if(item3ImagePath != null && !"".equals(item3ImagePath))
                {
                    requestCreator = PicassoProvider.getPicasso(activity).load(AppUtils.getDrawableIdForName(item3ImagePath));
                    requestCreator.into(item3IconImageView);
                }
            }
            holder.item3Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.item3Layout.setVisibility(View.GONE);
        }
        holder.item3Layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMenuItem(menuItem3);
            }
        });
        activity.attachTouchTint(holder.item3Layout, item3IconImageView, activity.getResources().getColor(R.color.orangeButton));

        return convertView;
    }

    /**
     * Holds the three tile layouts of one row view, so finding them by id happens only when the
     * row is inflated.
     */
    private class ViewHolder
    {
        LinearLayout item1Layout, item2Layout, item3Layout;
    }
}
