package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host stand-in for Android's platform SAX parser factory. On a device SAXParserFactory.newInstance()
 * gives a parser that processes namespaces unless told otherwise, so handlers get the element name as
 * localName; the JDK's factory that Robolectric falls back on does not. Runs select this one with
 * -Djavax.xml.parsers.SAXParserFactory=host.AndroidSaxParserFactory.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
  private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

  public AndroidSaxParserFactory() {
    jdk.setNamespaceAware(true);
  }

  @Override public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
    return jdk.newSAXParser();
  }

  @Override public void setNamespaceAware(boolean aware) {
    jdk.setNamespaceAware(aware);
  }

  @Override public boolean isNamespaceAware() {
    return jdk.isNamespaceAware();
  }

  @Override public void setFeature(String name, boolean value)
      throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
    jdk.setFeature(name, value);
  }

  @Override public boolean getFeature(String name)
      throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
    return jdk.getFeature(name);
  }
}
