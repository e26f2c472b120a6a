package app.netaddr;

import java.util.Vector;

public final class StringUtils
{

  /**
   * Splits a strings based on a delimiter string, skipping
   * empty fields except the last one
   * @param setString  The string to be split
   * @param delimiter  The field to split the string on
   * @return The split field array
   */
  public static String[] split(String setString, String delimiter)
  {
    // Returned as empty if splitting throws, for example on a null input.
    String retArray[] = new String[]{
    };

    try
    {
      Vector list = new Vector();
      int nowPos;
      int newPos;
      String nextString;

      // Find the first index..
      nowPos = 0;
      newPos = setString.indexOf(delimiter);

      // Only split if required
      while (newPos != -1)
      {
        // If its not zero length add it
        if (newPos > nowPos)
        {
          nextString = new String(setString.substring(nowPos, newPos));
          list.addElement(nextString);
        }

        // Update to pickup the next field
        nowPos = newPos + delimiter.length();
        newPos = setString.indexOf(delimiter, nowPos);
      }

      // Add the last field
      list.addElement(new String(setString.substring(nowPos,
          setString.length())));
      retArray = new String[list.size()];

      for (int i = 0; i < list.size(); ++i)
        retArray[i] = list.elementAt(i).toString();
    }
    catch (Exception fuck)
    {
      // Nothing can be done now, just return base table
    }

    return (retArray);
  }

  /**
   * Replaces every occurrence of a token in a string
   * @param rpString  Source String
   * @param token     Token to search for
   * @param whatRep   Token to replace the looked for= token
   *
   * @return String with token replaced with whatReplace string
   */
  public static String replace(String rpString, String token, String whatRep) {
    // A null source gives an empty string rather than null.
    if (rpString != null) {
      int offset = 0;
      int pos = -1;
      StringBuffer newString = new StringBuffer();

      while (true) {
        // An empty token would match at offset without advancing, looping forever.
        if ((pos = rpString.indexOf(token, offset)) == -1)
          break;

        newString.append(rpString.substring(offset, pos));
        newString.append(whatRep);
        // Searching resumes after the match, so replacements are never re-scanned: replace("aa",
        // "a", "aa") gives "aaaa".
        offset = pos + token.length();
      }

      newString.append(rpString.substring(offset));

      return newString.toString();
    }
    else
      return "";
  }
}
