/*
 * Builds the Session packets the app sends: each sets its command byte once, then appends fields
 * in the order the server reads them. PacketTest shows the result for a login of "ab" with hash
 * {7}: '$', command 2, a two-byte length 0,4, the data 2,'a','b',7, then the CRC.
 */
package app.session;

public class SessionFactory {
  /**
   * The command byte travels right after '$'; PacketTest also shows that a second setCommand on
   * one packet throws PacketException.
   */
  private static final byte LOGIN = 2;
  private static final byte LOGOUT = 3;
  private static final byte LOCATION = 5;

  public static Session createLoginPacket(String username, byte[] hash) {
    Session session = new Session();
    session.setCommand(LOGIN);
    session.writeString(username);
    session.writeBytes(hash);
    return session;
  }

  public static Session createLogoutPacket() {
    Session session = new Session();
    session.setCommand(LOGOUT);
    return session;
  }

  /**
   * live is false only for the last location, sent when tracking stops.
   */
  public static Session createLocationPacket(long imei, long utc, float latitude, float longitude, float altitude,
                                             float heading, short speed, float odometer, boolean live) {
    Session session = new Session();
    session.setCommand(LOCATION);
    // The field order and types here are the wire layout; swapping two fields or widening one
    // shifts every later byte.
    session.writeLong(imei);
    session.writeLong(utc);
    session.writeFloat(latitude);
    session.writeFloat(longitude);
    session.writeFloat(altitude);
    session.writeFloat(heading);
    session.writeShort(speed);
    session.writeFloat(odometer);
    // The flag goes out as a single byte, 1 or 0, through writeBytes.
    session.writeBytes(new byte[]{(byte) (live ? 1 : 0)});
    return session;
  }
}
