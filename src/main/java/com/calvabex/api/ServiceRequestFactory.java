package com.calvabex.api;

/**
 * Creates the request of a given type and holds it with its response.
 *
 */
public final class ServiceRequestFactory {

  public int type = -1;
  public RequestHolder envelope = null;
  public ServerResponse response = null;

  /**
   * Construct the request for a type; types 1, 11 and unknown ones leave envelope.request null.
   *
   * @param type Type of request
   */
  public ServiceRequestFactory(int type) {

    this.type = type;
    envelope = new RequestHolder();

    switch (type) {
      case 0: envelope.request = new HavaLookupRequest(); break;
      case 2: envelope.request = new ScheduleRecordingRequest(); break;
      case 3: envelope.request = new RecordingsRequest(); break;
      case 4: envelope.request = new FileDeleteRequest(); break;
      case 5: envelope.request = new StopRecordingRequest(); break;
      case 6: envelope.request = new DeleteRecordingRequest(); break;
      case 7: envelope.request = new ConfigRequest(); break;
      case 8: envelope.request = new ConfigUpdateRequest(); break;
      case 9: envelope.request = new PingRequest(); break;
      case 10: envelope.request = new ExtendedUpdateRequest(); break;
      case 12: envelope.request = new SetEpgInfoRequest(); break;
      case 13: envelope.request = new LicenseRequest(); break;
      case 14: envelope.request = new CountryConfigRequest(); break;
      case 15: envelope.request = new DeviceListRequest(); break;
      case 16: envelope.request = new VulkanoListRequest(); break;
      case 17: envelope.request = new SourceLogosRequest(); break;
      case 18: envelope.request = new SourceLogosRequest2(); break;
      case 19: envelope.request = new VersionRequest(); break;
      case 20: envelope.request = new IrDownloadRequest(); break;
      case 21: envelope.request = new AddVersionRequest(); break;
      case 22: envelope.request = new AdvertisementRequest(); break;
    }
  }
}
/* EOF */
