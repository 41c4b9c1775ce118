/*
 * Turns each database submission row into a Solr instance document, and offers static readers for
 * the fields that SubmissionDocumentEnricher keys and looks up on. Fields prefixed ignored_ carry
 * the tenant, owner, application, type id and version that those lookups need.
 */
package com.obvefen.forms.insight.client;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class SubmissionRowMapper implements RowMapper<SolrInputDocument> {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SubmissionRowMapper.class);

	@Override
	public SolrInputDocument mapRow(ResultSet rs, int rowNum)
			throws SQLException {
		SolrInputDocument doc = new SolrInputDocument();

		// id and instanceid both hold formid, and getInstanceId reads id.
		doc.addField("id", rs.getString("formid"));
		doc.addField("ignored_tenantid", rs.getString("tenantid"));
		doc.addField("instanceid", rs.getString("formid"));
		doc.addField("submissionid", rs.getString("id"));
		DocumentTypeDAO.TYPES type = type(rs.getString("dtype"));
		doc.addField("type", type.name());
		doc.addField(
				"typeid",
				DocumentTypeId.value(rs.getString("formtypeid"),
						rs.getString("applicationid"), rs.getString("ownerid")));
		// getInt gives 0 for SQL NULL. The value is stored as an Integer, which the enricher casts
		// back.
		doc.addField("ignored_typeversion", rs.getInt("formtypeversion"));
		doc.addField("ignored_typeid", rs.getString("formtypeid"));
		doc.addField("ignored_ownerid", rs.getString("ownerid"));
		doc.addField("ignored_appid", rs.getString("applicationid"));
		doc.addField("name", rs.getString("name"));
		// getBoolean gives false for SQL NULL, here and for error.
		doc.addField("production", rs.getBoolean("production"));
		doc.addField("createddate", rs.getTimestamp("created"));
		doc.addField("assignee", getAssignee(rs));
		doc.addField("submitteddate", rs.getTimestamp("submitteddate"));
		doc.addField("submitterid", rs.getString("submitterid"));
		doc.addField("submittername", rs.getString("submitterinfo"));
		doc.addField("state", rs.getString("state"));
		doc.addField("error", rs.getBoolean("error"));
		doc.addField("errordescription", rs.getString("errordescription"));
		doc.addField("activityid", rs.getString("currentactivityid"));
		doc.addField("lockeddate", rs.getTimestamp("lockdate"));
		doc.addField("lockedby", rs.getString("lockuseridentifier"));
		doc.addField("lockedbyname", rs.getString("lockuserinfo"));

		doc.addField("contenttype",
				SubmissionConverter.CONTENT_TYPES.INSTANCE.name());

		// A negative Solr _version_ makes the update succeed only if no document with this id
		// exists yet.
		doc.addField("_version_", -1);
		return doc;
	}

	private String getAssignee(ResultSet rs) throws SQLException {
		String assignee = rs.getString("useridentifier");
		// Falls back to email only when useridentifier is null.
		return assignee == null ? rs.getString("email") : assignee;
	}

	private static DocumentTypeDAO.TYPES type(String dtype) {
		// Any dtype other than exactly "FormSubmission" becomes FLOW. A null dtype throws
		// NullPointerException.
		return dtype.equals("FormSubmission") ? DocumentTypeDAO.TYPES.FORM
				: DocumentTypeDAO.TYPES.FLOW;
	}

	public static String getSubmissionId(SolrInputDocument doc) {
		return (String) doc.getFieldValue("submissionid");
	}

	public static String getInstanceId(SolrInputDocument doc) {
		return (String) doc.getFieldValue("id");
	}

	public static String getTenantId(SolrInputDocument doc) {
		return (String) doc.getFieldValue("ignored_tenantid");
	}

	public static String getOwnerId(SolrInputDocument doc) {
		return (String) doc.getFieldValue("ignored_ownerid");
	}

	public static String getApplicationId(SolrInputDocument doc) {
		return (String) doc.getFieldValue("ignored_appid");
	}

	public static String getTypeId(SolrInputDocument doc) {
		return (String) doc.getFieldValue("ignored_typeid");
	}

	public static DocumentTypeDAO.TYPES getType(SolrInputDocument doc) {
		// Reverses type.name() from mapRow. Any other string makes valueOf throw
		// IllegalArgumentException.
		return DocumentTypeDAO.TYPES.valueOf((String) doc.getFieldValue("type"));
	}

}
