/*
 * Unchecked exception that Packet throws when it is misused, such as writing after build.
 */
package app.socket;

public class PacketException extends IllegalArgumentException {

  public PacketException(String message) {
    super(message);
  }
}
