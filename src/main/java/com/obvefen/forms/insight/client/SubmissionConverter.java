/*
 * Turns a FormSubmission into a SolrInputDocument for indexing. convertInstance writes fixed
 * fields under the constants declared here: ids, type, dates, assignment, state, error, lock and
 * content type. It then appends type-specific fields that KeyFieldMapper derives from the
 * submission's XML documents, each parsed with the one DocumentBuilder held by the instance.
 * SolrDocumentConverter reads the same constants back, so renaming one affects both writing and
 * reading. Static helpers format ACL entries and latitude,longitude strings.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.DocumentUtils;
import com.gauss.forms.submission.instance.AttachmentSubmission;
import com.gauss.forms.submission.instance.DocumentSubmission;
import com.gauss.forms.submission.instance.FlowSubmission;
import com.gauss.forms.submission.instance.FormSubmission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Converts a FormSubmission to a SolrJ SolrInputDocument.
 *
 */
public class SubmissionConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionConverter.class);

    public static final String ID = "id"; // must match SOLR schema id field
    /**
     * Fields carrying this prefix hold the tenant, owner, application, type id and type version as
     * separate values, beside the combined typeid field.
     */
    public static final String IGNORE_FIELD_PREFIX = "ignored_";
    // instance fields
    public static final String SUBMISSION_ID = "submissionid";

    public static final String DOC_TYPE_ID = IGNORE_FIELD_PREFIX + "typeid";
    public static final String OWNER_ID    = IGNORE_FIELD_PREFIX + "ownerid";
    public static final String APP_ID      = IGNORE_FIELD_PREFIX + "appid";
    public static final String TENANT_ID   = IGNORE_FIELD_PREFIX + "tenantid";
    
    public static final String INSTANCE_ID = "instanceid";
    public static final String ASSIGNEE = "assignee";
    public static final String CREATED_DT = "createddate";
    public static final String START_DT = "startdate";
    public static final String SUBMIT_DT = "submitteddate";
    public static final String SUBMITTER = "submitterid";
    public static final String SUBMITTER_NAME = "submittername";

    // schema fields
    public static final String TYPE_ID = "typeid";
    /**
     * Spelled out in full, but equal to IGNORE_FIELD_PREFIX + "typeversion".
     */
    public static final String TYPE_VERSION = "ignored_typeversion";
    public static final String TYPE = "type";
    public static final String TYPE_NAME = "name";
    public static final String STATE = "state";
    public static final String ERROR = "error";
    public static final String ERROR_DESC = "errordescription";
    public static final String ACTIVITY_ID = "activityid";
    public static final String ORDER = "order";
    public static final String ROLE_IDS = "roleids";
    public static final String PRODUCTION = "production";
    public static final String DURATION = "duration";
    public static final String CONTENT_TYPE = "contenttype";
    
    public static final String LOCKED_DT = "lockeddate";
    public static final String LOCKED_ID = "lockedby";
    public static final String LOCKED_NAME = "lockedbyname";

    // acls
    public static final String ACL_USER_IDS = "acluserids";
    public static final String ACL_ROLE_IDS = "aclroleids";

    /**
     * convertInstance only ever writes INSTANCE into the contenttype field.
     */
    public static enum CONTENT_TYPES {
        INSTANCE,
        TASK,
        SUBMISSION;
    }

    private KeyFieldMapper fieldMapper;
    private DocumentBuilder documentBuilder;

    /**
     * The mapper shares the DAO factory with SolrDocumentConverter. The builder is created once
     * here and reused for every document parsed by this converter.
     */
    public SubmissionConverter(DocumentTypeDAOFactory documentTypeDAOFactory) {
        this.fieldMapper = new KeyFieldMapper(documentTypeDAOFactory);
        this.documentBuilder = DocumentUtils.newBuilder(false);
    }

    public SolrInputDocument convertInstance(FormSubmission source) {
        SolrInputDocument target = new SolrInputDocument();
        // The form id goes into both ID, which the comment says is the schema's id field, and
        // INSTANCE_ID.
        target.addField(ID, source.getFormId()); // unique
        target.addField(SUBMISSION_ID, source.getId());
        
        target.addField(TENANT_ID, source.getTenantId());
        target.addField(OWNER_ID, source.getFormType().getOwnerId());
        target.addField(APP_ID, source.getFormType().getApplicationId());
        target.addField(DOC_TYPE_ID, source.getFormType().getFormTypeId());
        target.addField(INSTANCE_ID, source.getFormId());

        // Any FlowSubmission is indexed as FLOW and everything else as FORM, which is the split
        // SolrDocumentConverter uses to choose the implementation class when reading.
        DocumentTypeDAO.TYPES type = source instanceof FlowSubmission ? DocumentTypeDAO.TYPES.FLOW : DocumentTypeDAO.TYPES.FORM;
        target.addField(TYPE, type.name());
        // Arguments go in type, application, owner order, the order DocumentTypeId.value expects.
        // SolrDocumentConverter reverses this with DocumentTypeId.instance.
        target.addField(TYPE_ID, DocumentTypeId.value(source.getFormType().getFormTypeId(), source.getFormType().getApplicationId(), source.getFormType().getOwnerId()));
        target.addField(TYPE_VERSION, source.getFormType().getFormTypeVersion());
        target.addField(TYPE_NAME, source.getFormType().getName());
        target.addField(PRODUCTION, source.isProduction());

        target.addField(CREATED_DT, source.getCreated());

        // When the submission has no user identifier, its email is indexed as the assignee
        // instead.
        target.addField(ASSIGNEE, source.getUserIdentifier() == null ?  source.getEmail() : source.getUserIdentifier());
        target.addField(SUBMIT_DT, source.getSubmittedDate());
        target.addField(SUBMITTER, source.getSubmitterId());
        target.addField(SUBMITTER_NAME, source.getSubmitterInfo());

        // getState() must not be null here, or this line throws NullPointerException.
        target.addField(STATE, source.getState().getName());

        // BooleanUtils.toBoolean turns a null error value into false, so the error field is always
        // a plain boolean.
        target.addField(ERROR, BooleanUtils.toBoolean(source.getError()));
        target.addField(ERROR_DESC, source.getErrorDescription());

        target.addField(ACTIVITY_ID, source.getCurrentActivityId());

        target.addField(LOCKED_DT, source.getLockDate());
        target.addField(LOCKED_ID, source.getLockUserIdentifier());
        target.addField(LOCKED_NAME, source.getLockUserInfo());
        
        target.addField(CONTENT_TYPE, CONTENT_TYPES.INSTANCE.name());

        // map field values from this instance to SOLR field types
        List<Field<?>> fields = mapFormFields(source, type);
        // SolrInputDocument.addField appends, so a name returned twice by the mapper becomes a
        // multi-valued field rather than being replaced.
        for(Field<?> field : fields) {
            target.addField(field.name, field.value);
        }
        return target;
    }

    /**
     * The mapper receives the full type coordinates, including version and form/flow kind, along
     * with the parsed documents, and from these decides which fields to emit.
     */
    private List<Field<?>> mapFormFields(FormSubmission source, DocumentTypeDAO.TYPES type) {
        return fieldMapper.mapField(source.getTenantId(),
                source.getFormType().getOwnerId(),
                source.getFormType().getApplicationId(),
                source.getFormType().getFormTypeId(),
                source.getFormType().getFormTypeVersion(),
                type,
                submissionDocuments(source));
    }

    /**
     * Attachments and non-XML documents are skipped. Each kept document's content is parsed with
     * the shared builder and keyed by a DocumentId built from that document submission.
     */
    private Map<DocumentId, Document> submissionDocuments(FormSubmission source) {
        Map<DocumentId, Document> content = new HashMap<>();
        for (DocumentSubmission ds : source.getDocuments()) {
            // ignore attachments, only XML documents are mapped
            if (!(ds instanceof AttachmentSubmission) && isXMLDocument(ds.getContentType())) {
                content.put(new DocumentId(ds), DocumentUtils.toDocument(documentBuilder, ds.getContent()));
            }
        }
        return content;
    }

    /**
     * A substring test, so "text/xml; charset=UTF-8" counts as XML while "application/xml" does
     * not. A null content type throws NullPointerException.
     */
    public static boolean isXMLDocument(String contentType) {
        return contentType.contains("text/xml");
    }

    /**
     * Joins authority and operation with "!", so acl("r1", "read") gives "r1!read".
     */
    public static String acl(String authority, String operation) {
        return authority + "!" + operation;
    }

    /**
     * Uses Double.toString for each part, so (1.5, -2.0) gives "1.5,-2.0". Magnitudes below 0.001
     * switch to exponent form, for example 0.0001 becomes "1.0E-4".
     */
    public static String geoLocation(double  latitude, double  longitude) {
        return latitude + "," + longitude;
    }
}
