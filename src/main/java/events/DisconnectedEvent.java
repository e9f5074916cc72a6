package events;

/**
 * Posted when the connection failed, or a packet could not be written or answered.
 */
public class DisconnectedEvent {
}
