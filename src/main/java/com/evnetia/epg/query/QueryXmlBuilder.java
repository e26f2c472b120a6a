package com.evnetia.epg.query;

import com.evnetia.epg.util.XmlEscaper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * EPG has an established convention for converting generic query operations
 * into query string for an HTTP post command.
 */
public final class QueryXmlBuilder
{
    /**
     * Convert generic query into a query string for an HTTP post command.
     */
    public static String toXml(final QueryOperation operation)
    {
        // XML-escape the query values and return XML document
        String xmlPost = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // The operation name is inserted without escaping; only the parameter values are escaped.
        xmlPost += "<query operation=\"" + operation.getOperation() + "\">";
        xmlPost += "<queryparam ";
        final Hashtable criteria = operation.getCriteria();
        // Hashtable enumeration order is unspecified, so attribute order in the XML can vary
        // between runs. Keys are written as attribute names unescaped.
        final Enumeration enume = criteria.keys();
        while (enume.hasMoreElements())
        {
            final String key = (String)enume.nextElement();
            xmlPost += key + "=\"" + XmlEscaper.escape((String)criteria.get(key)) + "\" ";
        }
        xmlPost += "/>";
        xmlPost += "</query>";
        return xmlPost;
    } // toXml
} // QueryXmlBuilder
