/*
 * Tests ResourceIndexDAO searches and writes on tenant resource cores. Searches are filtered to
 * what a Subject may use through indexed access entries: user and role ids per operation,
 * tenant-wide or owner-only entries, and public types. The save tests check the document shape
 * produced for applications, form types and flow types, including virtual applications, and the
 * delete tests check removal by id, by application and by owner. commit is called before searching
 * so that the documents just written are visible.
 */
package com.obvefen.forms.insight.resource;

import static com.obvefen.forms.insight.TestInsight.bean;
import static com.obvefen.forms.insight.TestInsight.documents;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gauss.forms.core.PrivateScope;
import com.gauss.forms.core.PublicNode;
import com.gauss.forms.core.PublicScope;
import com.gauss.forms.security.Operation;
import com.gauss.forms.security.SecuredOperation;
import com.gauss.forms.storage.FlowTypeWrapper;
import com.gauss.forms.storage.FormTypeWrapper;
import com.gauss.forms.user.Application;
import com.gauss.forms.user.Tenant;
import com.gauss.forms.user.User;
import com.obvefen.forms.insight.client.DocumentTypeId;
import com.obvefen.security.Subject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ResourceIndexDAOTest {

  private final ResourceIndexDAO dao = bean(ResourceIndexDAO.class);

  /**
   * A Subject is built from an id, a tenant, an authenticated flag and role names; a null id and
   * false model an anonymous caller.
   */
  private static Subject subject(String id, String tenant, boolean authenticated, String... roles) {
    return new Subject(id, tenant, authenticated, Arrays.asList(roles));
  }

  /**
   * Reads the total match count, not the size of the returned page.
   */
  private static int found(JSONObject result) {
    return result.getInt("count");
  }

  @Test
  void searchesAreLimitedToWhatTheSubjectMayUse() {
    dao.commit("t1");
    // Finds the applications owned by the subject's user id; a user who owns none gets a count of
    // 0.
    JSONObject apps = dao.findOwnedApps(subject("ann", "t1", true), null, 0, 10);
    assertEquals("!sales!ann", apps.getJSONArray("results").getJSONObject(0).getString("id"));
    assertEquals(0, found(dao.findOwnedApps(subject("bob", "t1", true), null, 0, 10)));

    // Lists the form and flow types of the sales application owned by ann. The x type part of the
    // id does not narrow the result, so both types come back, sorted by name with Approval first.
    JSONObject types = dao.findAppFormFlowTypes("t1", DocumentTypeId.instance("x!sales!ann"), new JSONArray("[{field: name, order: asc}]"), 0, 10);
    assertEquals("Approval", types.getJSONArray("results").getJSONObject(0).getString("name"));
    assertEquals(2, found(types));

    // the order form type is public to the tenant and names eve, fay and the auditor role
    assertEquals(1, found(dao.searchText(subject("zoe", "t1", true), "Order", null, 0, 10)));
    assertEquals(1, found(dao.searchText(subject("fay", "t1", true), "Customer order", null, 0, 10)));
    assertEquals(0, found(dao.searchText(subject(null, "t1", false), "Order", null, 0, 10)));
    // the flow type is private to its owner, ann, and to carl
    assertEquals(1, found(dao.searchText(subject("carl", "t1", true), "Approval", null, 0, 10)));
    assertEquals(1, found(dao.searchText(subject("ann", "t1", true), "Approval", null, 0, 10)));
    assertEquals(0, found(dao.searchText(subject("zoe", "t1", true), "Approval", null, 0, 10)));
    // leave is public everywhere, anonymous subjects included
    assertEquals(1, found(dao.searchText(subject(null, "t2", false), "Leave", null, 0, 10)));
  }

  @Test
  void rolesGrantAccessToo() {
    PublicNode memo = new PublicNode();
    memo.setId("memo");
    memo.setName("Memo");
    // A CUSTOM private scope with USE granted to the role clerk, so only subjects holding that
    // role find the type.
    memo.setPrivateScope(PrivateScope.CUSTOM);
    SecuredOperation use = new SecuredOperation();
    use.setOperation(Operation.USE);
    use.getRoles().add("clerk");
    memo.getOperations().add(use);
    dao.save(new FormTypeWrapper(memo, application("t6"), new Date()));
    dao.commit("t6");
    assertEquals(1, found(dao.searchText(subject("zoe", "t6", true, "clerk"), "Memo", null, 0, 10)));
    assertEquals(0, found(dao.searchText(subject("zoe", "t6", true, "cook"), "Memo", null, 0, 10)));
  }

  /**
   * Builds application desk owned by ann in the given tenant.
   */
  private static Application application(String tenant) {
    Application app = new Application();
    app.setId("desk");
    app.setName("Desk");
    app.setOwner(new User("ann", new Tenant(tenant)));
    return app;
  }

  @Test
  void savedResourcesAppearAndDeletedOnesVanish() {
    Application app = application("t5");
    // A virtual application points at another tenant and user, and its appid is then indexed as
    // tenant/user (t1/ann).
    app.setVirtual(true);
    app.setVirtualTenantId("t1");
    app.setVirtualUserId("ann");
    PublicNode form = new PublicNode();
    form.setId("visit");
    form.setName("Visit");
    form.setPublic(true);
    form.setScope(PublicScope.TENANT_LITERAL);
    SecuredOperation view = new SecuredOperation();
    view.setOperation(Operation.SUBMISSION_VIEW);
    // Only the plain user id reaches the index, and the "{expression}" entry is left out of
    // acluserids.
    view.getUsers().addAll(Arrays.asList("eve", "{expression}"));
    form.getOperations().add(view);
    PublicNode flow = new PublicNode();
    flow.setId("trip");
    flow.setName("Trip");

    dao.save(app);
    dao.save(new FormTypeWrapper(form, app, new Date()));
    dao.save(new FlowTypeWrapper(flow, app, new Date()));
    SolrDocument saved = documents(dao, "t5").get("visit!desk!ann");
    assertEquals("Desk", saved.getFieldValue("appname"));
    assertEquals(Arrays.asList("eve!SUBMISSION_VIEW"), saved.getFieldValues("acluserids"));
    // A public tenant-scope type gets TENANT!USE, while the flow, which has no scope set, gets
    // OWNER!USE only.
    assertEquals(Arrays.asList("TENANT!USE"), saved.getFieldValues("aclroleids"));
    assertEquals(Arrays.asList("OWNER!USE"), documents(dao, "t5").get("trip!desk!ann").getFieldValues("aclroleids"));
    assertEquals("t1/ann", documents(dao, "t5").get("!desk!ann").getFieldValue("appid"));

    // Deleting the flow by id leaves the application and the form, so the core holds two
    // documents.
    dao.delete("t5", "ann", "desk", "trip!desk!ann");
    assertEquals(2, documents(dao, "t5").size());
    // Deleting by application removes its types but keeps the application document itself.
    dao.deleteByApplication("t5", "ann", "desk");
    assertEquals(List.of("!desk!ann"), List.copyOf(documents(dao, "t5").keySet()));
    dao.deleteByOwner("t5", "ann");
    assertEquals(Collections.emptySet(), documents(dao, "t5").keySet());
  }
}
