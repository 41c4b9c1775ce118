/*
 * Decides whether a user's application is virtual by loading its resource XML from the resources
 * table and reading attributes of the root Application element. Results are cached per resource
 * path, including null ones. setTenantId and setDataSource must be called before get. A virtual
 * result carries the tenant and user it stands for.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.DocumentUtils;
import com.obvefen.forms.insight.XPathUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VirtualApplicationDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(VirtualApplicationDAO.class);
  
  private String tenantId;

  private JdbcOperations jdbcTemplate;

  private RowMapper<VirtualApplication> virtualAppRowMapper;

  class VirtualApplication {
    public String tenantId;

    public String user;

    @Override
    public String toString() {
      return "VirtualApplication {tn:" + tenantId + ", owner:" + user + "}";
    }
  }

  /**
   * Cache keyed by resource path; it also keeps null results for missing or non-virtual
   * applications, and nothing is ever removed.
   */
  private Map<String, VirtualApplication> apps = new HashMap<String, VirtualApplication>();

  /**
   * One builder shared by every row mapped.
   */
  private DocumentBuilder documentBuilder = DocumentUtils.newBuilder(false);

  public VirtualApplicationDAO() {

    XPath xpath = XPathUtils.createXPath();
    try {
      // The XPath is compiled once; a compile failure surfaces as an unchecked exception.
      this.virtualAppRowMapper = new ApplicationMapper(xpath.compile("/Application"));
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

  public VirtualApplication get(String user, String application) {
    String path = path(this.tenantId, user, application);

    // containsKey rather than a null check, so cached null results are not queried again.
    if (!this.apps.containsKey(path)) {
      this.apps.put(path, doGet(path));
    }
    return this.apps.get(path);
  }

  private VirtualApplication doGet(String id) {
    try {

      return jdbcTemplate.queryForObject(
          "select path, content from resources where path = ?", new Object[] { id },
          this.virtualAppRowMapper);
    } catch (EmptyResultDataAccessException e) {
      // No row for the path means no virtual application.
      return null;
    }
  }

  private String path(String tenantId, String user, String application) {
    StringBuilder sb = new StringBuilder();
    // Tenant t1, user u and application a give /users/t1/u/a/a.application.
    add(add(add(add(add(sb, "users"), tenantId), user), application), application).append(".application");
    return sb.toString();
  }

  private StringBuilder add(StringBuilder path, String segment) {
    return path.append("/").append(segment);
  }

  private class ApplicationMapper implements RowMapper<VirtualApplication> {

    private final XPathExpression xpath;

    public ApplicationMapper(XPathExpression xpath) {
      this.xpath = xpath;
    }

    @Override
    public VirtualApplication mapRow(ResultSet rs, int rowNum) throws SQLException {
      Document document = DocumentUtils.toDocument(documentBuilder, rs.getBinaryStream("content"));

      Node application = (Node) XPathUtils.evaluate(this.xpath, document, XPathConstants.NODE);

      // A document without an Application root element is logged and treated as non-virtual.
      if (application == null) {
        LOGGER.error("No content found for application: " + rs.getString("path") + ". Assuming non virtual application.");
        return null;
      }
      
      NamedNodeMap attributes = application.getAttributes();
      Node virtual = attributes.getNamedItem("virtual");
      // Boolean.valueOf accepts "true" in any case; a missing attribute or any other value means
      // non-virtual.
      if (virtual == null || !Boolean.valueOf(virtual.getNodeValue())) {
        return null;
      }

      VirtualApplication vapp = new VirtualApplication();
      // Once virtual is true, both attributes must be present: getNamedItem returns null for a
      // missing one, and calling getNodeValue on it throws NullPointerException.
      vapp.tenantId = attributes.getNamedItem("virtualTenantId").getNodeValue();
      vapp.user = attributes.getNamedItem("virtualUserId").getNodeValue();

      return vapp;
    }
  }
}
