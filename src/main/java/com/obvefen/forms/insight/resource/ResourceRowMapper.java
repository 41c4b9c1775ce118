/*
 * Turns each stored resource row (path, content blob, updated time, rid) into a Solr input
 * document. mapRow classifies the row by path suffix and hands the XML content to mapContent,
 * which reads the root element's attributes with a StAX event reader and passes any following
 * operations blocks to mapOperations for user and role ACLs. mapRow then adds type, owner, id and
 * application fields taken from the path segments. Application names are kept in an instance map
 * across rows, so a form or flow row gets its appname only if its application row was mapped
 * earlier by the same mapper.
 */
package com.obvefen.forms.insight.resource;

import com.obvefen.forms.insight.client.DocumentTypeId;
import com.gauss.forms.core.PrivateScope;
import com.gauss.forms.core.PublicScope;
import com.gauss.forms.security.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

@NotThreadSafe
public class ResourceRowMapper implements RowMapper<SolrInputDocument> {
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceRowMapper.class);

  /**
   * Attribute names of the resource root element, matched with no namespace.
   */
  private static final QName ID = new QName("id");
  private static final QName NAME = new QName("name");
  private static final QName DESCRIPTION = new QName("description");
  private static final QName OPERATION = new QName("operation");
  private static final QName PUBLIC = new QName("public");
  private static final QName SCOPE = new QName("scope");
  private static final QName PRIVATE_SCOPE = new QName("privateScope");
  private static final QName VIRTUAL = new QName("virtual");
  private static final QName VIRTUAL_OWNER = new QName("virtualUserId");
  private static final QName VIRTUAL_TENANT = new QName("virtualTenantId");

  /**
   * Created once and configured in the constructor, then reused for every row's content.
   */
  private final XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
  /**
   * Keyed by DocumentTypeId.valueSuffix(segments[3], segments[2]) of an application row and
   * holding its name; filled by Application rows and read by FormType and FlowType rows, which
   * build the same key from their own path.
   */
  private final Map<String, String> apps = new HashMap<>();
  /**
   * One shared empty document is returned for every skipped row, so callers get the same instance
   * each time.
   */
  private final SolrInputDocument EMPTY = new SolrInputDocument();

  public ResourceRowMapper() {
    // Resource content must not pull in DTDs or external entities.
    xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  @Override
  public SolrInputDocument mapRow(ResultSet rs, int rowNum) throws SQLException {
    SolrInputDocument doc = null;

    // StringUtils.split drops empty tokens, so a leading slash yields no empty first segment;
    // segments[2] and segments[3] are read later, so a kept row's path needs at least four
    // segments.
    String path = rs.getString("path");
    String[] segments = StringUtils.split(path, "/");
    String nodeName = null;

    // Any path without the .application or .flowtype suffix is treated as a form type, but only if
    // it has at most five segments; a six-segment path such as "/a/b/c/d/e/f" is returned as EMPTY
    // without reading its content.
    if (path.endsWith(".application")) {
      nodeName = "Application";
    } else if (path.endsWith(".flowtype")) {
      nodeName = "FlowType";
    } else {
      if (segments.length > 5) {
        return EMPTY;
      }
      nodeName = "FormType";
    }

    try {
      Blob content = rs.getBlob("content");
      // wasNull is checked first because a null column gives a null Blob, and short-circuiting
      // avoids calling length on it; an empty blob is skipped the same way.
      if (rs.wasNull() || content.length() == 0) {
        return EMPTY;
      }
      doc = mapContent(content, nodeName);

    } catch (IOException | XMLStreamException e) {
      // Stream and XML failures abort the mapping with the row's rid in the message, rather than
      // skipping the row.
      throw new RuntimeException("Content parse failure for resource: " + rs.getInt("rid"), e);
    }

    // mapContent returns null when no start element matched the expected root name.
    if (doc == null) {
      return EMPTY;
    }

    // Gives "application", "flowtype" or "formtype".
    doc.addField("type", nodeName.toLowerCase());
    doc.addField("updated", rs.getTimestamp("updated"));

    doc.addField("ownerid", segments[2]);
    // The application id and the form or flow appname lookup both use valueSuffix(segments[3],
    // segments[2]), which is what ties a form to its application's name. Because addField appends
    // values, a virtual resource whose appid was already set in mapContent gets a second appid
    // here.
    if (nodeName.equals("Application")) {
      doc.addField("id",
          DocumentTypeId.valueSuffix(segments[3], segments[2]));
      apps.put(doc.getFieldValue("id").toString(), doc.getFieldValue("name").toString());
    } else {
      doc.addField("id", DocumentTypeId.value(doc.getFieldValue("resourceid").toString(),
          segments[3], segments[2]));
      doc.addField("appid", segments[3]);
      doc.addField("appname", apps.get(
          DocumentTypeId.valueSuffix(segments[3], segments[2])));
    }
    return doc;
  }

  /**
   * <pre>
   *  Read the document
   *  - check for a root node
   *  - capture resourceid, name, description
   *  - capture the use authority (public: GLOBAL or TENANT, private: OWNER)
   *  - captures operations
   *    - capture the role/user
   *  - return the document
   * </pre>
   */
  private SolrInputDocument mapContent(Blob content, String nodeName) throws IOException, SQLException, XMLStreamException {
    SolrInputDocument doc = null;
    // The try-with-resources closes the blob stream however the parse ends.
    try (InputStream is = content.getBinaryStream()) {
      XMLEventReader reader = xmlFactory.createXMLEventReader(is);
      while (reader.hasNext()) {
        XMLEvent event = reader.nextEvent();

        // Only the first start element is treated as the candidate root; after it the method
        // either returns or, when operations blocks follow, lets mapOperations consume them and
        // then keeps looping over what is left.
        if (XMLEvent.START_ELEMENT == event.getEventType()) {

          StartElement start = event.asStartElement();

          if (start.getName().getLocalPart().equals(nodeName)) {

            doc = new SolrInputDocument();

            // resourceid is later read by mapRow to build the id of form and flow documents.
            String id = start.getAttributeByName(ID).getValue();
            doc.addField("resourceid", id);

            doc.addField("name", start.getAttributeByName(NAME).getValue());
            doc.addField("description", start.getAttributeByName(DESCRIPTION).getValue());
            // A null authority means no USE entry is added to aclroleids.
            String useAuthority = useAuthority(start);
            if (useAuthority != null) {
              ResourceConverter.addACL(doc, "aclroleids", Operation.USE, useAuthority);
            }

            // Present only when the root carries the virtual attribute.
            String vAppPath = virtualAppPath(start);
            if (vAppPath != null) {
              doc.addField("appid", vAppPath);
            }
          }

          // This consumes the whitespace and end events between the root and the next start
          // element, but leaves that start element unread for mapOperations.
          event = peekNextStartEvent(reader);
          if (event != null && event.asStartElement().getName().getLocalPart().equals("operations")) {
            mapOperations(doc, reader);
            continue;
          }

          return doc;
        }
      }
    }
    return doc;
  }

  /**
   * Returns the next start element without consuming it, or null when the stream ends first; every
   * other event before it is read and discarded.
   */
  private XMLEvent peekNextStartEvent(XMLEventReader reader) throws XMLStreamException {
    XMLEvent event = reader.peek();
    // Move the cursor to the next start element event.
    while (event != null && !event.isStartElement()) {
      reader.nextEvent();
      event = reader.peek();
    }
    return event;
  }

  /**
   * Only the presence of the virtual attribute is checked, not its value; with
   * virtualTenantId="t1" and virtualUserId="u1" the result is "t1/u1".
   */
  private String virtualAppPath(StartElement start) {
    Attribute virtual = start.getAttributeByName(VIRTUAL);
    if (virtual == null) {
      return null;
    }
    return String.join("/", start.getAttributeByName(VIRTUAL_TENANT).getValue(),
        start.getAttributeByName(VIRTUAL_OWNER).getValue());
  }

  /**
   * Cases: no public attribute gives null; public="true" gives the GLOBAL literal without a scope
   * attribute and the TENANT literal with one, whatever its value; any other public value gives
   * the OWNER literal unless privateScope is present, in which case the result is null.
   */
  private String useAuthority(StartElement start) {
    Attribute isPublic = start.getAttributeByName(PUBLIC);
    if (isPublic == null) {
      return null;
    }
    String authority = null;
    Attribute scope = null;
    if ("true".equals(isPublic.getValue())) {
      scope = start.getAttributeByName(SCOPE);
      authority = (scope == null) ? PublicScope.GLOBAL_LITERAL.getLiteral() : PublicScope.TENANT_LITERAL.getLiteral();

    } else {
      scope = start.getAttributeByName(PRIVATE_SCOPE);
      authority = (scope == null) ? PrivateScope.OWNER.getLiteral() : null;
    }
    return authority;
  }

  /**
   * Parse the operation, user & roles.
   *
   * <pre>
   *  <operations operation="0">
   *  <users>
   *     admin
   *  </users>
   *  <errorMessages/>
   *  </operations>
   *  <operations operation="3">
   *  <users>
   *     admin
   *  </users>
   *  <errorMessages/>
   *  </operations>
   *  <operations operation="4">
   *  <users>
   *     admin
   *  </users>
   *  <errorMessages/>
   *  </operations>
   * </pre>
   */
  private void mapOperations(SolrInputDocument doc, XMLEventReader reader) throws XMLStreamException {
    // operation carries over from the latest operations element to the users and roles elements
    // that follow it, so each ACL entry is tagged with the block it sits in.
    Operation operation = null;
    String authority = null;
    while (reader.hasNext()) {
      XMLEvent event = reader.nextEvent();

      if (XMLEvent.START_ELEMENT == event.getEventType()) {
        StartElement start = event.asStartElement();
        if (start.getName().getLocalPart().equals("operations")) {
          // The operation attribute's string is resolved through Operation.get; authority is
          // cleared for the new block.
          operation = Operation.get(start.getAttributeByName(OPERATION).getValue());
          authority = null;
        } else if (start.getName().getLocalPart().equals("users")) {
          // The text must be the very next event. It is passed to addACL without the whitespace
          // around it.
          event = reader.nextEvent();
          authority = event.asCharacters().getData().trim();
          // Users go to acluserids and roles to aclroleids, each paired with the current
          // operation.
          ResourceConverter.addACL(doc, "acluserids", operation, authority);
        } else if (start.getName().getLocalPart().equals("roles")) {
          event = reader.nextEvent();
          authority = event.asCharacters().getData().trim();
          ResourceConverter.addACL(doc, "aclroleids", operation, authority);
        } else if (!start.getName().getLocalPart().equals("errorMessages")) {
          // errorMessages closes each operations block. Any other element ends operation mapping
          // and returns control to mapContent's loop.
          return;
        }
      }
    }
  }

}
