/*
 * Immutable pair of a status byte and a long, which PacketParser.parseResult reads big-endian from
 * the first nine bytes of an answer's data.
 */
package app.messages;

/**
 * The server's answer to a login: 1 is accepted, with the tracker's IMEI.
 */
public class Result {
  private final byte result;
  private final long imei;

  public Result(byte result, long imei) {
    this.result = result;
    this.imei = imei;
  }

  public byte getResult() {
    return result;
  }

  public long getImei() {
    return imei;
  }
}
