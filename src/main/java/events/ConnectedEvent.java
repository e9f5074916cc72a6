package events;

/**
 * Posted when the connection to the server is open.
 */
public class ConnectedEvent {
}
