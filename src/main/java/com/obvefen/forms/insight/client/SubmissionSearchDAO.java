/*
 * Builds Solr queries over one tenant's indexed form submissions and runs them, returning
 * converted FormSubmission objects, a JSON document list, or a written export. Every search starts
 * from predicateQuery, which sets paging, projected fields, a filter parsed from the table's JSON
 * rule tree and sort clauses. Callers then add filter queries for form type, state, lock and ACL
 * access, the access ones built by permission and acls. Metadata fields are registered once in the
 * constructor and merged with a document type's key fields, fetched per tenant through
 * documentTypeDAOFactory. Age is computed per result by AgeFromCreatedUntilSubmitted.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.batch.SubmissionIndexEventListener;
import com.obvefen.forms.insight.solr.MulticoreSolrClientFactory;
import com.obvefen.forms.insight.solr.QueryResponseUtil;
import com.obvefen.forms.insight.solr.QueryResponseUtil.Derivation;
import com.obvefen.forms.insight.solr.SolrDAOSupport;
import com.gauss.forms.form.type.SelectDisplayTypes;
import com.gauss.forms.form.type.TextDisplayTypes;
import com.gauss.forms.security.Operation;
import com.gauss.forms.submission.instance.FormSubmission;
import com.gauss.forms.submission.instance.FormSubmissionState;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.SortClause;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmissionSearchDAO extends SolrDAOSupport {

  /**
   * Key of the derived age value: it is both a metadata field id and the key the derivation writes
   * into each result.
   */
  private static final String AGE = "age";
  
  /**
   * Keyed by field id; LinkedHashMap keeps registration order, which projectionFields relies on to
   * put submitteddate and error at the front.
   */
  private Map<String, SearchFieldType> metadataFields = new LinkedHashMap<String, SearchFieldType>();

  /**
   * Holds only fields registered with predicateField true, so submittername, lockedbyname and age
   * cannot be used in table predicates.
   */
  private List<SearchFieldType> predicateMetadataFields = new ArrayList<SearchFieldType>();

  private DocumentTypeDAOFactory documentTypeDAOFactory;

  private QueryFilter filter = new QueryFilter();

  private SolrDocumentConverter solrDocumentConverter;

  private SubmissionIndexEventListener eventListener;
  
  public SubmissionSearchDAO(MulticoreSolrClientFactory solrClientFactory,
      DocumentTypeDAOFactory documentTypeDAOFactory, String externalSolrUrl,
      SubmissionIndexEventListener eventListener) {
    super(solrClientFactory, externalSolrUrl);
    this.documentTypeDAOFactory = documentTypeDAOFactory;
    this.solrDocumentConverter = new SolrDocumentConverter(documentTypeDAOFactory);
    this.eventListener = eventListener;
    // Field initializers have already run, so both metadata collections exist when this fills
    // them.
    metadataFields();
  }

  /**
   * Operations whose ACL entries grant task access or submission view/edit; filled once by the
   * static block below.
   */
  private static final List<Operation> taskOps = new ArrayList<Operation>(1);

  private static final List<Operation> submissionOps = new ArrayList<Operation>(2);

  static {
    taskOps.add(Operation.MODIFY_TASK);
    submissionOps.add(Operation.SUBMISSION_VIEW);
    submissionOps.add(Operation.SUBMISSION_EDIT);
  }

  /**
   * Fetches every match in one page (start 0, Integer.MAX_VALUE rows), with no projection or sort,
   * so the converter gets full documents. states must not be null; an empty list adds no state
   * filter.
   */
  public List<FormSubmission> findTaskSubmissions(String tenantId, List<String> states,
      boolean error, boolean locked, String lockUserId, String userId, List<String> subjectRoles,
      String startSubmitDate, String endSubmitDate, Collection<String> typesWithAssignedTasks,
      Collection<String> typesAdminForAssignedTasks, JSONObject tablePredicate)
      throws JSONException {

    SolrQuery query = queryTaskSubmissions(tenantId, typesWithAssignedTasks,
        typesAdminForAssignedTasks, userId, subjectRoles, null, tablePredicate, null, 0,
        Integer.MAX_VALUE);

    if (!states.isEmpty()) {
      query.addFilterQuery(filter.in("state", TextDisplayTypes.TEXT_LITERAL, states).toString());
    }
    // Only true narrows the results; false does not restrict to error-free submissions.
    if (error) {
      query.addFilterQuery(filter.equal("error", TextDisplayTypes.TEXT_LITERAL, "true").toString());
    }

    /*
     * If specified, filter on a particular user ID rather than just whether the lock is present.
     */
    if (!Strings.isNullOrEmpty(lockUserId)) {
      query.addFilterQuery(filter.equal("lockedby", TextDisplayTypes.TEXT_LITERAL, lockUserId).toString());

    } else if (locked) {
      query.addFilterQuery(filter.notNull("lockeddate").toString());
    }

    // Added when at least one bound is given; the other bound is passed as null.
    if (startSubmitDate != null || endSubmitDate != null) {
      query.addFilterQuery(filter.between("submitteddate", startSubmitDate, endSubmitDate)
          .toString());
    }

    QueryResponse response = search(query, tenantId);
    return solrDocumentConverter.convert(tenantId, response.getResults());
  }

  /**
   * The access filter is (user task ACL AND type in typesWithAssignedTasks) OR type in
   * typesAdminForAssignedTasks OR user/role holding MODIFY_TASK. typesWithAssignedTasks must be
   * non-null because isEmpty is called on it; the admin collection may be null.
   */
  private SolrQuery queryTaskSubmissions(String tenantId, Collection<String> typesWithAssignedTasks,
      Collection<String> typesAdminForAssignedTasks, String userId, List<String> subjectRoles,
      List<String> projectionFields, JSONObject tablePredicate, JSONArray sortsOrder, int start,
      int rows) throws JSONException {

    SolrQuery query = predicateQuery(projectionFields, tablePredicate, sortsOrder, start, rows);

    /*
     * Add task permission related query filters.
     */
    StringBuilder taskPermission = userId == null ? null : filter.equal("acluserids",
        TextDisplayTypes.TEXT_LITERAL, userId);
    StringBuilder taskTypeFilter = typesWithAssignedTasks.isEmpty() ? null : filter.in("typeid",
        TextDisplayTypes.TEXT_LITERAL, typesWithAssignedTasks);

    /*
     * If the user is form type administrator, show everything (all submissions from all
     * people).
     */
    StringBuilder formTypeFilter = typesAdminForAssignedTasks == null
        || typesAdminForAssignedTasks.isEmpty() ? null : filter.in("typeid", TextDisplayTypes.TEXT_LITERAL,
        typesAdminForAssignedTasks);
    StringBuilder typeOwnerFilter = userId == null ? null : permission(userId, subjectRoles,
        taskOps);

    // When join yields null, no access filter is added; for example userId null with both type
    // collections empty leaves every part null.
    StringBuilder aclAffiliationFilter = filter.join("OR",
        filter.join("AND", taskPermission, taskTypeFilter), formTypeFilter, typeOwnerFilter);

    if (aclAffiliationFilter != null) {
      query.addFilterQuery(aclAffiliationFilter.toString());
    }

    return query;
  }

  /**
   * Returns the JSON document list, with each result's age filled in by the derivation.
   */
  public JSONObject findSubmissions(String tenantId, String typeId, String userId,
      List<String> subjectRoles, List<String> projectionFields, JSONObject tablePredicate,
      JSONArray sortsOrder, int start, int rows) throws JSONException {

    SolrQuery query = querySubmissions(typeId, userId, subjectRoles, projectionFields,
        tablePredicate, sortsOrder, start, rows);
    return execute(tenantId, query, new AgeFromCreatedUntilSubmitted());
  }

  public void exportSubmissions(Writer writer, String tenantId, String typeId, String userId,
      List<String> subjectRoles, List<String> projectionFields, JSONObject tablePredicate,
      JSONArray sortsOrder, int start, int rows) throws JSONException, IOException {
    // With no requested ids, the default column layout is used and its ids are projected, so the
    // query returns exactly the columns the export writes; otherwise the given ids keep their
    // order.
    List<SearchFieldType> fields = (projectionFields == null) ? projectionFields(tenantId, typeId)
        : projectionFields(tenantId, typeId, projectionFields);
    if (projectionFields == null) {
      projectionFields = new ArrayList<String>(fields.size());
      for (SearchFieldType field : fields) {
        projectionFields.add(field.id);
      }
    }

    SolrQuery query = querySubmissions(typeId, userId, subjectRoles, projectionFields,
        tablePredicate, sortsOrder, start, rows);

    QueryResponse response = search(query, tenantId);
    QueryResponseUtil.export(writer, fields, response.getResults(),
        new AgeFromCreatedUntilSubmitted());

  }

  /**
   * The typeid filter is always added; the permission filter only when permission returns
   * non-null, i.e. userId is non-null.
   */
  private SolrQuery querySubmissions(String typeId, String userId, List<String> subjectRoles,
      List<String> projectionFields, JSONObject tablePredicate, JSONArray sortsOrder, int start,
      int rows) throws JSONException {

    SolrQuery query = predicateQuery(projectionFields, tablePredicate, sortsOrder, start, rows);

    /*
     * Restrict to the given form type.
     */
    query
        .addFilterQuery(filter.equal("typeid", TextDisplayTypes.TEXT_LITERAL, typeId).toString());

    /*
     * View and edit operations.
     */
    StringBuilder permission = permission(userId, subjectRoles, submissionOps);
    if (permission != null) {
      query.addFilterQuery(permission.toString());
    }

    return query;
  }

  /*
   * Builds the ACL filter for the user and roles over the given operations.
   */
  private StringBuilder permission(String userId, List<String> roleIds,
      List<Operation> operations) {

    // A null userId means no ACL restriction at all.
    if (userId == null) {
      return null;
    }

    if (operations == null || operations.isEmpty()) {
      return null;
    }

    StringBuilder roleAclAffiliationFilter = null;
    // The role clause is added only when roles are given; the result is user-ACL OR role-ACL.
    if (roleIds != null && !roleIds.isEmpty()) {

      roleAclAffiliationFilter = filter.in("aclroleids", TextDisplayTypes.TEXT_LITERAL,
          acls(operations, roleIds.toArray(new String[roleIds.size()])));
    }

    StringBuilder userAclAffiliationFilter = filter.in("acluserids", TextDisplayTypes.TEXT_LITERAL,
        acls(operations, userId));

    return filter.join("OR", userAclAffiliationFilter, roleAclAffiliationFilter);
  }

  /**
   * Produces every operation × affiliation pair: two operations and three roles give six ACL
   * strings. The initial capacity covers only the operations, and the list grows beyond that.
   */
  private List<String> acls(List<Operation> operations, String... affiliations) {
    List<String> acls = new ArrayList<String>(operations.size());
    for (Operation operation : operations) {
      for (String affiliation : affiliations) {
        acls.add(SubmissionConverter.acl(affiliation, operation.name()));
      }
    }
    return acls;
  }
  
  private SolrQuery predicateQuery(List<String> fieldIds, JSONObject tablePredicate,
      JSONArray sortsOrder, int start, int rows) throws JSONException {

    // Matches all documents, so results are narrowed solely by filter queries; a null fieldIds
    // list leaves the default returned fields.
    SolrQuery query = new SolrQuery().setQuery("*:*").setStart(start).setRows(rows);

    if (fieldIds != null) {
      for (String fieldDataId : fieldIds) {
        query.addField(fieldDataId);
      }
    }

    /*
     * Add extra user specified filter criteria from the table user interface.
     */
    if (tablePredicate != null) {
      query.addFilterQuery(predicate(tablePredicate));
    }

    if (sortsOrder != null) {
      List<SortClause> sorts = sorts(sortsOrder);
      query.setSorts(sorts);
    }

    return query;
  }

  private JSONObject execute(String tenantId, SolrQuery query, Derivation... derivations)
      throws JSONException {

    QueryResponse response = search(query, tenantId);
    return QueryResponseUtil.documents(response.getResults(), derivations);
  }

  /**
   * Expects {"condition": conjunction, "rules": [...]}; for AND over rules a, b, c the result is
   * "a AND b AND c". rules must hold at least one element, or getJSONObject(0) throws
   * JSONException.
   */
  private String predicate(JSONObject json) throws JSONException {

    StringBuilder conjunction = new StringBuilder(" ").append(json.getString("condition")).append(
        " ");

    JSONArray expressions = json.getJSONArray("rules");
    StringBuilder predicate = new StringBuilder(parse(expressions.getJSONObject(0)));

    for (int i = 1; i < expressions.length(); i++) {
      predicate.append(conjunction).append(parse(expressions.getJSONObject(i)));
    }

    return predicate.toString();
  }

  private String parse(JSONObject expression) throws JSONException {
    // A rule carrying its own "condition" is a nested group, parenthesized and parsed recursively;
    // any other rule is converted as a single expression.
    return expression.has("condition") ? "(" + predicate(expression) + ")" : filter
        .convert(expression);
  }

  private List<SortClause> sorts(JSONArray order) throws JSONException {

    List<SortClause> sorts = new ArrayList<SortClause>(order.length());
    for (int i = 0; i < order.length(); i++) {
      JSONObject sort = order.getJSONObject(i);
      // Each element needs "field" and "order"; the order string must name a SolrQuery.ORDER value
      // such as asc or desc.
      sorts.add(new SortClause(sort.getString("field"), sort.getString("order")));
    }

    return sorts;
  }

  public List<SearchFieldType> predicateFields(String tenantId, String typeId) {
    // Predicate metadata comes first, followed by the type's data fields.
    List<SearchFieldType> fields = new ArrayList<SearchFieldType>(predicateMetadataFields);
    return addDataFields(fields, tenantId, typeId);
  }

  public List<SearchFieldType> dataFields(String tenantId, String typeId) {
    return addDataFields(new ArrayList<SearchFieldType>(), tenantId, typeId);
  }

  /**
   * Default column order: submitteddate, error, then the data fields, then state, submitterid and
   * the remaining metadata through errordescription.
   */
  public List<SearchFieldType> projectionFields(String tenantId, String typeId) {

    List<SearchFieldType> fields = new ArrayList<SearchFieldType>();

    /*
     * Put the first 2 metadata fields at the table front, the rest after the data fields.
     */
    Iterator<SearchFieldType> metadata = metadataFields.values().iterator();
    for (int i = 0; metadata.hasNext() && i < 2; i++) {
      fields.add(metadata.next());
    }

    addDataFields(fields, tenantId, typeId);

    while (metadata.hasNext()) {
      fields.add(metadata.next());
    }

    return fields;
  }

  private List<SearchFieldType> projectionFields(String tenantId, String typeId,
      List<String> fieldDataIds) {

    // The document type must exist here, because keyFieldTypes is read without a null check. An id
    // that is neither metadata nor a key field gets a null FieldType.
    Map<String, FieldType> fieldDataTypes = documentType(tenantId, typeId).keyFieldTypes;

    List<SearchFieldType> fields = new ArrayList<SearchFieldType>();

    for (String fieldId : fieldDataIds) {
      fields.add(metadataFields.containsKey(fieldId) ? metadataFields.get(fieldId)
          : new SearchFieldType(fieldId, fieldDataTypes.get(fieldId)));
    }

    return fields;
  }

  private List<SearchFieldType> addDataFields(List<SearchFieldType> fields, String tenantId,
      String typeId) {

    DocumentType dt = documentType(tenantId, typeId);
    // An unknown type id returns the list unchanged, so callers still get the metadata fields.
    if (dt == null) {
      return fields;
    }

    for (Map.Entry<String, FieldType> entry : dt.keyFieldTypes.entrySet()) {
      FieldType ft = entry.getValue();
      fields.add(new SearchFieldType(entry.getKey(), ft));
    }

    return fields;
  }

  private DocumentType documentType(String tenantId, String typeId) {
    // Resolved on every call, first the tenant's DAO, then the type within it.
    return documentTypeDAOFactory.get(tenantId).get(typeId);
  }

  private void metadataFields() {

    addMetadataField(new SearchFieldType("submitteddate", "Submitted Date",
        TextDisplayTypes.DATE_TIME_LITERAL.getName(), true, null), true);
    addMetadataField(new SearchFieldType("error", "Error",
        SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.getName(), true, null), true);
    addMetadataField(new SearchFieldType("state", "State", SelectDisplayTypes.DROPDOWN_LITERAL.getName(),
        true, null), true);
    addMetadataField(new SearchFieldType("submitterid", "Submitter ID",
        TextDisplayTypes.TEXT_LITERAL.getName(), true, null), true);
    addMetadataField(new SearchFieldType("submittername", "Submitter Name",
        TextDisplayTypes.TEXT_LITERAL.getName(), false, null), false);
    addMetadataField(new SearchFieldType("lockedby", "Lock User ID",
        TextDisplayTypes.TEXT_LITERAL.getName(), true, null), true);
    addMetadataField(new SearchFieldType("lockeddate", "Lock Date",
        TextDisplayTypes.DATE_TIME_LITERAL.getName(), true, null), true);
    addMetadataField(new SearchFieldType("lockedbyname", "Lock User Name",
        TextDisplayTypes.TEXT_LITERAL.getName(), false, null), false);
    addMetadataField(new SearchFieldType("createddate", "Started Date",
        TextDisplayTypes.DATE_TIME_LITERAL.getName(), true, null), true);
    addMetadataField(new SearchFieldType(AGE, "Age/Duration", "DurationSeconds", false, null),
        false);
    addMetadataField(new SearchFieldType("errordescription", "Error Description",
        TextDisplayTypes.TEXT_AREA_LITERAL.getName(), true, null), true);
  }

  private void addMetadataField(SearchFieldType field, boolean predicateField) {
    if (predicateField) {
      // Registering the same id twice replaces the map entry but adds a second predicate entry.
      predicateMetadataFields.add(field);
    }
    metadataFields.put(field.id, field);
  }

  /**
   * Derives the age in seconds; now is captured once per instance, so all in-progress rows of one
   * search are measured to the same instant.
   */
  private class AgeFromCreatedUntilSubmitted implements Derivation {

    private Date now = new Date();

    @Override
    public void apply(SolrDocument result) {

      String state = (String) result.getFieldValue("state");
      Date start = (Date) result.getFieldValue("createddate");
      Date end = null;

      // Without the state or the start date in the projection there is no age.
      FormSubmissionState submissionState = FormSubmissionState.getByName(state);
      if (submissionState == null || start == null) {
        result.put(AGE, null);
        return;
      }

      // Submitted rows end at submitteddate (null if it was not projected, giving no age); aborted
      // and error rows have no end and get null.
      switch (submissionState) {
        case SUBMITTED_LITERAL:
          end = (Date) result.getFieldValue("submitteddate");
          break;
        case ABORTED_LITERAL:
        case ERROR_LITERAL:
          break;
        default:
          // Still in progress: measure up to now.
          end = now;
      }

      result.put(AGE, end == null ? null : duration(start, end));
    }

    private Long duration(Date start, Date end) {
      // Whole seconds, truncated: created 10:00:00 and submitted 10:05:30 give 330.
      return (end.getTime() - start.getTime()) / 1000L;
    }
  }
}
