package com.EvvaLia;

/**
 * Byte helpers for 16-bit PCM samples. bBigEnding chooses big-endian byte order, else
 * little-endian (the order of PCM data).
 */
public class CommonFunction {

  /**
   * High byte first when big-endian: 0x1234 gives {0x12, 0x34}, else {0x34, 0x12}.
   */
  public static byte[] GetBytes(short s, boolean bBigEnding) {
    byte[] buf = new byte[2];
    if (bBigEnding) {
      buf[0] = (byte) (s >> 8);
      buf[1] = (byte) s;
    } else {
      buf[0] = (byte) s;
      buf[1] = (byte) (s >> 8);
    }
    return buf;
  }

  public static short GetShort(byte b1, byte b2, boolean bBigEnding) {
    if (bBigEnding) {
      // The low byte is masked because a byte such as 0xFF would otherwise sign-extend and
      // overwrite the high byte.
      return (short) ((b1 << 8) | (b2 & 0xff));
    } else {
      return (short) ((b2 << 8) | (b1 & 0xff));
    }
  }

  /** The mean of two samples, each given as its two bytes, returned as two bytes in the same order. */
  public static byte[] AverageShortByteArray(byte firstB1, byte firstB2, byte secondB1, byte secondB2,
                                             boolean bBigEnding) {
    short first = GetShort(firstB1, firstB2, bBigEnding);
    short second = GetShort(secondB1, secondB2, bBigEnding);
    // The sum is an int, so it cannot overflow. The shift rounds down: -3 and 0 give -2.
    return GetBytes((short) ((first + second) >> 1), bBigEnding);
  }
}
