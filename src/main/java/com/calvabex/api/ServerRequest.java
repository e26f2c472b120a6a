package com.calvabex.api;

import com.calvabex.common.StopFlag;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Define a server request. This is the base class and is used to define the request
 * HTTP parameters, messages etc.
 *
 */
public abstract class ServerRequest {

  // Request properties
  public int type = -1;

  // Transport manager
  public HttpUtils httpClient = null;
  
  // Session reference handle for cancelation
  public StopFlag session = null;

  // Class methods
  // Fetch a response from a server given a defined request
  public abstract ServerResponse fetch(String serverUrl) 
      throws IOException, ParserConfigurationException, SAXException;
}
/* EOF */
