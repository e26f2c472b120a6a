package app.netaddr;

import java.util.Vector;

/**
 * Implements a dot split where empty fields are not kept.
 */
public final class DotSplitter
{

  /**
   * Splits a string by dots, dropping empty fields
   *
   * @param setString   The string to be split.
   * @return The splited set of strings in a string array
   */
  public static final String[] splitDots(String setString)
  {
      Vector list = new Vector();
      int nowPos;
      int newPos;
      String nextString;

      // Find the first index..
      nowPos = 0;
      // A string without dots becomes a single field, or an empty array when the string is empty.
      newPos = setString.indexOf('.');

      // Only split if a dot was found
      if(newPos != -1)
      {
          while(newPos != -1)
          {
              // Empty fields from leading, trailing or doubled dots are skipped, so "..a..b."
              // gives {"a", "b"}.
              nextString = setString.substring(nowPos, newPos);

              // Only add non empty list elements
              if(nextString.length() > 0)
                  list.addElement(nextString);

              nowPos = newPos+1;
              newPos = setString.indexOf('.', nowPos);
          }

          // Add the last field
          if(nowPos != setString.length())
          {
              nextString = setString.substring(nowPos);

              if(nextString.length() > 0)
                  list.addElement(nextString);
          }
      }
      else
      {
          if(setString.length() > 0)
              list.addElement(setString);
      }

      // Size and populate the array
      String[] retArray = new String[list.size()];
      list.copyInto(retArray);

      return retArray;
  }

}
