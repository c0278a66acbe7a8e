// Replacement for the com.javelindvd string utility, which can't be had: splitting, player
// register codes as text and hex formatting.
package com.javelindvd.bluray.utility;

import java.util.ArrayList;

public final class StringKit
{
  private StringKit()
  {
  }

  /**
   * Returns the pieces between occurrences of the literal delimiter; empty pieces are dropped.
   */
  public static String[] altSplit(String text, String delimiter)
  {
    ArrayList pieces = new ArrayList();

    int start = 0;
    int end;

    while ((end = text.indexOf(delimiter, start)) >= 0)
    {
      if (end > start)
      {
        pieces.add(text.substring(start, end));
      }

      start = end + delimiter.length();
    }

    if (start < text.length())
    {
      pieces.add(text.substring(start));
    }

    return (String[]) pieces.toArray(new String[pieces.size()]);
  }

  /**
   * PSR 16 to 18: an ISO 639-2 code as three ASCII bytes in the low 24 bits.
   */
  public static String languageCodeToString(int code)
  {
    return bytesToText(code, 3);
  }

  /**
   * PSR 19: an ISO 3166 alpha-2 code as two ASCII bytes in the low 16 bits.
   */
  public static String countryCodeToString(int code)
  {
    return bytesToText(code, 2);
  }

  /**
   * PSR 20: bit 0 is region A, bit 1 region B, bit 2 region C.
   */
  public static String regionCodeToString(int code)
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < 3; i++)
    {
      if ((code & (1 << i)) != 0)
      {
        buffer.append((char) ('A' + i));
      }
    }

    return buffer.toString();
  }

  public static String bytesToHexString(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; bytes != null && i < bytes.length; i++)
    {
      buffer.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
      buffer.append(Character.forDigit(bytes[i] & 0xF, 16));
    }

    return buffer.toString();
  }

  private static String bytesToText(int code, int count)
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = count - 1; i >= 0; i--)
    {
      char ch = (char) ((code >> (8 * i)) & 0xFF);

      // An unset register gives zero bytes, which are left out.
      if (ch != 0)
      {
        buffer.append(ch);
      }
    }

    return buffer.toString();
  }
}
