package com.calvabex.api;

/**
 * Generic device data holder class.
 *
 */
public final class DeviceSettings {
  
  /**
   * Fields start as null, -1 or false until they are assigned; errorCount and errorCode start at 0.
   */
  public String name = null;
  public String host = null;
  public String brand = null;
  public int type = -1;
  public String serial = null;
  public String token = null;
  public long startTime = -1;
  public long endTime = -1;
  public long lastSeen = -1;
  public int retryCount = -1;
  public int maxRetries = -1;
  public int timeoutSeconds = -1;
  public String message = null;
  public int errorCount = 0;
  public int errorCode = 0;
  public int statusCode = -1;
  public int resultCode = -1;
  public boolean enabled = false;
  public boolean connected = false;
  public String detail = null;
  public String url = null;
  public String label = null;
  public boolean active = false;
  /**
   * version starts at 1, unlike the other numeric fields.
   */
  public int version = 1;
  public int pageIndex;
  public int pageCount;
  public ShowCard  handler = null;
}
