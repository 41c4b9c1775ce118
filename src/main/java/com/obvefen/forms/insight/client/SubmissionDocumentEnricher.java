/*
 * Adds database data to a page of Solr instance documents in two passes, changing the given
 * documents in place. First it parses the XML contents of each submission and maps them into extra
 * fields. Then it turns the form submission rows of each instance into task documents, and adds
 * participants, roles and ACL entries to the documents. The JDBC quoting helper and the database
 * dialect must be set before enrich is called, because the query builders use them without null
 * checks. The result holds either one list with the tasks nested as children, or one list per
 * instance: the instance first, then its tasks.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.billing.database.DBDialect;
import com.obvefen.forms.insight.DocumentUtils;
import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;
import com.google.common.collect.Maps;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class SubmissionDocumentEnricher implements
		PageEnricher<SolrInputDocument, List<SolrInputDocument>> {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SubmissionDocumentEnricher.class);

	private NamedParameterJdbcTemplate jdbcTemplate;

	private KeyFieldMapper fieldMapper;

	private DocumentTypeDAOFactory documentTypeDAOFactory;

	private DocumentBuilder documentBuilder;

	/**
	 * Selects the output shape of enrichTasks: tasks become child documents when true, or separate
	 * entries in per-instance lists when false.
	 */
	private boolean nested;

	private JdbcQuotedIdentifierSupport qi;
	private DBDialect dbDialect;

	public void setNested(boolean nested) {
		this.nested = nested;
	}

	public SubmissionDocumentEnricher(DataSource dataSource) {
		jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		// This single builder is reused for every content blob parsed by FieldExtractor.
		documentBuilder = DocumentUtils.newBuilder(false);
	}

	public void setDocumentTypeDAOFactory(
			DocumentTypeDAOFactory documentTypeDAOFactory) {
		this.documentTypeDAOFactory = documentTypeDAOFactory;
		// The mapper is rebuilt on every call, so it always uses the same factory as
		// documentTypeDAOFactory.
		this.fieldMapper = new KeyFieldMapper(documentTypeDAOFactory);
	}

	@Override
	public List<List<SolrInputDocument>> enrich(List<SolrInputDocument> page) {
		// enrichFields only adds fields to the page documents, and enrichTasks builds the returned
		// grouping from those same objects, so the groups include the mapped fields.
		enrichFields(page);
		return enrichTasks(page);
	}

	public void setQi(JdbcQuotedIdentifierSupport qi) {
		this.qi = qi;
	}

	public void setDbDialect(DBDialect dbDialect) {
		this.dbDialect = dbDialect;
	}

	public void enrichFields(List<SolrInputDocument> docs) {
		Map<String, SolrInputDocument> docBySubmissionId = docBySubmissionId(docs);
		Set<String> ids = docBySubmissionId.keySet();
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("ids", ids);

		// Only rows with dtype DocumentSubmission are read. The ordering by form id is required
		// because FieldExtractor treats each run of consecutive equal ids as one submission.
		jdbcTemplate.query(
				"select "
						+ qi.quotedList(
								"ds",
								Arrays.asList("documentsubmission_form_id",
										"name", "contenttype", "content"))
						+ " from "
						+ qi.quoted("documentsubmission")
						+ " ds where "
						+ qi.quoted("ds", "dtype")
						+ " = 'DocumentSubmission' "
						+ "and "
						+ qi.quoted("ds", "documentsubmission_form_id")
						+ " in (:ids) "
						+ "order by "
						+ qi.quoted("ds", "documentsubmission_form_id"),
				params, new FieldExtractor(docBySubmissionId));
	}

	/**
	 * If two documents share a submission id, the later one replaces the earlier one in the map.
	 */
	private Map<String, SolrInputDocument> docBySubmissionId(
			Collection<SolrInputDocument> docs) {
		Map<String, SolrInputDocument> result = Maps
				.newHashMapWithExpectedSize(docs.size());

		for (SolrInputDocument doc : docs) {
			result.put(SubmissionRowMapper.getSubmissionId(doc), doc);
		}

		return result;
	}

	private class FieldExtractor implements ResultSetExtractor<Void> {

		private Map<String, SolrInputDocument> docById;

		public FieldExtractor(Map<String, SolrInputDocument> docById) {
			this.docById = docById;
		}

		@Override
		public Void extractData(ResultSet rs) throws SQLException,
				DataAccessException {
			// Holds the run currently being collected: its submission id and its XML documents
			// keyed by DocumentId.
			String groupId = null;
			Map<DocumentId, Document> data = null;
			// rows are ordered by submission id; collect the XML documents of each submission
			while (rs.next()) {
				String docId = rs.getString("documentsubmission_form_id");
				// A new id closes the previous run. For rows A, A, B, the two A documents are
				// mapped when B arrives, and B is mapped after the loop.
				if (!docId.equals(groupId)) {
					if (groupId != null) {
						map(docById.get(groupId), data);
					}
					data = Maps.newHashMapWithExpectedSize(1);
					groupId = docId;
				}

				// Rows whose content type is not XML are skipped, but they still open a run. A
				// submission with only non-XML rows is therefore mapped with an empty map.
				if (SubmissionConverter.isXMLDocument(rs
						.getString("contenttype"))) {
					// getContent can return null, so values in the map may be null.
					data.put(new DocumentId(rs), getContent(rs));
				}
			}
			if (groupId != null) {
				map(docById.get(groupId), data);
			}
			return null;
		}

		/**
		 * Parse errors (a RuntimeException caused by SAXParseException) are logged and give null.
		 * Any other runtime failure propagates and aborts the whole query.
		 */
		private Document getContent(final ResultSet rs) throws SQLException {
			Blob blob = rs.getBlob("content");
			try {
				return DocumentUtils.toDocument(documentBuilder, blob);
			} catch (RuntimeException ex) {
				if (ex.getCause() instanceof SAXParseException) {
					LOGGER.error("Parsing document content for submission "
							+ rs.getString("documentsubmission_form_id")
							+ " failed with "
							+ ExceptionUtils.getRootCauseMessage(ex));
					return null;
				}
				throw ex;
			}
		}

		/**
		 * A mapping failure is logged and leaves that document without extra fields, so the rest
		 * of the page is still processed.
		 */
		private void map(SolrInputDocument doc,
				Map<DocumentId, Document> submission) {
			List<Field<?>> fields = null;

			try {
				fields = fieldMapper.mapField(
						SubmissionRowMapper.getTenantId(doc),
						SubmissionRowMapper.getOwnerId(doc),
						SubmissionRowMapper.getApplicationId(doc),
						SubmissionRowMapper.getTypeId(doc), null,
						SubmissionRowMapper.getType(doc), submission);
			} catch (RuntimeException e) {
				LOGGER.error("Failed to map Submission {id:"
						+ SubmissionRowMapper.getSubmissionId(doc) + "}", e);
			}

			if (fields != null) {
				for (Field<?> field : fields) {
					// addField appends values, so a repeated name makes the field multi-valued.
					doc.addField(field.name, field.value);
				}
			}

		}

	}

	public List<List<SolrInputDocument>> enrichTasks(
			List<SolrInputDocument> page) {
		Map<String, SolrInputDocument> docByInstanceId = docByInstanceId(page);
		Set<String> ids = docByInstanceId.keySet();
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
		params.put("ids", ids);

		// The ordering matters twice: by formid so TaskExtractor can group rows per instance, and
		// by submitteddate so the durations between consecutive rows are measured in time order.
		Collection<SolrInputDocument> tasks = jdbcTemplate
				.query("select "
						+ qi.quotedList(
								"fs",
								Arrays.asList("id", "formid",
										"currentactivityid", "useridentifier",
										"submitteddate", "submitterid"))
						+ " from " + qi.quoted("formsubmission") + " fs where "
						+ qi.quoted("fs", "formid") + " in (:ids) order by "
						+ qi.quoted("fs", "formid") + ", "
						+ qi.quoted("fs", "submitteddate"), params,
						new TaskExtractor(docByInstanceId));

		List<List<SolrInputDocument>> result = null;
		if (nested) {
			for (SolrInputDocument task : tasks) {
				// Each task's instanceid comes from the row's formid, which was one of the queried
				// ids, so this lookup finds the matching instance.
				docByInstanceId.get(task.getFieldValue("instanceid"))
						.addChildDocument(task);
			}
			result = Collections.singletonList(page);
		} else {
			// LinkedHashMap keeps page order. For a page [I1, I2] with tasks T1 and T3 of I1 and
			// T2 of I2, the result is [[I1, T1, T3], [I2, T2]]. Tasks within a list follow the
			// order of the returned collection.
			LinkedHashMap<String, List<SolrInputDocument>> instances = Maps
					.newLinkedHashMapWithExpectedSize(page.size());
			for (SolrInputDocument doc : page) {
				List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
				docs.add(doc);
				instances.put(SubmissionRowMapper.getInstanceId(doc), docs);
			}
			for (SolrInputDocument task : tasks) {
				instances.get(task.getFieldValue("instanceid")).add(task);
			}
			result = new ArrayList<List<SolrInputDocument>>(instances.values());
		}

		return result;
	}

	private Map<String, SolrInputDocument> docByInstanceId(
			List<SolrInputDocument> docs) {
		Map<String, SolrInputDocument> result = Maps
				.newHashMapWithExpectedSize(docs.size());

		for (SolrInputDocument doc : docs) {
			result.put(SubmissionRowMapper.getInstanceId(doc), doc);
		}
		return result;
	}

	/**
	 * Streams the form submission rows one group per formid, building task documents and
	 * participant sets. It then runs the role and ACL queries over everything collected.
	 */
	private class TaskExtractor implements
			ResultSetExtractor<Collection<SolrInputDocument>> {

		private Map<String, SolrInputDocument> instances;
		private Map<String, SolrInputDocument> instancesBySubmissionId;
		/**
		 * Collects the tasks of all groups keyed by their submission id. A later task with the
		 * same submission id replaces the earlier one.
		 */
		private Map<String, SolrInputDocument> tasksBySubmissionId = new HashMap<String, SolrInputDocument>();
		private DocumentTypeDAO documentTypeDAO;

		private SolrInputDocument instance = null;
		private String groupId = null;
		private Map<String, SolrInputDocument> tasks = null;
		private DocumentType dt = null;
		private SolrInputDocument previousTask = null;
		private Set<String> participants = null;

		public TaskExtractor(Map<String, SolrInputDocument> instances) {
			this.instances = instances;
			this.instancesBySubmissionId = docBySubmissionId(instances.values());
			// The tenant is read from the first instance only, so the page must be non-empty. All
			// groups are then resolved through that one tenant's DAO.
			String tenantId = (String) instances.values().iterator().next()
					.getFieldValue("ignored_tenantid");
			this.documentTypeDAO = documentTypeDAOFactory.get(tenantId);
		}

		@Override
		public Collection<SolrInputDocument> extractData(ResultSet rs)
				throws SQLException, DataAccessException {
			while (rs.next()) {
				String instanceId = rs.getString("formid");
				if (!instanceId.equals(groupId)) {
					// On the first row no group exists yet: instance and tasks are null, so
					// completeGroup does nothing.
					completeGroup();
					initializeNewGroup(instanceId);
				}
				// The submitter of every row counts as a participant, even when the row has no
				// activity or the document type is unknown.
				participants.add(rs.getString("submitterid"));
				if (dt != null) {
					// The returned task is the one that the next row's elapsed time is charged to.
					previousTask = map(rs, previousTask, tasks, dt);
				}
			}
			// Closes the last group. Roles must come before ACLs and assignees, because
			// enrichAssignee reads roleids.
			completeGroup();
			enrichRoles();
			enrichACLs();
			return tasksBySubmissionId.values();
		}

		private void initializeNewGroup(String instanceId) {
			instance = instances.get(instanceId);
			// This lookup may return null, and then the group's rows only record participants.
			dt = documentTypeDAO.get(SubmissionRowMapper.getOwnerId(instance),
					SubmissionRowMapper.getApplicationId(instance),
					SubmissionRowMapper.getTypeId(instance),
					(Integer) instance.getFieldValue("ignored_typeversion"),
					SubmissionRowMapper.getType(instance));

			tasks = new HashMap<String, SolrInputDocument>();
			participants = new HashSet<String>();
			groupId = instanceId;
			// Resetting previousTask keeps durations from running across instances.
			previousTask = null;
		}

		private void completeGroup() {
			if (instance != null) {
				instance.addField("acluserids", participants);
			}
			mapBySubmissionId(tasks);
		}

		private void mapBySubmissionId(Map<String, SolrInputDocument> tasks) {
			if (tasks != null) {
				for (SolrInputDocument doc : tasks.values()) {
					tasksBySubmissionId.put(
							SubmissionRowMapper.getSubmissionId(doc), doc);
				}
			}
		}

		/**
		 * Creates a task document for the parent step of the row's activity
		 * unless one exists, and adds the elapsed time to the previous task.
		 */
		private SolrInputDocument map(ResultSet rs,
				SolrInputDocument previousTask,
				Map<String, SolrInputDocument> tasks, DocumentType dt)
				throws SQLException {

			// A row with no activity returns null, so the time up to the next row is not charged
			// to any task.
			String activityId = rs.getString("currentactivityid");
			if (activityId == null) {
				return null;
			}

			Step activity = dt.getStep(activityId);
			if (activity == null) {
				LOGGER.info("Activity type:" + activityId + " not found in: "
						+ dt);
				// For an unknown activity the current task is returned, so time keeps adding up on
				// it.
				return previousTask;
			}
			// The parent is used without a null check, so every step found here must have one.
			Step parentActivity = activity.getParent();
			SolrInputDocument parent = tasks.get(parentActivity.getId());

			Timestamp submittedDate = rs.getTimestamp("submitteddate");
			SolrInputDocument doc = previousTask;
			// When the parent step already has a task, doc stays previousTask rather than that
			// task. For rows at 10:00 (step a, parent P), 10:05 (b, P) and 10:20 (c, Q): P is
			// created at 10:00, gains 5 min, then gains 15 min when Q is created, ending at 20
			// minutes.
			if (parent == null) {
				doc = new SolrInputDocument();
				// Task ids are formid plus the parent step id, so each instance gets at most one
				// task per parent step.
				doc.addField("id", rs.getString("formid")
						+ parentActivity.getId());
				doc.addField("submissionid", rs.getString("id"));
				doc.addField("instanceid", rs.getString("formid"));
				doc.addField("assignee", rs.getString("useridentifier"));
				doc.addField("startdate", submittedDate);
				doc.addField("submitteddate", submittedDate);
				doc.addField("activityid", parentActivity.getId());
				doc.addField("name", parentActivity.getName());
				doc.addField("duration", Long.valueOf(0L));
				doc.addField("contenttype",
						SubmissionConverter.CONTENT_TYPES.TASK.name());
				tasks.put(parentActivity.getId(), doc);
			}
			if (previousTask != null) {
				Timestamp startDate = (Timestamp) previousTask
						.getFieldValue("submitteddate");
				long duration = duration(startDate, submittedDate);
				previousTask.setField(
						"duration",
						Long.valueOf((Long) previousTask
								.getFieldValue("duration") + duration));
				previousTask.setField("submitteddate", submittedDate);
			}
			return doc;
		}

		/**
		 * Returns milliseconds. The value is negative if the end is before the start.
		 */
		private long duration(Timestamp startDate, Timestamp endDate) {
			return endDate.getTime() - startDate.getTime();
		}

		private void enrichRoles() {
			Set<String> ids = new HashSet<String>(
					instancesBySubmissionId.keySet());
			ids.addAll(tasksBySubmissionId.keySet());
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("ids", ids);

			// Oracle uses a different name for the id column.
			final String idColumnName = dbDialect
					.equals(DBDialect.ORACLE) ? "frmsbmission_roleidentifier_id"
					: "formsubmission_roleidentifier_id";

			jdbcTemplate.query(
					"select elt,"
							+ qi.quoted(idColumnName)
							+ " from "
							+ qi.quoted("formsubmission_roleidentifier")
							+ " where " + qi.quoted(idColumnName)
							+ " in (:ids)", params, new RoleMapper(
							idColumnName));
			enrichAssignee(instancesBySubmissionId.values());
			enrichAssignee(tasksBySubmissionId.values());
		}

		private class RoleMapper implements RowCallbackHandler {
			private String idColumnName;

			public RoleMapper(String idColumnName) {
				this.idColumnName = idColumnName;
			}

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// One row can add the role to both an instance and a task when they share a
				// submission id.
				String submissionId = rs.getString(idColumnName);
				String role = rs.getString("elt");
				setRole(instancesBySubmissionId, submissionId, role);
				setRole(tasksBySubmissionId, submissionId, role);
			}

			private void setRole(Map<String, SolrInputDocument> docs,
					String submissionId, String role) {
				if (docs.containsKey(submissionId)) {
					docs.get(submissionId).addField("roleids", role);
				}
			}

		}

		/**
		 * Only documents with no assignee are filled, with all of their roles joined by commas;
		 * for example, roles r1 and r2 give "r1,r2".
		 */
		private void enrichAssignee(Collection<SolrInputDocument> docs) {
			for (SolrInputDocument doc : docs) {
				if (doc.getFieldValue("assignee") == null
						&& doc.containsKey("roleids")) {
					doc.setField(
							"assignee",
							StringUtils.join(doc.getFieldValues("roleids"), ","));
				}
			}
		}

		/**
		 * Only instances receive ACLs. User entries go to acluserids, added to the participants
		 * already there, and role entries go to aclroleids.
		 */
		private void enrichACLs() {
			Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
			params.put("ids", instancesBySubmissionId.keySet());

			jdbcTemplate.query(aclQuery("securedoperation_users",
					"securedoperation_users_e_id"), params, new ACLMapper(
					"acluserids"));

			jdbcTemplate.query(aclQuery("securedoperation_roles",
					"securedoperation_roles_e_id"), params, new ACLMapper(
					"aclroleids"));
		}

		/**
		 * Joins secured to securedoperation to the given table, whose key column is named by
		 * pkColName. Rows are matched by resourceid.
		 */
		private String aclQuery(String tableName, String pkColName) {
			return "select "
					+ qi.quoted("s", "resourceid")
					+ ",sou.elt,"
					+ qi.quoted("so", "operation")
					+ " from "
					+ qi.quoted("secured")
					+ " s join "
					+ qi.quoted("securedoperation")
					+ " so on "
					+ qi.quoted("so", "secured_operations_e_id")
					+ "=s.e_id join "
					+ qi.quoted(tableName)
					+ " sou on "
					+ qi.quoted("sou", pkColName)
					+ "=so.e_id where "
					+ qi.quoted("s", "resourceid") + " in (:ids)";
		}

		private class ACLMapper implements RowCallbackHandler {

			private String fieldName;

			public ACLMapper(String fieldName) {
				this.fieldName = fieldName;
			}

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String submissionId = rs.getString("resourceid");
				String authority = rs.getString("elt");
				String op = rs.getString("operation");
				if (instancesBySubmissionId.containsKey(submissionId)) {
					instancesBySubmissionId.get(submissionId).addField(
							fieldName, SubmissionConverter.acl(authority, op));
				}
			}

		}

	}

}
