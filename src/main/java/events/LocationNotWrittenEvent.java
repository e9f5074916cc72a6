package events;

/**
 * Posted when the server did not store a location.
 */
public class LocationNotWrittenEvent {
}
