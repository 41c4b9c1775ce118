/*
 * Turns XML held in a stream, a JDBC Blob or a byte array into a DOM Document, and wraps every
 * checked failure in an unchecked one. The Blob and byte array overloads only adapt their input to
 * a stream and pass it to the stream overload. That overload is the one place that locks on the
 * builder and parses.
 */
package com.obvefen.forms.insight;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses XML content into DOM documents. Every failure is unchecked; a parse failure keeps the
 * SAXParseException as its cause.
 */
public class DocumentUtils {

  private DocumentUtils() {
  }

  /**
   * Each call makes a fresh factory and a fresh builder; a ParserConfigurationException becomes an
   * IllegalStateException that keeps the original as its cause.
   */
  public static DocumentBuilder newBuilder(boolean namespaceAware) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(namespaceAware);
    try {
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A builder is not thread-safe, so callers that share one take turns on it.
   */
  public static Document toDocument(DocumentBuilder builder, InputStream content) {
    try {
      synchronized (builder) {
        return builder.parse(content);
      }
    } catch (SAXException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A SQLException from opening the Blob's stream becomes a RuntimeException here; parse failures
   * already arrive unchecked from the stream overload.
   */
  public static Document toDocument(DocumentBuilder builder, Blob content) {
    try {
      return toDocument(builder, content.getBinaryStream());
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public static Document toDocument(DocumentBuilder builder, byte[] content) {
    return toDocument(builder, new ByteArrayInputStream(content));
  }
}
