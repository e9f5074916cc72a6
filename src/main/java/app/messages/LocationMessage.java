/*
 * Immutable single flag; PacketParser sets it true only when the answer's first data byte is
 * exactly 1.
 */
package app.messages;

/**
 * The server's answer to a location packet; valid when the server stored the location.
 */
public class LocationMessage {
  private final boolean valid;

  public LocationMessage(boolean valid) {
    this.valid = valid;
  }

  public boolean isValid() {
    return valid;
  }
}
