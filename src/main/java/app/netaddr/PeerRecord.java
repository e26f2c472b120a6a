package app.netaddr;

import java.util.Vector;

/**
 * This structure contains and manages a peer record for any file
 * or network that has that notion.
 */
public final class PeerRecord
{
  /**
   * The address is a mutable object, so setAddress(long) changes any IpAddress shared with another
   * record.
   */
  public IpAddress address;
  public int port;

  public int typeCode;
  public int flags;


  /**
   * Create an empty peer record
   */
  public PeerRecord() {
    // typeCode, flags and port keep their default of 0.
    address = new IpAddress("0.0.0.0");
  }

  /**
   * Create a peer record
   *
   * @param dottedIPAddress   The IP Address of the peer
   * @param peerPort          What port is is listening on
   */
  public PeerRecord(String dottedIPAddress, int peerPort) {
    address = new IpAddress(dottedIPAddress);
    port = peerPort;
  }

  /**
   * Create a peer record
   *
   * @param nipAddress   The IP Address of the peer
   * @param peerPort      What port is is listening on
   */
  public PeerRecord(long nipAddress, int peerPort) {
    address = new IpAddress("0.0.0.0");
    address.setNumericValue(nipAddress);
    port = peerPort;
  }


  /**
   * Takes otherRecord and sees if it matches this one
   *
   * @param otherRecord The record to be compared
   * @return true if equal, false otherwise
   */
  public final boolean matches(PeerRecord otherRecord)
  {
    // Both port and dotted text must match; see IpAddress.sameAddress for the text-based rule.
    return
      (port == otherRecord.port) && address.sameAddress(otherRecord.address);
  }

  /**
   * Returns a PeerList based on the digest contained in the supplied string
   *
   * @param digest The digest represented as a string
   */
  public static Vector parseList(String digest)
  {
    Vector peers = new Vector();

    try {
      int typeCode;
      int flags;
      int port;
      int ipByte0;
      int ipByte1;
      int ipByte2;
      int ipByte3;
      long ignore;
      int recordCount = 0;

      // Digest is hex text: 2 type, 2 flags, 4 port, 8 address, 16 unused, then padding to a
      // 256-character record.
      for (int i=0; i<digest.length(); ) {
        PeerRecord record = new PeerRecord();
        recordCount++;

        // Parse the important fields from the digest..

        typeCode = Short.parseShort(digest.substring(i,i+2),16); i+=2;
        flags = Short.parseShort(digest.substring(i,i+2),16); i+=2;
        port = Integer.parseInt(digest.substring(i,i+4),16); i+=4;

        // Parse the IP address out, one byte at a time
        ipByte0 = Short.parseShort(digest.substring(i,i+2),16); i+=2;
        ipByte1 = Short.parseShort(digest.substring(i,i+2),16); i+=2;
        ipByte2 = Short.parseShort(digest.substring(i,i+2),16); i+=2;
        ipByte3 = Short.parseShort(digest.substring(i,i+2),16); i+=2;

        // Parsed but not used
        ignore = Long.parseLong(digest.substring(i,i+16),16); i+=16;

        // Now configure this record with the above
        record.typeCode = typeCode;
        record.flags = flags;
        record.port = port;
        record.address = new IpAddress(ipByte0, ipByte1, ipByte2, ipByte3);

        // Each record starts at a multiple of 256 characters
        i = recordCount * 256;
        peers.addElement(record);
      }
    }
    catch (Exception fuck) {
      // Return the records parsed so far
    }

    return(peers);
  }


  /**
   * Returns true if this record represents a multicast record, false otherwise
   *
   * @return True if multicast, false otherwise
   */
  public final boolean isMulticast()
  {
    return (address.numericValue & ~0xFFFFFFFL) == 0xE0000000L;
  }


  /**
   * Returns a string representation of this object
   *
   * @return String representation of this object
   */
  public final String toString() {
    return address.text + ":" + port;
  }


  /**
   * Sets the Ip address using a dotted string
   *
   * @param dottedString   The dotted string to be assigned to this address
   */
  public final void setAddress(String dottedString)
  {
    address = new IpAddress(dottedString);
  }


  /**
   * Sets the Ip address directly using the long forma
   *
   * @param nipAddress     The long formated IP address
   */
  public final void setAddress(long nipAddress)
  {
    address.setNumericValue(nipAddress);
  }


  /**
   * Returns a deep copy of this object
   *
   * @return Deep copy clone of this object
   */
  public final Object clone()
  {
    // Copies address, port, typeCode and flags.
    PeerRecord copy = new PeerRecord(address.numericValue, port);
    copy.typeCode = typeCode;
    copy.flags = flags;
    return copy;
  }
}
