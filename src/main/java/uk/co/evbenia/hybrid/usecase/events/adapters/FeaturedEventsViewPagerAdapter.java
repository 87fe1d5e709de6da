/*
 * Builds the pages of a featured-events carousel, one per event, each showing the name, HTML short
 * description, date, price and a larger image. The page count is fixed at construction from the
 * list size. The page view serves as the key object that destroyItem removes and isViewFromObject
 * matches. Tapping a page opens the event, either through the EventsSearchFragment singleton when
 * a TabbedHybridActivity was given or through the EventsActivity otherwise.
 */
package uk.co.evbenia.hybrid.usecase.events.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;

public class FeaturedEventsViewPagerAdapter extends PagerAdapter {

    private String logTag = "FeaturedEventsViewPagerAdapter";
    private TabbedHybridActivity tabbedActivity;
    private EventsActivity eventsActivity;
    private List<Event> events;
    /**
     * Taken from the list size at construction and never updated, so later changes to the list do
     * not change the number of pages.
     */
    private int count;

    /**
     * The list must be non-null, because its size is read immediately; one of the two host fields
     * stays null.
     */
    public FeaturedEventsViewPagerAdapter(EventsActivity eventsActivity, ArrayList<Event> events) {
        this.eventsActivity = eventsActivity;
        this.events = events;
        this.count = events.size();
    }

    public FeaturedEventsViewPagerAdapter(TabbedHybridActivity tabbedActivity, ArrayList<Event> events) {
        this.tabbedActivity = tabbedActivity;
        this.events = events;
        this.count = events.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final Event event = events.get(position);

        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.featured_events_view_pager_page, null);
        // The page has to be attached to the container here, as PagerAdapter requires of
        // instantiateItem.
        container.addView(view, 0);

        TextView tvName = (TextView) view.findViewById(R.id.featuredEventsPage_tvName);
        tvName.setTypeface(FontManager.getInstance().regular);

        TextView tvShortDescription = (TextView) view.findViewById(R.id.featuredEventsPage_tvShortDescription);
        tvShortDescription.setTypeface(FontManager.getInstance().regular);

        TextView tvDate = (TextView) view.findViewById(R.id.featuredEventsPage_tvDate);
        tvDate.setTypeface(FontManager.getInstance().regular);

        TextView tvPrice = (TextView) view.findViewById(R.id.featuredEventsPage_tvPrice);
        tvPrice.setTypeface(FontManager.getInstance().bold);

        ImageView ivImage = (ImageView) view.findViewById(R.id.featuredEventsPage_ivImage);

        // A null event leaves the layout's default text and image, but the tap listener below is
        // still attached.
        if (event != null) {

            tvName.setText(event.getString("name"));
            tvShortDescription.setText(Html.fromHtml(event.getString("shortDescription")));
            tvDate.setText(event.getDateString());
            tvPrice.setText(event.getPriceString());

            // Asks for a 600 by 600 image for the larger carousel page; a null or empty URL hides
            // the image view.
            String imageUrl = event.buildImageUrl("?w=600&h=600&a=0");

            if (imageUrl != null &&
                    !"".equals(imageUrl)) {

                ivImage.setVisibility(View.VISIBLE);

                PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext())
                        .load(imageUrl)
                        .into(ivImage);

            } else {
                ivImage.setVisibility(View.GONE);
            }
        }

        view.setOnClickListener(null);
        // The tap target is the whole page; a tabbed host sends it to the fragment singleton.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabbedActivity != null) {

                    EventsSearchFragment
                            .getInstance()
                            .openEventUrl(event);

                } else {

                    eventsActivity.openEventUrl(event);
                }
            }
        });

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object and the page view are the same instance, so identity is the test.
        return (view == (View) object);
    }
}
