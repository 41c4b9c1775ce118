/*
 * Loads document type metadata from XML resources in a database table and caches the resulting
 * DocumentType objects per tenant, owner, application and type id. On a cache miss it resolves any
 * virtual application to the real tenant and user, builds the resource path for a form or flow
 * type, reads the row and parses its content. Parsing uses precompiled XPath expressions to
 * collect key ids, steps, field types and, for form types only, control-to-particle id mappings.
 * The cache map and the document builder are plain instance state shared by all calls.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.DocumentUtils;
import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;
import com.obvefen.forms.insight.XPathUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@NotThreadSafe
public class DocumentTypeDAO {
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentTypeDAO.class);

  /**
   * Path suffix of form type resources: path() appends it for FORM, and mapRow checks it to decide
   * whether control mappings are parsed.
   */
  private static final String PATH_FORMTYPE = ".formtype";

  public enum TYPES {
    FORM, FLOW
  };

  /**
   * Gives the same data source and tenant to this DAO and to a new VirtualApplicationDAO. The qi
   * object is used only to quote identifiers in get(String).
   */
  public static DocumentTypeDAO instance(DataSource dataSource, String tenantId, JdbcQuotedIdentifierSupport qi) {
    DocumentTypeDAO result = new DocumentTypeDAO();
    result.setDataSource(dataSource);
    result.setTenantId(tenantId);
    result.setQi(qi);
    VirtualApplicationDAO dao = new VirtualApplicationDAO();
    dao.setDataSource(dataSource);
    dao.setTenantId(tenantId);
    result.setVirtualApplicationDAO(dao);
    return result;
  }

  /**
   * Keyed by DocumentTypeId.value. A null value is stored when loading found nothing, and the
   * private lookup treats it as a miss.
   */
  private Map<String, DocumentType> documentTypes = new HashMap<String, DocumentType>();
  private String tenantId;
  private JdbcOperations jdbcTemplate;
  private final XPathExpression activityTypeNodes;
  private final XPathExpression rootElementTypeNodes;
  private final XPathExpression keyIdsNodes;
  private final XPathExpression rootControlTypeNode;
  private final XPathExpression documentsNodes;
  private VirtualApplicationDAO virtualApplicationDAO;
  private RowMapper<DocumentType> rowMapper = new DocumentTypeMapper();
  private DocumentBuilder documentBuilder = DocumentUtils.newBuilder(false);
  private JdbcQuotedIdentifierSupport qi;

  /**
   * Each expression is compiled once from its own XPath object; a compile error surfaces as a
   * RuntimeException from the constructor.
   */
  public DocumentTypeDAO() {
    XPath rootElementTypeXPath = XPathUtils.createXPath();
    XPath keyIdsXPath = XPathUtils.createXPath();
    XPath rootControlTypeXPath = XPathUtils.createXPath();
    XPath activityTypeXPath = XPathUtils.createXPath();
    XPath documentsXPath = XPathUtils.createXPath();

    try {
      rootElementTypeNodes = rootElementTypeXPath.compile("/*/documentTypeSet/documentTypes/rootElementType");
      keyIdsNodes = keyIdsXPath.compile("/*/keyIds");
      rootControlTypeNode = rootControlTypeXPath.compile("/*/rootControlType");
      activityTypeNodes = activityTypeXPath.compile("/*/activityTypes");
      documentsNodes = documentsXPath.compile("/*/*/documentSet/documents");
    } catch (XPathExpressionException e) {
      throw new RuntimeException(e);
    }

  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public void setDataSource(DataSource dataSource) {
    this.jdbcTemplate = new JdbcTemplate(dataSource);
  }

  public void setQi(JdbcQuotedIdentifierSupport qi) {
    this.qi = qi;
  }

  public void setVirtualApplicationDAO(VirtualApplicationDAO virtualApplicationDAO) {
    this.virtualApplicationDAO = virtualApplicationDAO;
  }

  /**
   * The raw string is tried as a cache key first. On a miss it is split into owner, application
   * and type id, and the type is read from the non-deleted formsubmissiontype row. When no row
   * matches, the type is null and path() builds a flow path.
   */
  public DocumentType get(String docTypeId) {
    DocumentType docType = get(docTypeId, null);
    if (docType != null)
      return docType;
    DocumentTypeId id = DocumentTypeId.instance(docTypeId);

    TYPES type = jdbcTemplate.query(
        "select " + qi.quoted(null, "dtype") + " from " + qi.quoted("formsubmissiontype") + " where " + qi.quoted("tenantid") + " = ? and "
            + qi.quoted("applicationid") + " = ? and " + qi.quoted("ownerid") + " = ? and " + qi.quoted("formtypeid") + " = ? and "
            + qi.quoted("deleted") + " is null", TYPE_EXTRACTOR, new Object[] { tenantId, id.applicationId, id.ownerId, id.typeId });

    return get(id.ownerId, id.applicationId, id.typeId, null, type);
  }

  /**
   * Works in three modes: a type id removes one entry; no type id and no owner clears everything;
   * otherwise every key ending in the owner and application suffix is removed.
   */
  public void evict(String ownerId, String application, String docTypeId) {
    if (docTypeId != null) {
      documentTypes.remove(DocumentTypeId.value(docTypeId, application, ownerId));
    } else if (ownerId == null) {
      documentTypes.clear();
    } else {
      String id = DocumentTypeId.valueSuffix(application, ownerId);
      // Removal goes through the iterator so the loop does not fail with a
      // ConcurrentModificationException.
      for (Iterator<Map.Entry<String, DocumentType>> iterator = documentTypes.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<String, DocumentType> entry = iterator.next();
        if (entry.getKey().endsWith(id)) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * A cached entry is used only when its version is at least the requested one; otherwise the
   * resource is read again and the cache entry is replaced.
   */
  public DocumentType get(String ownerId, String application, String docTypeId, Integer version, TYPES type) {
    String id = DocumentTypeId.value(docTypeId, application, ownerId);
    DocumentType docType = get(id, version);
    if (docType != null)
      return docType;

    VirtualApplicationDAO.VirtualApplication vapp = virtualApplicationDAO.get(ownerId, application);
    // A virtual application points the resource path at its own tenant and user.
    String path = path(vapp == null ? tenantId : vapp.tenantId, vapp == null ? ownerId : vapp.user, application, docTypeId, type);

    docType = doGet(path);
    if (docType == null) {
      LOGGER.warn("No metadata found for " + type + " {tn:" + tenantId + ", user:" + ownerId + ", app:" + application + ", id:"
          + docTypeId + "}");
    }
    // The entry is stored even when null, but the cache check returns null for it, so the next
    // call reads the database again.
    documentTypes.put(id, docType);
    return docType;
  }

  /**
   * No row gives null, and database errors propagate. Any other failure gives null and a warning
   * log, such as malformed XML, a missing attribute or a non-numeric version thrown out of the row
   * mapper.
   */
  private DocumentType doGet(String path) {
    try {
      return jdbcTemplate.queryForObject("select path, content from resources where path = ?", new Object[] { path }, rowMapper);
    } catch (EmptyResultDataAccessException e) {
      return null;
    } catch (DataAccessException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.warn("Parsing document type resource " + path + " failed with " + ExceptionUtils.getRootCauseMessage(e));
      return null;
    }
  }

  /**
   * For tenant t, owner u, application a and id x this gives /users/t/u/a/x.formtype for FORM, and
   * /users/t/u/a/x/x.flowtype otherwise, a null type included. The Guava Joiner throws a
   * NullPointerException if any part is null.
   */
  private String path(String tenantId, String ownerId, String applicationId, String id, TYPES type) {
    final String SEPARATOR = "/";
    StringBuilder sb = new StringBuilder(SEPARATOR);
    Joiner.on(SEPARATOR).appendTo(sb, "users", tenantId, ownerId, applicationId, id);
    if (TYPES.FORM == type) {
      sb.append(PATH_FORMTYPE);
    } else {
      sb.append(SEPARATOR).append(id).append(".flowtype");
    }
    return sb.toString();
  }

  /**
   * ObjectUtils.compare ranks null below any value, so a null requested version accepts any cached
   * entry. A cached null version meets only a null request, and a cached version 3 with version 5
   * requested gives null.
   */
  private DocumentType get(String typeId, Integer version) {
    if (!documentTypes.containsKey(typeId))
      return null;
    DocumentType dt = documentTypes.get(typeId);
    if (dt == null)
      return null;
    return ObjectUtils.compare(dt.getVersion(), version) >= 0 ? dt : null;
  }

  private class DocumentTypeMapper implements RowMapper<DocumentType> {

    @Override
    public DocumentType mapRow(ResultSet rs, int rowNum) throws SQLException {
      String path = rs.getString("path");
      Document doc = DocumentUtils.toDocument(documentBuilder, rs.getBinaryStream("content"));
      List<String> keyIds = parseIds(doc, keyIdsNodes);
      Map<String, Step> steps = parseActivityTypes(doc, activityTypeNodes);
      Map<String, FieldType> fieldTypes = parseRootElementTypes(doc);
      Map<String, String> controlFieldTypes = null;
      // Only form types get control mappings; for flow types the map stays null, and DocumentType
      // treats key ids as particle ids.
      if (path.endsWith(PATH_FORMTYPE)) {
        controlFieldTypes = new HashMap<String, String>();

        Node rootControlType = null;
        synchronized (rootControlTypeNode) {
          rootControlType = (Node) XPathUtils.evaluate(rootControlTypeNode, doc, XPathConstants.NODE);
        }
        // If the document has no rootControlType element, the node is null and parseControlTypes
        // throws, which doGet logs as a parse failure.
        parseControlTypes(controlFieldTypes, rootControlType);
      }
      return new DocumentType(path, getName(doc), getVersion(doc), keyIds, fieldTypes, controlFieldTypes, steps);
    }

    private String getName(Document doc) {
      NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
      Node name = attributes.getNamedItem("name");
      return name == null ? null : name.getNodeValue();
    }

    private Integer getVersion(Document doc) {
      NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
      Node version = attributes.getNamedItem("version");
      return version == null ? null : Integer.valueOf(version.getNodeValue());
    }

    /**
     * Field types of all root element types go into one map keyed by particle id, so a repeated id
     * keeps the last one. Each walk starts at the path /name of its root element.
     */
    private Map<String, FieldType> parseRootElementTypes(Document doc) {
      Map<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
      Map<String, DocumentId> documentTypeIds = parseDocuments(doc);
      NodeList rootElementTypes = (NodeList) XPathUtils.evaluate(rootElementTypeNodes, doc, XPathConstants.NODESET);
      for (int i = 0; i < rootElementTypes.getLength(); i++) {
        Node rootElementType = rootElementTypes.item(i);
        NamedNodeMap attributes = rootElementType.getAttributes();
        String name = attributes.getNamedItem("name").getNodeValue();
        parseParticleTypes(fieldTypes, getChildNode(rootElementType, "modelGroupType"), false,
            getDocumentId(rootElementType, documentTypeIds), "/" + name);
      }
      return fieldTypes;
    }

    /**
     * Maps the type attribute of each documents element to a DocumentId read from its rootElement
     * child.
     */
    private Map<String, DocumentId> parseDocuments(Document doc) {
      Map<String, DocumentId> typeId = Maps.newHashMapWithExpectedSize(2);
      NodeList nodes = (NodeList) XPathUtils.evaluate(documentsNodes, doc, XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++) {
        NamedNodeMap attributes = nodes.item(i).getAttributes();
        Node rootElement = getChildNode(nodes.item(i), "rootElement");
        typeId.put(attributes.getNamedItem("type").getNodeValue(), new DocumentId(rootElement));
      }
      return typeId;
    }

    /**
     * The id attribute of the enclosing documentTypes element is matched against the type
     * attributes read in parseDocuments; with no match the fields get a null DocumentId.
     */
    private DocumentId getDocumentId(Node rootElementType, Map<String, DocumentId> documentTypeIds) {
      Node documentTypes = rootElementType.getParentNode();
      NamedNodeMap attributes = documentTypes.getAttributes();
      return documentTypeIds.get(attributes.getNamedItem("id").getNodeValue());
    }

    /**
     * Simple element types become FieldTypes keyed by their id attribute; other particle types are
     * walked recursively, with the path extended by their name. Multivaluedness is inherited, so
     * price under an items group with maxOccurs 5 is multivalued and gets the xpath
     * /order/items/price.
     */
    private void parseParticleTypes(Map<String, FieldType> fieldTypes, Node modelGroup, boolean multivalued, DocumentId documentId,
        String path) {
      if (modelGroup == null)
        return;
      NodeList particleTypes = modelGroup.getChildNodes();
      for (int i = 0; i < particleTypes.getLength(); i++) {
        Node node = particleTypes.item(i);
        if (node.getNodeName().equals("particleTypes")) {
          NamedNodeMap attributes = node.getAttributes();
          boolean mv = multivalued(multivalued, attributes.getNamedItem("maxOccurs"));
          String name = attributes.getNamedItem("name").getNodeValue();
          String xpath = path + "/" + name;
          if (attributes.getNamedItem("xsi:type").getNodeValue().endsWith("SimpleElementType")) {
            Node displayType = attributes.getNamedItem("displayType");
            String id = attributes.getNamedItem("id").getNodeValue();
            FieldType ft = new FieldType(id, name, displayType == null ? null : displayType.getNodeValue(), mv, documentId, xpath);
            fieldTypes.put(id, ft);
          } else {
            parseParticleTypes(fieldTypes, getChildNode(node, "modelGroupType"), mv, documentId, xpath);
          }
        }
      }
    }

    /**
     * The value must parse as an int; 1 gives false and 3 gives true.
     */
    boolean multivalued(String maxOccurs) {
      return Integer.parseInt(maxOccurs) > 1;
    }

    boolean multivalued(boolean multivalued, Node maxOccurs) {
      return multivalued || maxOccurs != null && multivalued(maxOccurs.getNodeValue());
    }

    /**
     * Returns the first direct child with that node name, or null with a debug log when there is
     * none.
     */
    private Node getChildNode(Node node, String name) {
      NodeList nodes = node.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        if (name.equals(nodes.item(i).getNodeName())) {
          return nodes.item(i);
        }
      }
      LOGGER.debug("No child node " + name + " found " + node.getNodeName());
      return null;
    }

    private List<String> parseIds(Document doc, XPathExpression xpath) {
      NodeList nodes = (NodeList) XPathUtils.evaluate(xpath, doc, XPathConstants.NODESET);
      if (nodes == null) {
        return Collections.emptyList();
      }

      List<String> result = new ArrayList<String>(nodes.getLength());
      for (int i = 0; i < nodes.getLength(); i++) {
        result.add(nodes.item(i).getTextContent());
      }
      return result;
    }

    /**
     * Walks nested controlTypes and switchCaseTypes elements. Each bindingType with a path
     * attribute maps the id of the control that holds it to the particle id in that path. A later
     * binding of the same control overwrites an earlier one.
     */
    private void parseControlTypes(Map<String, String> mappings, Node controlType) {
      NodeList nodes = controlType.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        if (node.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        if ("bindingType".equals(node.getNodeName())) {
          NamedNodeMap attributes = node.getAttributes();
          Node particleTypeId = attributes.getNamedItem("path");
          if (particleTypeId != null) {
            String docId = getId(particleTypeId.getNodeValue());
            mappings.put(controlType.getAttributes().getNamedItem("id").getNodeValue(), docId);
          }
        } else if ("controlTypes".equals(node.getNodeName()) || "switchCaseTypes".equals(node.getNodeName())) {
          parseControlTypes(mappings, node);
        }
      }
    }

    private String getId(String path) {
      return StringUtils.stripEnd(StringUtils.substringAfterLast(path, "@id='"), "']");
    }

    /**
     * Assumes the steps are arranged in order within the activityTypes element.
     * 
     * @param doc
     * @param xpath
     * @return a map of steps by id.
     */
    private Map<String, Step> parseActivityTypes(Document doc, XPathExpression xpath) {
      NodeList nodes = (NodeList) XPathUtils.evaluate(xpath, doc, XPathConstants.NODESET);
      if (nodes == null) {
        return Collections.emptyMap();
      }

      // Steps form groups. A step becomes the group head, and its own parent, if it is the first
      // step, is assigned to someone or is a wait-notify step; every other step becomes a child of
      // the latest head. For A assigned, B unassigned and C with a role child, B is the child of A
      // and C starts a new group.
      Map<String, Step> steps = new HashMap<String, Step>();
      Step step = null;
      Step parent = null;
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        NamedNodeMap attributes = node.getAttributes();
        Node id = attributes.getNamedItem("id");
        Node name = attributes.getNamedItem("name");
        Node type = attributes.getNamedItem("xsi:type");
        Node quickView = attributes.getNamedItem("quickViewEnabled");
        boolean assigned = isAssigned(attributes, node.getChildNodes());
        // The new step starts with the current head as its parent; the id and name attributes must
        // be present or this throws.
        step = new Step(id.getNodeValue(), name.getNodeValue(), parent);
        steps.put(step.getId(), step);
        if (parent == null || assigned || isWaitNotify(type)) {
          parent = step;
          step.setParent(parent);
        } else {
          parent.addChild(step);
        }
        // The value is read with BooleanUtils, so values such as true, yes or on enable quick view
        // and any other value disables it.
        if (quickView != null) {
          step.setQuickView(BooleanUtils.toBoolean(quickView.getNodeValue()));
        }
      }
      LOGGER.debug(steps.toString());
      return steps;
    }

    /**
     * A step counts as assigned when it has a user, email or dynamicRole attribute, or a direct
     * role child element.
     */
    private boolean isAssigned(NamedNodeMap attributes, NodeList nodes) {
      if (attributes.getNamedItem("user") != null || attributes.getNamedItem("email") != null
          || attributes.getNamedItem("dynamicRole") != null) {
        return true;
      }
      if (nodes == null) {
        return false;
      }

      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        if (node.getNodeType() != Node.ELEMENT_NODE)
          continue;
        if ("role".equals(node.getNodeName()))
          return true;
      }

      return false;
    }
  }

  /**
   * Expects the xsi:type attribute to be present; a missing one throws.
   */
  private boolean isWaitNotify(Node type) {
    return type.getNodeValue().contains("WaitNotify");
  }

  private static TypeExtractor TYPE_EXTRACTOR = new TypeExtractor();

  private static class TypeExtractor implements ResultSetExtractor<TYPES> {

    @Override
    public TYPES extractData(ResultSet rs) throws SQLException, DataAccessException {
      if (rs.next()) {
        return rs.getString("dtype").equals("FormSubmissionType") ? TYPES.FORM : TYPES.FLOW;
      }
      return null;
    }
  }
}
