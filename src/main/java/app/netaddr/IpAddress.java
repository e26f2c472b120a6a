package app.netaddr;

/**
 * Holds an IPv4 address both as a number and as dotted text; the two fields are public and must be
 * kept in step by callers.
 */
public final class IpAddress
{
  // Member variables for this object
  public long numericValue;
  /**
   * sameAddress compares this text, so it must match numericValue for equality to be meaningful.
   */
  public String text;


  /**
   * Constructs the object from a dotted representation string
   *
   * @param dottedString    IP Address represented as dots
   */
  public IpAddress(String dottedString)
  {
    // First try to assign the value as a dotted string
    text = dottedString;
    // Empty fields are dropped, so "1..2.3.4" yields four octets; fewer than four throws
    // ArrayIndexOutOfBoundsException.
    String[] octets = DotSplitter.splitDots(dottedString);

    // Now just initialize the value
    numericValue =
        (Integer.parseInt(octets[0]) * 256L * 256L * 256L) +
        (Integer.parseInt(octets[1]) * 256L * 256L) +
        (Integer.parseInt(octets[2]) * 256L) +
        (Integer.parseInt(octets[3]));
  }


  /**
   * Constructs the object from the four specified octets
   */
  public IpAddress(int octet0, int octet1, int octet2, int octet3)
  {
      numericValue =
              (octet0 * 256l * 256l * 256l) +
              (octet1 * 256l * 256l) +
              (octet2 * 256l) +
              octet3;

      // Text is built from the raw arguments, so an octet above 255 shows in text but carries into
      // the next octet in numericValue.
      text = "" + octet0 + "." + octet1 + "." +  octet2 + "." +  octet3;
  }


  /**
   * Compares one IP address to another for equality
   *
   * @param otherIpAddress   The IP address to be compared to
   *
   * @return True if equal, False otherwise
   */
  public final boolean sameAddress(IpAddress otherIpAddress)
  {
    return(text.equals(otherIpAddress.text));
  }


  /**
   * Sets the numeric value to the specified long
   *
   * @param newVal  The new value to be set as a long
   */
  public final void setNumericValue(long newVal)
  {
    numericValue = newVal;

    // Now set the string - it's kinda tough have to do this all by hand
    long value = newVal;
    int octet0;
    int octet1;
    int octet2;
    int octet3;

    // Peels octets from the low end; 167772161 gives 1, 0, 0, 10. Bits above 32 are discarded.
    octet3 = (int) (value % 256);
    value /= 256;
    octet2 = (int) (value % 256);
    value /= 256;
    octet1 = (int) (value % 256);
    value /= 256;
    octet0 = (int) (value % 256);

    text = "" + octet0 + "." + octet1 + "." +  octet2 + "." +  octet3;
  }


  /**
   * Converts the numeric value to dotted representation
   *
   * @param numericIP  Numeric value to be converted to dotted format
   *
   * @return  Dotted string representing the numeric value
   */
  public static String toDottedString(long numericIP)
  {
    long value = numericIP;
    int octet0;
    int octet1;
    int octet2;
    int octet3;

    // Same decomposition as setNumericValue; a negative input yields negative octets because %
    // keeps the sign.
    octet3 = (int) (value % 256);
    value /= 256;
    octet2 = (int) (value % 256);
    value /= 256;
    octet1 = (int) (value % 256);
    value /= 256;
    octet0 = (int) (value % 256);

    return "" + octet0 + "." + octet1 + "." +  octet2 + "." +  octet3;
  }


  /**
   * Returns a new clone of this object
   *
   * @return A deep clone of this object
   */
  public final Object clone()
  {
    // Text is rebuilt from the number, so a clone's text can differ from the source's if the two
    // were out of step.
    IpAddress copy = new IpAddress("0.0.0.0");
    copy.setNumericValue(numericValue);

    return copy;
  }


}
