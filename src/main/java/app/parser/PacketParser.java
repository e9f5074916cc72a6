/*
 * Turns the data bytes of the server's answers into message objects, each method reading only the
 * leading bytes it needs.
 */
package app.parser;

import java.nio.ByteBuffer;

import app.messages.LocationMessage;
import app.messages.LogoutResult;
import app.messages.Result;

/**
 * Reads the data of the server's answers.
 */
public class PacketParser {

  public static Result parseResult(byte[] data) {
    ByteBuffer buffer = ByteBuffer.wrap(data);
    // ByteBuffer reads big-endian: byte 0 is the status and bytes 1 to 8 are the IMEI, so fewer
    // than nine bytes throws BufferUnderflowException.
    return new Result(buffer.get(), buffer.getLong());
  }

  public static LogoutResult parseLogoutResult(byte[] data) {
    return new LogoutResult(data[0]);
  }

  public static LocationMessage parseLocationMessage(byte[] data) {
    // Any first byte other than 1, such as 0 or 2, gives an invalid message.
    return new LocationMessage(data[0] == 1);
  }
}
