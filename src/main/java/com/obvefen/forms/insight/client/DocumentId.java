/*
 * Identifies a document by its root element name and target namespace. The values come from a
 * submission, from a database row with name and contenttype columns, or from an XML element whose
 * name and namespace attributes hold them directly. For the first two sources the namespace is cut
 * out of a content type string and URL-decoded. Equality and hashing cover both fields, with two
 * nulls counting as equal, so instances work as map keys.
 */
package com.obvefen.forms.insight.client;

import com.gauss.forms.submission.instance.DocumentSubmission;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentId {
  public final String rootElementName;
  public final String namespace;

  public DocumentId(DocumentSubmission ds) {
    this.rootElementName = ds.getName();
    this.namespace = namespace(ds.getContentType());
  }

  public DocumentId(ResultSet ds) throws SQLException {
    this.rootElementName = ds.getString("name");
    this.namespace = namespace(ds.getString("contenttype"));
  }

  public DocumentId(Node rootElement) {
    NamedNodeMap attribs = rootElement.getAttributes();
    this.rootElementName = attribs.getNamedItem("name").getNodeValue();
    this.namespace = attribs.getNamedItem("namespace").getNodeValue();
  }

  /**
   * Takes the text between target-namespace= and the next semicolon, so a parameter with no
   * trailing semicolon yields null. For example, a content type containing
   * target-namespace=urn%3Aa; decodes to urn:a.
   */
  private String namespace(String contentType) {
    String namespace = StringUtils.substringBetween(contentType, "target-namespace=", ";");
    try {
      return namespace == null ? null : URLDecoder.decode(namespace, "utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
    result = prime * result + ((rootElementName == null) ? 0 : rootElementName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DocumentId other = (DocumentId) obj;
    if (namespace == null) {
      if (other.namespace != null)
        return false;
    } else if (!namespace.equals(other.namespace))
      return false;
    if (rootElementName == null) {
      if (other.rootElementName != null)
        return false;
    } else if (!rootElementName.equals(other.rootElementName))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "DocumentId {rootElementName:" + rootElementName + ", namespace:" + namespace + "}";
  }
}
