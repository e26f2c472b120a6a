/*
 * Wraps a Vector of items that search results are appended into.
 */
package com.calvabex.api;

import java.util.Vector;

public final class ItemList {

  public Vector items = null;
  
  public ItemList() { items = new Vector(); }

}
