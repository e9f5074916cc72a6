/*
 * Immutable holder of the status byte that PacketParser takes from the first byte of a logout
 * answer.
 */
package app.messages;

public class LogoutResult {
  private final byte result;

  public LogoutResult(byte result) {
    this.result = result;
  }

  public byte getResult() {
    return result;
  }
}
