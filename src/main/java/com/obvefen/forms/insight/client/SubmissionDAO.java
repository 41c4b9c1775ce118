/*
 * Queries and updates a tenant's Solr core of form submission documents, where instance documents
 * and their task documents share an instanceid. Every read method starts from a match-all query,
 * narrows it with filter queries, runs it through the inherited search for the tenant, and turns
 * facets, stats or rows into JSON via QueryResponseUtil, adding type or step names from the
 * tenant's DocumentTypeDAO. Writes convert submissions with the converter, let the enricher split
 * them into document lists, and save them with a commit interval that depends on whether the event
 * listener reports the tenant's core as refreshing. The setters must be called before use, since
 * converter, enricher and factory are read without null checks.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.batch.SubmissionIndexEventListener;
import com.obvefen.forms.insight.solr.MulticoreSolrClientFactory;
import com.obvefen.forms.insight.solr.QueryResponseUtil;
import com.obvefen.forms.insight.solr.SolrDAOSupport;
import com.gauss.forms.submission.instance.FormSubmission;
import com.gauss.forms.submission.instance.FormSubmissionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.InvalidDataAccessApiUsageException;

public class SubmissionDAO extends SolrDAOSupport {

	private static final String IS_SUBMITTED = "state:" + FormSubmissionState.SUBMITTED_LITERAL.getName();
	private static final String IS_ERROR = "error:true";
	/**
	 * Active instances are those in any of the three unfinished states; submitted ones are matched
	 * by IS_SUBMITTED instead.
	 */
	private static final String IS_ACTIVE = "state:(PENDING OR WAITING OR SAVED)";
	/**
	 * The wrapped filter must match instances only, and tasks carry submitteddate too: it is
	 * required together with the parent filter.
	 */
	private static final String CHILD_OF_INSTANCE = "{!child of=contenttype:INSTANCE}+contenttype:INSTANCE +";
	/**
	 * Prefixed to a filter, this join matches every document whose instanceid equals that of some
	 * document matching the filter, so an instance-level filter reaches that instance's tasks too.
	 */
	private static final String JOIN_BASE = "{!join from=instanceid to=instanceid";
	private static final String JOIN = JOIN_BASE +"}";
	/**
	 * The score=none variant is used only by deleteForType, where matched documents are removed
	 * rather than ranked.
	 */
	private static final String JOIN_SCORE = JOIN_BASE +" score=none}";
	/**
	 * Passed as the limit to QueryResponseUtil.limitFacet in the per-type and per-assignee counts.
	 */
	private static int LIMIT_FACET = 9;
	
	private static final String IS_INSTANCE = "contenttype:" + SubmissionConverter.CONTENT_TYPES.INSTANCE.name();
	private static final String IS_FLOW = "type:" + DocumentTypeDAO.TYPES.FLOW.name();
	/**
	 * Prefix put before instance-level filters in the per-task queries; it stays JOIN unless
	 * setNestedDocuments(true) switches it to the block-join child parser.
	 */
	private String joinClause = JOIN;
	private SubmissionConverter converter;
	private DocumentTypeDAOFactory documentTypeDAOFactory;
	private SubmissionDocumentEnricher enricher;
	private SubmissionIndexEventListener eventListener;
	
	/**
	 * Must match how the index stores tasks: as nested child documents, or as separate documents
	 * sharing instanceid.
	 */
	public void setNestedDocuments(boolean nestedDocuments) {
		this.joinClause = nestedDocuments ? CHILD_OF_INSTANCE : JOIN;
	}
	public void setConverter(SubmissionConverter converter) {
		this.converter = converter;
	}
	public void setDocumentTypeDAOFactory(
			DocumentTypeDAOFactory documentTypeDAOFactory) {
		this.documentTypeDAOFactory = documentTypeDAOFactory;
	}
	public void setEnricher(SubmissionDocumentEnricher enricher) {
		this.enricher = enricher;
	}
	/**
	 * The listener decides the commit interval of every write and whether lock falls back to a
	 * full save.
	 */
	public SubmissionDAO(MulticoreSolrClientFactory solrClientFactory,
			String url, SubmissionIndexEventListener eventListener) {
		super(solrClientFactory, url);
		this.eventListener = eventListener;
	}


	public JSONObject countActiveSubmissionsByType(String tenantId) throws JSONException {
		// Rows 0 returns only counts; the pivot on typeid counts active instances per type, and
		// numFound is passed along as the total.
		SolrQuery query =  newQuery()
					.setFilterQueries(IS_ACTIVE,IS_INSTANCE)
					.setFacetMinCount(1)
					.addFacetPivotField("typeid")
					.setRows(0);
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.limitFacet(addTypeName(tenantId,QueryResponseUtil.pivotFields(response.getFacetPivot(),response.getResults().getNumFound())),
				"typeid",LIMIT_FACET,"name_1");
	}
	

	public JSONObject countActiveSubmissionsForTypeByAssignee(String tenantId,String typeId) throws JSONException {
		// The pivot nests state counts inside each assignee, and facet missing adds a bucket for
		// instances that have no assignee.
		SolrQuery query =  newQuery()
				.setFilterQueries(IS_ACTIVE,IS_INSTANCE,typeIdFilter(typeId))
				.setFacetMinCount(1)
				.setFacetMissing(true)
				.addFacetPivotField("assignee,state")
				.setRows(0);
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.limitFacet(QueryResponseUtil.pivotFields(response.getFacetPivot(),response.getResults().getNumFound()),
				"assignee",LIMIT_FACET,"assignee");
	}
	private String typeIdFilter(String typeId){
		// Escaping keeps characters such as colons or spaces in a type id from being read as query
		// syntax.
		return "typeid:"+ClientUtils.escapeQueryChars(typeId);
	}
	private String dayRangeFilter(String startDate, String endDate){
		// A bare day gets midnight UTC, and the upper bound is endDate's midnight plus one day, so
		// with startDate equal to endDate the range covers that one day; the brackets are
		// inclusive, so a document stamped at the next midnight also matches.
		return "submitteddate:["+quoted(timestamp(startDate))+ " TO " + quoted(timestamp(endDate)+"+1DAY")+"]";
	}
	private String quoted(String value){
		// Backslashes are doubled before quotes are escaped, so a"b becomes "a\"b" and the added
		// backslash is not doubled again.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	

	public JSONObject getActiveSubmissionsForType(String tenantId,String typeId,int start,int rows) throws JSONException {
		SolrQuery query =  newQuery().
						addField("name").addField("submitteddate").addField("state").addField("assignee")
						.addFilterQuery(IS_ACTIVE,IS_INSTANCE)
						.setStart(start).setRows(rows);
		// A null typeId leaves all types in; every method below with an optional typeId follows
		// the same rule.
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.documents(response.getResults());
	}

	public JSONObject countErrorSubmissionsForPeriod(String tenantId,int periodDays,String typeId) throws JSONException {
		// With no rows requested, the JSON carries only the count of erroring instances submitted
		// in the period.
		SolrQuery query =  newQuery().addFilterQuery(IS_INSTANCE,IS_ERROR,submissionDateRangeFilter(getDateRange(periodDays))).setRows(0);
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.documents(response.getResults());
	}


	public JSONObject countErrorSubmissionsPerDay(String tenantId,int periodDays,String typeId) throws JSONException {
		Pair<String,String> dateRange = getDateRange(periodDays);
		SolrQuery query =  newQuery()
				.addFilterQuery(IS_INSTANCE,IS_ERROR,submissionDateRangeFilter(dateRange))
				.setFacetMinCount(1).setRows(0);
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		// Buckets one day wide span the same bounds as the date filter.
		addDateRangeFacet(query, null, "submitteddate", dateRange.getLeft(), dateRange.getRight(),"+1DAY");
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.rangeFacets(response.getFacetRanges(),response.getResults().getNumFound());
	}


	public JSONObject getErrorSubmissionsByTypeAndDate(String tenantId, String typeId, String startDate,
			String endDate,int start,int rows) throws JSONException {
		SolrQuery query =  newQuery().addField("submitteddate").addField("name").addField("errordescription")
						.addFilterQuery(IS_INSTANCE,IS_ERROR,dayRangeFilter(startDate, endDate))
						.setStart(start).setRows(rows)
						.addSort("submitteddate", SolrQuery.ORDER.desc);
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.documents(response.getResults());
	}

	public JSONObject countSubmissionsPerDay(String tenantId,int periodDays,String typeId) throws JSONException {
		Pair<String,String> dateRange = getDateRange(periodDays);
		SolrQuery query =  newQuery()
				.addFilterQuery(IS_INSTANCE,IS_SUBMITTED,submissionDateRangeFilter(dateRange))
				.setFacetMinCount(1).setRows(0);
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		// Same per-day facet as countErrorSubmissionsPerDay, but over submitted instances instead
		// of erroring ones.
		addDateRangeFacet(query, null, "submitteddate", dateRange.getLeft(), dateRange.getRight(),"+1DAY");
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.rangeFacets(response.getFacetRanges(),response.getResults().getNumFound());
	}

	/**
	 * Passing one date as both ends of dayRangeFilter restricts the typeid facet counts to that
	 * single day.
	 */
	public JSONObject countSubmissionsByTypeForDate(String tenantId,String date) throws JSONException {
		SolrQuery query = newQuery()
							.addFilterQuery(IS_INSTANCE,IS_SUBMITTED,dayRangeFilter(date, date))
							.addFacetField("typeid")
							.setFacetMinCount(1)
							.setRows(0);
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.limitFacet(addTypeName(tenantId,QueryResponseUtil.facetFields(response.getFacetFields(),
				response.getResults().getNumFound())),
				"typeid",LIMIT_FACET,"name_1");
	}

	public JSONObject getSubmissionsByTypeAndDate(String tenantId, String typeId,
			String startDate, String endDate,int start,int rows) throws JSONException {
		SolrQuery query = newQuery().addField("submitteddate").addField("name").addField("submitterid")
				.addFilterQuery(IS_INSTANCE,IS_SUBMITTED,dayRangeFilter(startDate, endDate))
				.setStart(start).setRows(rows)
				.addSort("submitteddate", SolrQuery.ORDER.desc);
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.documents(response.getResults());
	}

	public JSONObject processingTimeByType(String tenantId,int periodDays) throws JSONException {
		SolrQuery query = newQuery()
								.setFilterQueries(IS_FLOW,IS_INSTANCE,IS_SUBMITTED,submissionDateRangeFilter(getDateRange(periodDays)))
								.setFacetMinCount(1)
								.addFacetPivotField("{!stats=piv1}typeid")
								.setRows(0);
		// The stats are tagged piv1 and the pivot names piv1, so max and mean of the milliseconds
		// from createddate to submitteddate are computed inside each typeid bucket; IS_FLOW limits
		// this to flow types.
		query.addGetFieldStatistics("{!func tag=piv1 max=true mean=true}ms(submitteddate,createddate)");
		QueryResponse response = search(query,tenantId);
		// ProcessingStats copies each bucket's max and mean into its JSON entry before type names
		// are added.
		return addTypeName(tenantId,QueryResponseUtil.pivotFields(response.getFacetPivot(), response.getResults().getNumFound(), new ProcessingStats()));
	}


	public JSONObject getFinalSubmissionsByTypeAndDate(String tenantId, String typeId, String startDate,
			String endDate, int start, int rows) throws JSONException {
		// The duration pseudo-field returns each instance's milliseconds from creation to
		// submission alongside the stored fields.
		SolrQuery query = newQuery().addField("submitteddate").addField("name").addField("submitterid")
				.addField("duration:ms(submitteddate,createddate)")
				.addFilterQuery(IS_INSTANCE,IS_SUBMITTED,dayRangeFilter(startDate, endDate))
				.setStart(start).setRows(rows)
				.addSort("submitteddate", SolrQuery.ORDER.desc);
		if (typeId != null) {
			query.addFilterQuery(typeIdFilter(typeId));
		}
		QueryResponse response = search(query,tenantId);
		return QueryResponseUtil.documents(response.getResults());
	}


	public JSONObject processingTimeForTypeByTask(String tenantId, int periodDays,String typeId) throws JSONException {
		// The first three filters test instance fields, so each is wrapped in joinClause to reach
		// the tasks of matching instances, while the plain contenttype filter keeps only the task
		// documents themselves.
		SolrQuery query = newQuery().setFilterQueries(
				joinClause+typeIdFilter(typeId),
				joinClause+IS_SUBMITTED,
				joinClause+submissionDateRangeFilter(getDateRange(periodDays)),
				 "contenttype:" + SubmissionConverter.CONTENT_TYPES.TASK.name())
								.setFacetMinCount(1)
								.addFacetPivotField("{!stats=piv1}activityid")
								.setFacetMissing(true)
								.setRows(0);
		// Mean and max of the task duration field are reported per activityid bucket; facet
		// missing adds a bucket for tasks without an activityid.
		query.addGetFieldStatistics("{!tag=piv1 mean=true max=true}duration");
		QueryResponse response = search(query,tenantId);
		return addStepName(tenantId,typeId,
							QueryResponseUtil.pivotFields(response.getFacetPivot(), response.getResults().getNumFound(), new ProcessingStats()));
	}

	public JSONObject processingTimeDistForTypeByTask(String tenantId, int periodDays,String typeId) throws JSONException {
		// Dividing milliseconds by 86400000 gives days, so a task lasting 129600000 ms counts as
		// 1.5 days and lands in ge1.
		String durationDays = "div(duration,86400000)";
		// The five tagged facet queries split tasks into under one, one to three, three to five,
		// five to ten, and ten or more days, and the q1 pivot counts them per activityid; lt1
		// excludes both ends, so a duration of exactly zero falls in no bucket.
		SolrQuery query = newQuery().setFilterQueries(
				joinClause+typeIdFilter(typeId),
				joinClause+IS_SUBMITTED,
				joinClause+submissionDateRangeFilter(getDateRange(periodDays)),
				 "contenttype:" + SubmissionConverter.CONTENT_TYPES.TASK.name())
								.addFacetPivotField("{!query=q1}activityid")
								.addFacetQuery("{!frange l=0 u=1 incl=false incu=false tag=q1 key=lt1}"+durationDays)
								.addFacetQuery("{!frange l=1 u=3 incu=false tag=q1 key=ge1}"+durationDays)
								.addFacetQuery("{!frange l=3 u=5 incu=false tag=q1 key=ge3}"+durationDays)
								.addFacetQuery("{!frange l=5 u=10 incu=false tag=q1 key=ge5}"+durationDays)
								.addFacetQuery("{!frange l=10 tag=q1 key=ge10}"+durationDays)
								.setRows(0);
		QueryResponse response = search(query,tenantId);
		return addStepName(tenantId,typeId,
				QueryResponseUtil.pivotFields(response.getFacetPivot(), response.getResults().getNumFound(), new ProcessingStats()));
	}
	
	private String submissionDateRangeFilter(Pair<String, String> dateRange) {
		// Unlike dayRangeFilter, the bounds are Solr date math left unquoted.
		return "submitteddate:["+dateRange.getLeft()+ " TO " + dateRange.getRight()+"]";
	}
	private Pair<String,String> getDateRange(int periodDays) {
		// periodDays 7 gives NOW/DAY-6DAYS to NOW/DAY+1DAY: today and the six days before it,
		// seven whole days ending at the next midnight.
		return new ImmutablePair<String,String>("NOW/DAY-"+(periodDays-1)+"DAYS", "NOW/DAY+1DAY");
	}
	private String timestamp(String date){
		// A value already carrying a time part, detected by a T, is passed through unchanged.
		return (date.contains("T") ? date : date+"T00:00:00Z");
	}
	private SolrQuery newQuery(){
		// Everything is matched here; all narrowing is done with filter queries.
		return new SolrQuery().setQuery("*:*");
	}
	public void save(FormSubmission submission) {
		List<SolrInputDocument> instances = Collections.singletonList(converter.convertInstance(submission));
		save(submission.getTenantId(), instances);
	}

	public void save(List<FormSubmission> submissions) {
		List<SolrInputDocument> instances = new ArrayList<SolrInputDocument>(submissions.size());
		for (FormSubmission submission : submissions){
			instances.add(converter.convertInstance(submission));
		}
		// The tenant is read from the first submission, so a batch must belong to one tenant, and
		// an empty list fails at get(0).
		save(submissions.get(0).getTenantId(), instances);
	}

	private void save(String tenantId,List<SolrInputDocument> instances) {
		// The enricher returns the documents as several lists, each saved in turn with one commit
		// interval fetched once for the whole call.
		List<List<SolrInputDocument>> docs = enricher.enrichTasks(instances);
		final int commitInterval = commitInterval(tenantId);
		for (List<SolrInputDocument> list : docs){
			saveDocuments(list, commitInterval, tenantId);
		}
	}

	private int commitInterval(String tenantId) {
		// Returns -1 while the listener reports the tenant's core as refreshing, 1000 otherwise.
		return eventListener.isRefreshing(tenantId) ?  -1 : 1000;
	}

	public void delete(FormSubmission submission) {
		// Deletes every document whose instanceid equals the form id, which covers the instance
		// and the tasks sharing that id.
		delete("instanceid:"+submission.getFormId(),commitInterval(submission.getTenantId()),submission.getTenantId());
	}
	
	/**
	 * Delete submissions by document type. Each params may be null
	 * @param ownerId
	 * @param applicationId
	 * @param typeId
	 */
	public void deleteForType(String tenantId,String ownerId,String applicationId,String typeId){
		// A full type id is built from typeId, applicationId and ownerId, and the join also
		// removes the tasks of instances of that type.
		if (typeId != null){
			delete(JOIN_SCORE+"typeid:"+ClientUtils.escapeQueryChars(DocumentTypeId.value(typeId, applicationId, ownerId)),commitInterval(tenantId),tenantId);
		}else{
			if (ownerId == null){
				// With neither typeId nor ownerId, the whole tenant core is deleted.
				deleteCore(tenantId);
			}else{
				
				// With an owner but no type, any type id ending in the suffix derived from
				// application and owner matches.
				delete(JOIN_SCORE+"typeid:*"+ClientUtils.escapeQueryChars(DocumentTypeId.valueSuffix(applicationId, ownerId)),commitInterval(tenantId),tenantId);
			}			
		}

		// Cached type entries are evicted after every branch, including the whole-core delete.
		DocumentTypeDAO dao = documentTypeDAOFactory.get(tenantId);
		dao.evict(ownerId, applicationId, typeId);
	}
	
	public void deleteAll(String tenantId) {
		// Removes every document with a match-all delete query.
		delete("*:*",commitInterval(tenantId),tenantId);	
	}


	public void lock(FormSubmission submission) {
		// The document carries only the id and the three lock fields set through updateFieldValue.
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", submission.getFormId());
		updateFieldValue(doc, "lockeddate", submission.getLockDate());
		updateFieldValue(doc, "lockedby", submission.getLockUserIdentifier());
		updateFieldValue(doc, "lockedbyname", submission.getLockUserInfo());
		try {
			saveDocument(doc, commitInterval(submission.getTenantId()), submission.getTenantId());
		}catch (InvalidDataAccessApiUsageException ex){
			// fallback if a doc does not exist
			// skipped while the core is being refreshed
			if (!eventListener.isRefreshing(submission.getTenantId())){
				save(submission);
			}
		}
	}

	public void unlock(FormSubmission submission) {
		// Unlock writes the same three lock fields as lock, taking whatever values the submission
		// currently holds.
		lock(submission);
	}

	private JSONObject addTypeName(String tenantId,JSONObject data) throws JSONException {
		// Without a typeid array the JSON is returned untouched.
		JSONArray results = data.optJSONArray("typeid");
		if (results == null){
			return data;
		}
		DocumentTypeDAO dao = documentTypeDAOFactory.get(tenantId);
		for (int i=0;i<results.length();i++){
			JSONObject result = results.getJSONObject(i);
			DocumentType dt = dao.get(result.getString("value"));
			// An id unknown to the DocumentTypeDAO puts null, which in org.json leaves that entry
			// without a name key.
			result.put("name", dt == null ? null : dt.getName());
		}
		return data;
	}
	private JSONObject addStepName(String tenantId,String typeId,JSONObject data) throws JSONException {
		JSONArray results = data.optJSONArray("activityid");
		if (results == null){
			return data;
		}
		DocumentTypeDAO dao = documentTypeDAOFactory.get(tenantId);
		for (int i=0;i<results.length();i++){
			JSONObject result = results.getJSONObject(i);
			// The same type is looked up for every bucket, since all activities belong to the one
			// typeId.
			DocumentType dt = dao.get(typeId);
			Step step = dt == null ? null : dt.getStep(result.getString("value"));
			Step parent = step == null ? null : step.getParent();
			// The label is the parent step's name, and stays unset when the type, step or parent
			// is unknown.
			result.put("name", parent == null ? null : parent.getName());
		}
		return data;
	}
	
	/**
	 * Copies the max and mean of a pivot bucket's stats into that bucket's JSON entry, for
	 * processingTimeByType and processingTimeForTypeByTask.
	 */
	private final class ProcessingStats implements
			QueryResponseUtil.StatsInfoExtractor {
		@Override
		public void extract(JSONObject result, FieldStatsInfo input) throws JSONException {
			result.put("max", input.getMax());
			result.put("mean", input.getMean());
		}
	}
	
}
