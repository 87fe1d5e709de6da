/*
 * Builds one ViewPager page per event for the pager shown with the map. Each page shows a
 * featured-or-selected label, an "X of Z" position, the event's name, description, date, price and
 * thumbnail, and a calendar icon. The page count is taken from the list size when the adapter is
 * built. instantiateItem returns the page view itself as the key object, which destroyItem removes
 * and isViewFromObject compares by identity. Page taps open the event and calendar taps add it,
 * going to the EventsSearchFragment singleton when a TabbedHybridActivity was given and to the
 * EventsActivity otherwise.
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

/**
 * Simple ViewPager adapter for a horizontal list of events shown alongside the map.
 */
public class EventViewPagerAdapter extends PagerAdapter {

    private String logTag = "EventViewPagerAdapter";
    /**
     * Only the host passed to the constructor is non-null; tabbedActivity being set is what routes
     * taps to the fragment.
     */
    private TabbedHybridActivity tabbedActivity;
    private EventsActivity eventsActivity;
    private List<Event> events;
    /**
     * Snapshot of the list size at construction; getCount keeps returning it even if the list
     * passed in later grows or shrinks.
     */
    private int count;

    /**
     * The events list must be non-null, because its size is read right away.
     */
    public EventViewPagerAdapter(EventsActivity eventsActivity, ArrayList<Event> events) {
        this.eventsActivity = eventsActivity;
        this.events = events;
        this.count = events.size();
    }

    public EventViewPagerAdapter(TabbedHybridActivity tabbedActivity, ArrayList<Event> events) {
        this.tabbedActivity = tabbedActivity;
        this.events = events;
        this.count = events.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The position comes from the pager and always lies below count, so it indexes the held
        // list directly.
        final Event event = events.get(position);

        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.events_map_view_pager_page, null);
        // PagerAdapter expects instantiateItem to attach the page to the container itself before
        // returning it.
        container.addView(view, 0);

        TextView tvSelectedFeatured = (TextView) view.findViewById(R.id.eventsInfoPage_tvSelectedFeatured);
        tvSelectedFeatured.setTypeface(FontManager.getInstance().bold);

        TextView tvXofZ = (TextView) view.findViewById(R.id.eventsInfoPage_tvXofZ);
        tvXofZ.setTypeface(FontManager.getInstance().bold);

        TextView tvName = (TextView) view.findViewById(R.id.eventsInfoPage_tvName);
        tvName.setTypeface(FontManager.getInstance().bold);

        TextView tvShortDescription = (TextView) view.findViewById(R.id.eventsInfoPage_tvShortDescription);
        tvShortDescription.setTypeface(FontManager.getInstance().regular);

        TextView tvDate = (TextView) view.findViewById(R.id.eventsInfoPage_tvDate);
        tvDate.setTypeface(FontManager.getInstance().bold);

        TextView tvPrice = (TextView) view.findViewById(R.id.eventsInfoPage_tvPrice);
        tvPrice.setTypeface(FontManager.getInstance().regular);

        ImageView ivImage = (ImageView) view.findViewById(R.id.eventsInfoPage_ivImage);

        TextView tvMore = (TextView) view.findViewById(R.id.eventsInfoPage_tvMore);
        tvMore.setTypeface(FontManager.getInstance().icons);
        // The "more" icon is styled but then hidden on every page.
        tvMore.setVisibility(View.GONE);

        ImageView ivAddToCalendar = (ImageView) view.findViewById(R.id.eventsInfoPage_ivAddToCalendar);
        // The calendar listener is attached before the null check below, so it is set even when
        // the event is null.
        ivAddToCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabbedActivity != null) {

                    EventsSearchFragment
                            .getInstance()
                            .addEventToCalendarTap(event);

                } else {
                    eventsActivity.addEventToCalendar(event);
                }
            }
        });

        // For a null event the text and image views keep their layout defaults, but both tap
        // listeners are still attached.
        if (event != null) {

            if (event.isFeatured()) {
                tvSelectedFeatured.setText(ApplicationContextProvider.getAppContext().getString(R.string.eventsInfoPage_str_featured_event));
                // The selected state lets the label's drawables tell featured events from the
                // others.
                tvSelectedFeatured.setSelected(true);
            } else {
                tvSelectedFeatured.setText(ApplicationContextProvider.getAppContext().getString(R.string.eventsInfoPage_str_selected_event));
                tvSelectedFeatured.setSelected(false);
            }

            // X is indexOf plus one and Z is the list size, so the third of five events shows 3
            // and 5. indexOf returns the first equal entry, so two equal events would both show
            // the lower number.
            tvXofZ.setText(String.format(ApplicationContextProvider.getAppContext()
                    .getString(R.string.eventsInfoPage_tvXofZ), events.indexOf(event) + 1, events.size()));

            tvName.setText(event.getString("name"));
            tvShortDescription.setText(Html.fromHtml(event.getString("shortDescription")));
            tvDate.setText(event.getDateString());
            tvPrice.setText(event.getPriceString());

            // Asks for a 200 by 200 image; a null or empty URL hides the image view.
            String imageUrl = event.buildImageUrl("?w=200&h=200&a=0");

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
        // Tapping anywhere on the page opens the event captured for this position.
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
        // Pages are matched by identity, because instantiateItem uses the page view itself as the
        // key.
        return (view == (View) object);
    }
}
