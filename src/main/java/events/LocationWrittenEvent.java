/*
 * Event carrying the Location that was sent; subscribers read the public final field directly.
 */
package events;

import android.location.Location;

/**
 * Posted with each location that is sent to the server.
 */
public class LocationWrittenEvent {
  public final Location location;

  public LocationWrittenEvent(Location location) {
    this.location = location;
  }
}
