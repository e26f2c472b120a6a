package com.calvabex.api;

/**
 * Programme data kept with a recording or schedule (the custom data block).
 *
 */
public final class ShowCard {

  public String showCardId = null;
  public String genre = null;
  public String rating = null;
  public String prgSvcId = null;
  public String recordingSummary = null;
  public String imageId = null;
  public String callLetter = null;
  public String regionCode = null;
  public String title = null;
  public String subtitle = null;
  public String description = null;
  public String channelId = null;
  public String channelName = null;
  public String logoUrl = null;
  public String logoName = null;
  public String profileName = null;
}
/* EOF */
