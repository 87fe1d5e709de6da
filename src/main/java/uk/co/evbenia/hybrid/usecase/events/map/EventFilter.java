/*
 * Holds the event search criteria shared across screens through a lazily created instance: allowed
 * activity types, a start and end date, a distance and radius, and the user's location. The
 * constructor and reset fill defaults, setters change single fields, and the date setters stop the
 * end date from falling before the start. The text getters turn the numbers into display strings
 * from app resources, treating a radius of 500 as national coverage.
 */
package uk.co.evbenia.hybrid.usecase.events.map;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.DateUtils;

public class EventFilter
{
  private static EventFilter instance;

  String tag = "EventFilter";

  /**
   * Event activity type filtering.
   */
  private ArrayList<String> activityTypes = new ArrayList<String>();

  /**
   * Event start date filtering.
   */
  private Date startDate;

  /**
   * Event end date filtering.
   */
  private Date endDate;

  /**
   * Event location by distance filtering.
   */
  private int  distance;

  private int  radius;

  private Location location;

  /**
   * Creates the shared instance on the first call; the public constructor still allows separate
   * instances with their own state.
   */
  public static EventFilter getInstance()
  {
    if(instance == null) instance = new EventFilter();

    return instance;
  }

  public EventFilter()
  {
    reset();
  }

  /**
   * Clears before re-adding the three defaults so repeated resets never duplicate them.
   */
  private void resetActivityTypes()
  {
    activityTypes.clear();
    activityTypes.add("Run");
    activityTypes.add("Road");
    activityTypes.add("MTB");
  }

  /**
   * The default window runs from the moment of reset to two years later.
   */
  private void setDefaultDates()
  {
    startDate = new Date();
    Calendar c = Calendar.getInstance();
    c.setTime(startDate);
    c.add(Calendar.YEAR,2);
    endDate = new Date(c.getTimeInMillis());
  }

  /**
   * Sets the end to one day after the current start, whatever the end was before.
   */
  private void advanceEndDate()
  {
    Calendar c = Calendar.getInstance();
    c.setTime(startDate);
    c.add(Calendar.DATE, 1);
    endDate = c.getTime();
  }

  private void retreatEndDate()
  {
    Calendar c = Calendar.getInstance();
    c.setTime(endDate);
    c.add(Calendar.DATE, -1);
    endDate = c.getTime();
  }

  public void setDistance(int distance)
  {
    this.distance = distance;
  }

  public void setLocation(Location location)
  {
    this.location = location;
  }

  /**
   * Adding a type already present or removing one that is absent leaves the list unchanged;
   * removal by index drops the single match.
   */
  public void setActivityType(String typeString, boolean selected)
  {
    if(selected)
    {
      if(!activityTypes.contains(typeString)) activityTypes.add(typeString);
    }
    else
    {
      if(activityTypes.contains(typeString))
      {
        activityTypes.remove(activityTypes.indexOf(typeString));
      }
    }
  }//end setActivityType

  /**
   * A null date throws when compared; if the new start is after the end, the end becomes start
   * plus one day.
   */
  public void setStartDate(Date date)
  {
    startDate = date;
    //ensure end date is always equal to or greater than start date
    if(startDate.after(endDate)) advanceEndDate();
  }//end setStartDate

  public void reset()
  {
    resetActivityTypes();
    setDefaultDates();
    resetDistance();
    // The location comes from the session and may be null until one is known.
    updateLocation();
  }//end reset

  public void setRadius(int radius)
  {
    this.radius = radius;
  }//end setRadius

  /**
   * An end earlier than the start is replaced by start plus one day; example: start on the 10th
   * and end set to the 8th gives an end on the 11th. An end equal to the start is kept.
   */
  public void setEndDate(Date date)
  {
    endDate = date;
    if(endDate.before(startDate)) advanceEndDate();
  }//end setEndDate

  /**
   * Returns the live list, so changes made by callers change the filter itself.
   */
  public ArrayList<String> getActivityTypes()
  {
    return activityTypes;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public Date getEndDate()
  {
    return endDate;
  }

  public String getEndDateText()
  {
    return DateUtils.formatGuiDate(endDate);
  }

  public String getStartDateText()
  {
    return DateUtils.formatGuiDate(startDate);
  }

  public void resetDistance()
  {
    distance = 0;
    radius = 500;//default to national span
  }

  public int getDistance()
  {
    return distance;
  }

  public String getDistanceText()
  {
    Context c = ApplicationContextProvider.getAppContext();
    // The distance both picks the plural form and fills in the number.
    return c.getResources().getQuantityString(R.plurals.event_distance_unit,distance, distance);
  }

  public int getRadius()
  {
    return radius;
  }

  public String getRadiusText()
  {
    Context c = ApplicationContextProvider.getAppContext();
    // Exactly 500 shows the national label instead of a number of units.
    if(radius==500) return c.getString(R.string.eventsFilterScreen_str_national);
    else return c.getResources().getQuantityString(R.plurals.event_distance_unit,radius, radius);
  }

  public String getRadiusDescription()
  {
    Context c = ApplicationContextProvider.getAppContext();
    // Example: distance 0 with radius 500 gives the national label; distance 10 with radius 500
    // fills the format with the distance text and the national label.
    if(radius==500 && distance==0) return c.getString(R.string.eventsFilterScreen_str_national);
    else return String.format(c.getString(R.string.eventsFilterScreen_tvRadiusValue),getDistanceText(),getRadiusText());
  }

  public void updateLocation()
  {
    location = AppSession.getInstance().getLocation();
  }

  public Location getLocation()
  {
    return location;
  }

  /**
   * Returns null until a location is known, so callers must handle that case.
   */
  public LatLng getLatLng()
  {
    if(location == null) return null;

    return new LatLng(location.getLatitude(), location.getLongitude());
  }

}//end class
