/*
 * Checks that DocumentTypeDAOFactory caches document types per tenant. A form type changed in the
 * resources table stays unseen until that tenant's cache is dropped, either by deleting the type's
 * submissions through SubmissionDAO or by an explicit clear. The rows are written with
 * JdbcTemplate on the shared data source and removed in finally, together with a full cache clear.
 */
package com.obvefen.forms.insight.client;

import static com.obvefen.forms.insight.TestInsight.DATA_SOURCE;
import static com.obvefen.forms.insight.TestInsight.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class DocumentTypeDAOTest {

  /**
   * Builds a minimal form type XML in which only the name attribute changes between updates.
   */
  private static String note(String name) {
    return "<FormType id=\"note\" name=\"" + name + "\" description=\"\"><rootControlType id=\"root\"/></FormType>";
  }

  @Test
  void aChangedTypeIsReadAgainOnceEvicted() {
    JdbcTemplate jdbc = new JdbcTemplate(DATA_SOURCE);
    // The resource path puts the type under tenant t2, owner zed and application hr, which the
    // lookup key note!hr!zed mirrors as type!application!owner.
    jdbc.update("insert into resources (rid, path, updated, content) values (90, '/users/t2/zed/hr/note.formtype', localtimestamp, stringtoutf8(?))", note("Note"));
    jdbc.update("insert into formsubmissiontype (id, tenantid, dtype, formtypeid, name, ownerid, applicationid) values (90, 't2', 'FormSubmissionType', 'note', 'Note', 'zed', 'hr')");
    DocumentTypeDAOFactory factory = bean(DocumentTypeDAOFactory.class);
    try {
      assertEquals("Note", factory.get("t2").get("note!hr!zed").getName());
      jdbc.update("update resources set content = stringtoutf8(?) where rid = 90", note("Memo"));
      // Still the old name, because the first lookup was cached and changing the row alone does
      // not refresh it.
      assertEquals("Note", factory.get("t2").get("note!hr!zed").getName());
      // Deleting the type's submissions also evicts the tenant's cached types, so the next lookup
      // reads the new name.
      bean(SubmissionDAO.class).deleteForType("t2", "zed", "hr", "note");
      assertEquals("Memo", factory.get("t2").get("note!hr!zed").getName());

      jdbc.update("update resources set content = stringtoutf8(?) where rid = 90", note("Letter"));
      factory.clear("t2");
      assertEquals("Letter", factory.get("t2").get("note!hr!zed").getName());
    } finally {
      jdbc.update("delete from formsubmissiontype where id = 90");
      jdbc.update("delete from resources where rid = 90");
      // clear with no tenant drops every tenant's cache, so later tests never see the removed
      // type.
      factory.clear();
    }
  }
}
