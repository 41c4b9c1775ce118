/*
 * Turns applications, form types and flow types into Solr input documents for the resource index.
 * Every document starts from the shared resource id, name and description fields. Form and flow
 * types also get a composite id, their application's fields, the stored update date and ACL
 * entries built from the type's secured operations and visibility. ACL entries are strings of the
 * form authority!operation, which ResourceIndexDAO matches against when filtering searches.
 */
package com.obvefen.forms.insight.resource;

import com.obvefen.forms.insight.client.DocumentTypeId;
import com.gauss.forms.core.BaseNode;
import com.gauss.forms.core.NamedNode;
import com.gauss.forms.core.PrivateScope;
import com.gauss.forms.core.Public;
import com.gauss.forms.core.PublicScope;
import com.gauss.forms.security.Operation;
import com.gauss.forms.security.SecuredOperation;
import com.gauss.forms.storage.FlowTypeWrapper;
import com.gauss.forms.storage.FormTypeWrapper;
import com.gauss.forms.user.Application;

import java.util.Date;

import org.apache.solr.common.SolrInputDocument;

public class ResourceConverter {
  /**
   * Constant names are stored verbatim in the type field, so renaming one changes both indexed
   * values and the queries that filter on them.
   */
  public enum TYPES{application,formtype, flowtype}

  static final String ACL_ROLE_IDS = "aclroleids";
  static final String ACL_USER_IDS = "acluserids";
  static final String DESCRIPTION = "description";
  static final String NAME = "name";
  static final String ID = "id";
  static final String APP_ID = "appid";
  static final String APP_NAME = "appname";
  static final String OWNER_ID = "ownerid";
  static final String UPDATED = "updated";
  static final String TYPE = "type";
  static final String RESOURCE_ID = "resourceid";

  /**
   * Applications get no ACL entries and are stamped with the current time rather than a stored
   * date.
   */
  public SolrInputDocument convert(Application application) {
    SolrInputDocument doc = convertNode(application);
    // the id is composed of the app id and the owner id
    doc.addField(ID, DocumentTypeId.valueSuffix(application.getId(), application.getOwner().getId()));
    doc.addField(TYPE, TYPES.application.name());
    doc.addField(OWNER_ID, application.getOwner().getId());
    doc.addField(UPDATED, new Date());
    // For a virtual application, appid holds the virtual tenant and user ids joined by a slash,
    // for example t1/u1.
    if (application.isVirtual()) {
      doc.addField(APP_ID, String.join("/", application.getVirtualTenantId(), application.getVirtualUserId()));
    }
    return doc;
  }

  private void mapId(SolrInputDocument doc, Application app, BaseNode child) {
    doc.addField(ID, DocumentTypeId.value(child.getId(), app.getId(), app.getOwner().getId()));
  }

  public SolrInputDocument convert(FormTypeWrapper formTypeWrapper) {
    SolrInputDocument doc = convertNode(formTypeWrapper.getFormType());
    // The wrapper's container is cast to Application; any other container fails with
    // ClassCastException.
    Application app = (Application)formTypeWrapper.eContainer();
    mapId(doc, app, formTypeWrapper.getFormType());
    doc.addField(TYPE, TYPES.formtype.name());
    mapContainer(doc, app);
    doc.addField(UPDATED, formTypeWrapper.getMetadata().getUpdatedDate());
    mapACL(doc, formTypeWrapper.getFormType());
    return doc;
  }

  public SolrInputDocument convert(FlowTypeWrapper flowTypeWrapper) {
    SolrInputDocument doc = convertNode(flowTypeWrapper.getFlowType());
    Application app = (Application)flowTypeWrapper.eContainer();
    mapId(doc, app, flowTypeWrapper.getFlowType());
    doc.addField(TYPE, TYPES.flowtype.name());
    mapContainer(doc, app);
    doc.addField(UPDATED, flowTypeWrapper.getMetadata().getUpdatedDate());
    mapACL(doc, flowTypeWrapper.getFlowType());
    return doc;
  }

  private <T extends BaseNode & NamedNode> SolrInputDocument convertNode(T resource) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField(RESOURCE_ID, resource.getId());
    doc.addField(NAME, resource.getName());
    doc.addField(DESCRIPTION, resource.getDescription());
    return doc;
  }

  private void mapContainer(SolrInputDocument doc, Application app) {
    doc.addField(APP_ID, app.getId());
    doc.addField(APP_NAME, app.getName());
    doc.addField(OWNER_ID, app.getOwner().getId());
  }

  /**
   * Explicit user and role grants come first, then at most one implicit USE entry chosen by
   * visibility; a non-public resource with the CUSTOM private scope keeps only its explicit
   * grants.
   */
  private void mapACL(SolrInputDocument doc, Public resource) {
    for (SecuredOperation sop : resource.getOperations()) {
      for (String user : sop.getUsers()) {
        addACL(doc, ACL_USER_IDS, sop.getOperation(), user);
      }
      for (String role : sop.getRoles()) {
        addACL(doc, ACL_ROLE_IDS, sop.getOperation(), role);
      }
    }
    if (resource.isPublic()) {
      // a public resource can be used by everyone in its scope (global when none is set)
      addACL(doc, ACL_ROLE_IDS, Operation.USE, resource.getScope() == null ? PublicScope.GLOBAL_LITERAL.getLiteral() : resource.getScope().getLiteral());
    } else if (resource.getPrivateScope() != PrivateScope.CUSTOM) {
      // Any other private scope adds the owner literal as a USE role entry.
      addACL(doc, ACL_ROLE_IDS, Operation.USE, PrivateScope.OWNER.getLiteral());
    }
  }

  static void addACL(SolrInputDocument doc, String field, Operation operation, String authority) {
    // An authority starting with { is dropped entirely, and the audit check below likewise drops
    // the whole entry, not just its operation.
    if (authority.startsWith("{")) {
      return;
    }
    if (operation == Operation.AUDIT_VIEW) {
      // skip audit
      return;
    }
    doc.addField(field, acl(operation, authority));
  }

  /* Builds an ACL entry of the form authority!operation; a null part is left out. */
  static CharSequence acl(Operation operation, String authority) {
    // Example: acl(USE, "tenant") yields tenant! followed by USE's literal, and acl(null, "u1")
    // yields the prefix u1! that the access filter matches with beginsWith.
    StringBuilder acl = new StringBuilder();
    if (authority != null) {
      acl.append(authority);
    }
    acl.append("!");
    if (operation != null) {
      acl.append(operation.getLiteral());
    }
    return acl;
  }
}
