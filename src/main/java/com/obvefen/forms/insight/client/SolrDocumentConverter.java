/*
 * Rebuilds FormSubmission objects from Solr search results by reading the field names that
 * SubmissionConverter writes at indexing time. For one document, it picks a form or flow
 * implementation from the stored type and copies the id, state, dates, assignment and lock data.
 * It then splits the stored combined type id back into owner, application and type ids, and asks
 * the tenant's DocumentTypeDAO whether the current activity is a quick-view step. The list variant
 * runs this per result and stamps every form type with one shared creation time.
 */
package com.obvefen.forms.insight.client;

import com.gauss.forms.submission.instance.FormSubmission;
import com.gauss.forms.submission.instance.FormSubmissionState;
import com.gauss.forms.submission.instance.impl.FlowSubmissionImpl;
import com.gauss.forms.submission.instance.impl.FormSubmissionImpl;
import com.gauss.forms.submission.type.FormSubmissionType;
import com.gauss.forms.submission.type.impl.FormSubmissionTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrDocumentConverter {

    private DocumentTypeDAOFactory documentTypeDAOFactory;

    public SolrDocumentConverter(DocumentTypeDAOFactory documentTypeDAOFactory) {
        this.documentTypeDAOFactory = documentTypeDAOFactory;
    }

    /**
     * The type field must hold an exact TYPES constant name: valueOf throws NullPointerException
     * when the field is absent and IllegalArgumentException for an unknown name. Any constant
     * other than FORM produces a flow submission.
     */
    public FormSubmission convert(String tenantId, SolrDocument doc) {
        DocumentTypeDAO.TYPES type = DocumentTypeDAO.TYPES.valueOf((String) doc.getFieldValue(SubmissionConverter.TYPE));
        FormSubmission submission = type == DocumentTypeDAO.TYPES.FORM ? new FormSubmissionImpl() : new FlowSubmissionImpl();

        submission.setId((String) doc.getFieldValue(SubmissionConverter.SUBMISSION_ID));
        submission.setState(FormSubmissionState.getByName((String) doc.getFieldValue(SubmissionConverter.STATE)));
        submission.setSubmittedDate((Date) doc.getFieldValue(SubmissionConverter.SUBMIT_DT));
        Collection<Object> ids = doc.getFieldValues(SubmissionConverter.ROLE_IDS);
        // Stored role ids take precedence: when at least one is present, each is added as a string
        // to the role identifier list and the assignee field is never read. Only with no role ids
        // does the assignee become the user identifier.
        if (ids == null || ids.isEmpty()) {
            submission.setUserIdentifier((String) doc.getFieldValue(SubmissionConverter.ASSIGNEE));
        } else {
            for (Object id : ids) {
                submission.getRoleIdentifier().add(id.toString());
            }
        }

        submission.setLockDate((Date) doc.getFieldValue(SubmissionConverter.LOCKED_DT));
        submission.setLockUserIdentifier((String) doc.getFieldValue(SubmissionConverter.LOCKED_ID));

        // The Solr unique ID field holds the form id, because convertInstance writes getFormId()
        // under ID.
        submission.setFormId((String) doc.getFieldValue(SubmissionConverter.ID));
        FormSubmissionType formType = new FormSubmissionTypeImpl();
        // The typeid field holds the combined value that convertInstance builds with
        // DocumentTypeId.value, and instance splits it back into the owner, application and type
        // parts.
        String docTypeId = (String) doc.getFieldValue(SubmissionConverter.TYPE_ID);
        DocumentTypeId id = DocumentTypeId.instance(docTypeId);
        formType.setOwnerId(id.ownerId);
        formType.setApplicationId(id.applicationId);
        formType.setFormTypeId(id.typeId);
        formType.setName((String) doc.getFieldValue(SubmissionConverter.TYPE_NAME));
        submission.setFormType(formType);

        submission.setQuickEnabled(isQuickViewEnabled(tenantId, docTypeId, (String) doc.getFieldValue(SubmissionConverter.ACTIVITY_ID)));
        return submission;
    }

    /**
     * Returns false without touching the DAO when the document has no activity id. It also returns
     * false when the tenant has no such document type, or the type has no step for that activity.
     */
    private boolean isQuickViewEnabled(String tenantId, String docTypeId, String activityId) {
        if (activityId == null) {
            return false;
        }

        DocumentTypeDAO dao = documentTypeDAOFactory.get(tenantId);
        DocumentType dt = dao.get(docTypeId);
        if (dt == null) {
            return false;
        }

        Step step = dt.getStep(activityId);
        return step != null && step.isQuickView();
    }

    /**
     * The single Date is created before the loop, so every submission from one call gets the same
     * creation time on its form type. An empty result list yields an empty list.
     */
    public List<FormSubmission> convert(String tenantId, SolrDocumentList docs) {
        List<FormSubmission> result = new ArrayList<>(docs.size());
        Date date = new Date();
        for (SolrDocument doc : docs) {
            FormSubmission fs = convert(tenantId, doc);
            fs.getFormType().setCreated(date);
            result.add(fs);
        }
        return result;
    }
}
