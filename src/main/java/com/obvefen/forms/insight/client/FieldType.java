/*
 * Describes one field of a document type and extracts its value from submitted XML. newField picks
 * the matching document, evaluates a lazily compiled XPath over it, and converts the node text
 * according to displayType. The string overload sends a known value through the same conversion.
 * The compiled expression is cached in an unsynchronised field, and the class is marked not thread
 * safe.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.XPathUtils;
import com.google.common.base.Utf8;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.xml.bind.DatatypeConverter;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@NotThreadSafe
public class FieldType {
  /**
   * Strings of default display type whose UTF-8 encoding is longer than this many bytes become
   * null instead of being returned.
   */
  private static final int MAX_STRING_FIELD_SIZE = 32766;
  private static final Logger LOGGER = LoggerFactory.getLogger(FieldType.class);

  public String id;
  public String name;
  public boolean multivalued;
  public String displayType;
  
  private DocumentId documentId;
  private String path;
  private XPathExpression xpath;
  
  public FieldType(String id, String name, String displayType, boolean multivalued, DocumentId documentId, String path) {
    this.id = id;
    this.name = name;
    this.displayType = displayType;
    this.multivalued = multivalued;
    this.documentId = documentId;
    this.path = path;
  }

  public Field<Object> newField(Map<DocumentId, org.w3c.dom.Document> docs) {
    return new Field<>(name, getValue(getDocument(docs)), id);
  }

  private org.w3c.dom.Document getDocument(Map<DocumentId, org.w3c.dom.Document> docs) {
    // When no entry matches documentId, a lone document is used anyway. With several documents and
    // no match, the field gets a null value.
    if (docs.containsKey(documentId)) {
      return docs.get(documentId);
    }
    
    if (docs.size() == 1) {
      return docs.values().iterator().next();
    }
    
    LOGGER.info("No document found with id: " + documentId);
    return null;
  }

  public Field<Object> newField(String value) {
    return new Field<>(name, valueOf(value), id);
  }
  
  private Object getValue(org.w3c.dom.Document doc) {
    if (xpath == null) {
      // The XPath is compiled on first use and then reused. This runs before the null-document
      // check, so an invalid path throws even when no document was found.
      try {
        xpath = XPathUtils.createXPath().compile(path);
      } catch (XPathExpressionException e) {
        throw new RuntimeException(e);
      }
    }
    if (doc == null) {
      return null;
    }
    return valueOf((NodeList) XPathUtils.evaluate(xpath, doc, XPathConstants.NODESET));
  }

  private Object valueOf(NodeList nodeList) {
    int size = nodeList.getLength();
    if (size == 0) return null;

    // A single-valued field keeps only the first matching node. A multivalued field collects every
    // non-null converted value, so it can yield an empty list; no matching nodes at all yields
    // null.
    if (!multivalued) {
      return valueOf(nodeList.item(0));
    }
    
    List<Object> values = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      Object value = valueOf(nodeList.item(i));
      if (value != null) {
        values.add(value);
      }
    }
    return values;
  }

  private Object valueOf(Node node) {
    return valueOf(node == null ? null : node.getTextContent());
  }
  
  private Object valueOf(String value) {
    // Without a displayType, or for missing text, the value passes through unchanged.
    if (displayType == null || value == null) return value;
    
    switch (displayType) {
    case "Money":
    case "Number":
      return DatatypeConverter.parseDouble(value);
    case "Date":
      // Appending "Z" makes a zone-less date or time parse as UTC, and the result is a
      // java.util.Date. DateTime text is parsed as given, so its own offset, if any, applies.
      return DatatypeConverter.parseDate(value+"Z").getTime();
    case "Time":
      return DatatypeConverter.parseTime(value+"Z").getTime();
    case "DateTime":
      return DatatypeConverter.parseDateTime(value).getTime();
    case "Quantity":
      return DatatypeConverter.parseInt(value);
    case "BooleanCheckbox":
      return DatatypeConverter.parseBoolean(value);
    default:
      // Length is counted in UTF-8 bytes, not characters. For example, 20000 two-byte characters
      // encode to 40000 bytes, which is above the limit, so the value is dropped.
      return Utf8.encodedLength(value) > MAX_STRING_FIELD_SIZE ? null : value;
    }
  }
  
  public String toString() {
    return "FieldType {id:"+id+", name:"+name+", displaytype:"+displayType+", multivalued:"+multivalued+", documentId:"+documentId+", path:"+path+"}";
  }
}
