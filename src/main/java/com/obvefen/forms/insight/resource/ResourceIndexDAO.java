/*
 * Reads, writes and deletes resource documents in a per-tenant Solr core named r_ plus the tenant
 * id. Saves convert model objects with ResourceConverter and route them to the tenant of the
 * application's owner. Deletes and searches build filter strings with QueryFilter over the fields
 * ResourceConverter writes. Each search matches all documents, narrows them with one filter query
 * and returns the page as JSON. Text search also applies an access filter that mirrors the
 * authority!operation ACL entries written at index time.
 */
package com.obvefen.forms.insight.resource;

import com.obvefen.forms.insight.client.DocumentTypeId;
import com.obvefen.forms.insight.client.QueryFilter;
import com.obvefen.forms.insight.solr.MulticoreSolrClientFactory;
import com.obvefen.forms.insight.solr.QueryResponseUtil;
import com.obvefen.forms.insight.solr.SolrDAOSupport;
import com.obvefen.security.Subject;
import com.gauss.forms.core.PublicScope;
import com.gauss.forms.form.type.TextDisplayTypes;
import com.gauss.forms.security.Operation;
import com.gauss.forms.storage.FlowTypeWrapper;
import com.gauss.forms.storage.FormTypeWrapper;
import com.gauss.forms.user.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceIndexDAO extends SolrDAOSupport {
  /**
   * Interval argument handed to every inherited save and delete call in this class.
   */
  private static int COMMIT_INTERVAL = 1000;

  private ResourceConverter converter = new ResourceConverter();
  private QueryFilter filter = new QueryFilter();

  public ResourceIndexDAO(MulticoreSolrClientFactory solrClientFactory, String url) {
    super(solrClientFactory, url);
  }

  /* Finds apps owned by the subject */
  public JSONObject findOwnedApps(Subject subject, JSONArray ordering, int start, int rows) throws JSONException {
    // Matches application documents whose owner id is the subject, with no ACL check.
    return search(subject.getTenantId(), filter.join("AND",//
        filter.equal(ResourceConverter.TYPE, TextDisplayTypes.TEXT_LITERAL, ResourceConverter.TYPES.application.name()),//
        filter.equal(ResourceConverter.OWNER_ID, TextDisplayTypes.TEXT_LITERAL, subject.getId())),//
        ordering, start, rows);
  }

  /* Finds the form and flow types of an application. */
  public JSONObject findAppFormFlowTypes(String tenantId, DocumentTypeId id, JSONArray ordering, int start, int rows) throws JSONException {
    // Restricts to formtype and flowtype documents whose ownerid and appid equal the parts of the
    // given DocumentTypeId.
    return search(tenantId, filter.join("AND",//
        filter.in(ResourceConverter.TYPE, TextDisplayTypes.TEXT_LITERAL, Arrays.asList(//
            new String[] { ResourceConverter.TYPES.formtype.name(), ResourceConverter.TYPES.flowtype.name() })),//
        filter.equal(ResourceConverter.OWNER_ID, TextDisplayTypes.TEXT_LITERAL, id.ownerId), //
        filter.equal(ResourceConverter.APP_ID, TextDisplayTypes.TEXT_LITERAL, id.applicationId)),//
        ordering, start, rows);
  }

  public JSONObject searchText(Subject subject, String text, JSONArray ordering, int start, int rows) throws JSONException {
    // The text must equal the name or the description, and the document must also pass hasAccess,
    // so a name hit is still dropped without a matching owner or ACL entry.
    return search(subject.getTenantId(), filter.join("AND", //
        filter.join("OR", //
            filter.equal(ResourceConverter.NAME, TextDisplayTypes.TEXT_LITERAL, text), //
            filter.equal(ResourceConverter.DESCRIPTION, TextDisplayTypes.TEXT_LITERAL, text)),//
        hasAccess(subject)),//
        ordering, start, rows);
  }

  private JSONObject search(String tenantId, CharSequence predicate, JSONArray ordering, int start, int rows) throws JSONException {
    SolrQuery query = new SolrQuery()//
        .setQuery("*:*")//
        .setStart(start)//
        .setRows(rows);
    // A null predicate leaves the query unfiltered, and a null ordering keeps Solr's default sort.
    if (predicate != null) {
      query.addFilterQuery(predicate.toString());
    }
    if (ordering != null) {
      query.setSorts(sorts(ordering));
    }
    QueryResponse response = search(query, tenantId);
    // The inherited search runs the query on this tenant's core, and the result list is turned
    // into JSON by QueryResponseUtil.
    return QueryResponseUtil.documents(response.getResults());
  }

  private CharSequence hasAccess(Subject subject) {
    // Authenticated subjects match on ownership, on any user entry starting with their id and !,
    // on the tenant USE role entry, or on an entry starting with one of their roles; the role
    // clause is null when they have no roles. Anonymous subjects see only documents with the
    // global USE role entry. Example: user u1 matches an acluserids value u1! followed by any
    // operation.
    return subject.isAuthenticated()
        ? filter.join("OR",//
            filter.equal(ResourceConverter.OWNER_ID, TextDisplayTypes.TEXT_LITERAL, subject.getId()),//
            filter.beginsWithText(ResourceConverter.ACL_USER_IDS, ResourceConverter.acl(null, subject.getId()).toString()),//
            filter.equal(ResourceConverter.ACL_ROLE_IDS, TextDisplayTypes.TEXT_LITERAL, ResourceConverter.acl(Operation.USE,
                // authenticated users have access to any form marked tenant
                PublicScope.TENANT_LITERAL.getLiteral())),//
            // each role is escaped here, so that its trailing wildcard stays one
            subject.getRoles().isEmpty() ? null : filter.in(ResourceConverter.ACL_ROLE_IDS, null, subject.getRoles().stream()//
                .map(r -> filter.beginsWith(ClientUtils.escapeQueryChars(r)).toString())//
                .collect(Collectors.toList()))//
        )//
        : filter.equal(ResourceConverter.ACL_ROLE_IDS, TextDisplayTypes.TEXT_LITERAL, ResourceConverter.acl(Operation.USE, PublicScope.GLOBAL_LITERAL.getLiteral()));
  }

  /**
   * Each element must hold string field and order keys, or JSONException is thrown; sorts apply in
   * array order.
   */
  private List<SolrQuery.SortClause> sorts(JSONArray order) throws JSONException {
    List<SolrQuery.SortClause> sorts = new ArrayList<>(order.length());
    for (int i = 0; i < order.length(); i++) {
      JSONObject sort = order.getJSONObject(i);
      sorts.add(new SolrQuery.SortClause(sort.getString("field"), sort.getString("order")));
    }
    return sorts;
  }

  public void deleteByOwner(String tenantId, String ownerId) {
    // Removes every document of the owner from the tenant's core, since applications and their
    // form and flow types all carry ownerid.
    delete(filter.equal(ResourceConverter.OWNER_ID, TextDisplayTypes.TEXT_LITERAL, ownerId).toString(), COMMIT_INTERVAL, tenantId);
  }

  public void deleteByApplication(String tenantId, String ownerId, String appId) {
    // Matches documents carrying this appid, which form and flow types take from their
    // application.
    delete(filter.join("AND", //
        filter.equal(ResourceConverter.OWNER_ID, TextDisplayTypes.TEXT_LITERAL, ownerId),//
        filter.equal(ResourceConverter.APP_ID, TextDisplayTypes.TEXT_LITERAL, appId)).toString(),
        COMMIT_INTERVAL, tenantId);
  }

  public void delete(String tenantId, String ownerId, String appId, String id) {
    // The id must be the full stored id, such as the composite value DocumentTypeId builds, not
    // the bare resource id.
    delete(filter.join("AND", //
        filter.equal(ResourceConverter.OWNER_ID, TextDisplayTypes.TEXT_LITERAL, ownerId),//
        filter.equal(ResourceConverter.APP_ID, TextDisplayTypes.TEXT_LITERAL, appId),//
        filter.equal(ResourceConverter.ID, TextDisplayTypes.TEXT_LITERAL, id)).toString(),
        COMMIT_INTERVAL, tenantId);
  }

  public void save(Application app) {
    // The core is chosen from the owner's tenant, not from any caller-supplied tenant id.
    saveDocument(converter.convert(app), COMMIT_INTERVAL, app.getOwner().getTenant().getId());
  }

  public void save(FormTypeWrapper ftw) {
    // Casts the container to Application, as ResourceConverter does, to find the tenant.
    Application app = (Application)ftw.eContainer();
    saveDocument(converter.convert(ftw), COMMIT_INTERVAL, app.getOwner().getTenant().getId());
  }

  public void save(FlowTypeWrapper ftw) {
    Application app = (Application)ftw.eContainer();
    saveDocument(converter.convert(ftw), COMMIT_INTERVAL, app.getOwner().getTenant().getId());
  }

  @Override
  protected String getCoreName(String tenantId) {
    return "r_" + tenantId;
  }
}
