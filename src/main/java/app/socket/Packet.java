/*
 * Builds a framed binary message from two array-backed buffers: the data writers append to a data
 * buffer, and the header buffer gets the start byte, the command, a two-byte data length and then
 * a copy of the data. Callers set a command and write data, then build() seals the packet so every
 * writer throws PacketException. assemble() then copies the header into the output array and puts
 * a CRC of it in the last two bytes. getBytes() builds on first use and returns that same array on
 * every later call.
 */
package app.socket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base class for packets. A built packet holds the start byte, the command, the data length, the data
 * and two trailing CRC bytes.
 */
public class Packet {
  /**
   * Each buffer holds 2048 bytes, and writing past that makes ByteBuffer throw
   * BufferOverflowException. Contents are read by copying the backing array up to the current
   * position, so the buffers are never flipped.
   */
  private ByteBuffer dataBuffer;
  private ByteBuffer headerBuffer;
  /**
   * Stays null until writeHeader runs, and applyChecksum does nothing while it is null.
   */
  private byte[] builtData;
  private boolean built;
  private boolean commandSet;
  private Byte command;
  /**
   * The constructor writes this before anything else, so it becomes the first byte of the header.
   */
  protected byte startByte = 0x24; // $

  public Packet() {
    allocateBuffers();
    writeStartByte();
  }

  private void seal() {
    if (!commandSet) {
      throw new PacketException("Setting a command for packet is necessary");
    }
    built = true;
  }

  /**
   * The byte goes into the header buffer, not the data buffer. It lands after the start byte and
   * before the command, and the data length does not count it.
   */
  protected void writeByte(final Byte newByte) {
    if (built) {
      throw new PacketException("Cannot add data to an already built Packet");
    }
    headerBuffer.put(newByte);
  }

  public final void writeBytes(byte[] bytes) {
    if (built) {
      throw new PacketException("Can't add data to an already built packet");
    }
    dataBuffer.put(bytes);
  }
  public final void writeFloat(float point) {
    if (built) {
      throw new PacketException("Can't add data to an already built packet");
    }
    dataBuffer.putFloat(point);
  }

  protected void writeStartByte() {
    if (built) {
      throw new PacketException("Cannot add data to an already built Packet");
    }
    headerBuffer.put(startByte);
  }

  public final void writeLong(long longNumber) {
    if (built) {
      throw new PacketException("Can't add data to an already built packet");
    }

    dataBuffer.putLong(longNumber);
  }

  public final void writeShort(Short shortNumber) {
    if (built) {
      throw new PacketException("Can't add data to an already built packet");
    }
    dataBuffer.putShort(shortNumber);
  }


  public final void writeString(String string) {
    if (built) {
      throw new PacketException("Cannot add data to an already built Packet");
    }

    // Written as a one-byte length followed by the UTF-8 bytes, so "abc" gives 03 61 62 63. Null
    // gives a lone zero byte, the same as an empty string.
    if (string != null) {
      final byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
      // send the size of string
      dataBuffer.put((byte) stringBytes.length);
      for (final Byte byteToWrite : stringBytes) {
        dataBuffer.put(byteToWrite);
      }
    } else {
      dataBuffer.put((byte) 0x00);
    }

  }

  protected byte[] getPayload() {
    return copyContent(headerBuffer);
  }

  /**
   * Finishes the packet construction and seals it.
   * After this call no data can be added to packet any more.
   */
  public final void build() {
    // seal throws if no command was set, so a packet without a command never reaches assemble.
    seal();
    assemble();
  }

  protected void assemble() {
    writeHeader();
    byte[] payload = getPayload();
    // The CRC covers the whole header copy, start byte included, and fills the two slots that
    // writeHeader left free.
    applyChecksum(payload, payload.length);
  }

  /**
   * Writes the command, the data length and the data into the header buffer and copies it into the built array.
   */
  protected void writeHeader() {
    // Start with adding command
    headerBuffer.put(getCommand());

    // add the data length
    headerBuffer.putShort(getDataLength());

    // copy "data" bytes into header buffer
    headerBuffer.put(copyContent(dataBuffer));
    // Leave room for the two CRC bytes at the end
    builtData = new byte[copyContent(headerBuffer).length + 2];

    // The length short is big-endian, the ByteBuffer default. For example, command 0x10 with one
    // writeFloat gives 1 start + 1 command + 2 length + 4 data = 8 header bytes, so builtData has
    // 10 bytes and indices 8 and 9 wait for the CRC.
    for (int i = 0; i < copyContent(headerBuffer).length; i++) {
      builtData[i] = copyContent(headerBuffer)[i];
    }


  }

  protected byte[] copyContent(ByteBuffer byteBuffer) {
    return Arrays.copyOf(byteBuffer.array(),
            byteBuffer.position());
  }

  public final Byte getCommand() {
    return command;
  }

  /**
   * Takes each byte most significant bit first and shifts the CRC left; if the old top CRC bit
   * differs from the input bit, the CRC is XORed with 0x1021. Tracing the first bit of a 0x00
   * byte: the bit is 0 and the top bit is 1, so 0xFFFF shifts to 0xFFFE and the XOR gives 0xEFDF.
   */
  protected final short computeCrc(byte[] bytes, int lengthToCalculate) {
    // A negative length means the whole array is covered.
    if (lengthToCalculate < 0) {
      lengthToCalculate = bytes.length;
    }

    // Basically we calculate CRC-16-CCITT (ITU-T) CRC16 FFFF
    short crc = (short) 0xffff;

    for (int i = 0; i < lengthToCalculate; i++) {

      for (int j = 0; j < 8; j++) {
        boolean bit = ((bytes[i] >> (8 - 1 - j)) & 1) == 1;
        boolean c15 = ((crc >> 15) & 1) == 1;
        crc <<= 1;

        if (c15 ^ bit) {
          crc ^= 0x1021;
        }
      }

    }
    crc &= 0xffff;
    return crc;
  }

  public final short getDataLength() {
    return (short) dataBuffer.position();
  }

  public final Boolean isBuilt() {
    return built;
  }

  protected final byte[] getDataBytes() {
    return copyContent(dataBuffer);
  }

  public byte[] getBytes() {
    if (!built) {
      build();
    }
    return builtData;
  }

  protected final void allocateBuffers() {
    dataBuffer = ByteBuffer.allocate(2048);
    headerBuffer = ByteBuffer.allocate(2048);
  }

  public final void setCommand(byte command) {
    if (built) {
      // No way to change anything if Packet has been already built
      throw new PacketException("Cannot add data to an already built Packet");
    }

    commandSet = true;

    if (this.command != null) {
      throw new PacketException("Can't set a command as it was " +
              "already set, call resetCommand to change it instead");
    }
    this.command = command;
  }

  /**
   * Generates CRC and adds it to packet.
   *
   * @param bytes data the CRC is computed over
   * @param bytesNumber usually same as bytes length
   */
  protected void applyChecksum(byte[] bytes, final int bytesNumber) {
    if (builtData != null) {
      byte[] crcBytes = ConnectionUtil.shortToBytes(computeCrc(bytes, bytesNumber));

      builtData[builtData.length - 2] = crcBytes[0];
      builtData[builtData.length - 1] = crcBytes[1];
    }
  }
}
