/*
 * Exercises the SubmissionDAO write path on tenant cores. This covers saving single and batched
 * submissions, lock and unlock, locking a submission that was never indexed, and deleting by
 * submission, by type and by whole tenant. Indexed documents are keyed by form id rather than by
 * submission id, and a submission's key field values come from its XML document.
 */
package com.obvefen.forms.insight.client;

import static com.obvefen.forms.insight.TestInsight.bean;
import static com.obvefen.forms.insight.TestInsight.documents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gauss.forms.submission.instance.DocumentSubmission;
import com.gauss.forms.submission.instance.FormSubmission;
import com.gauss.forms.submission.instance.FormSubmissionState;
import com.gauss.forms.submission.instance.impl.FormSubmissionImpl;
import com.gauss.forms.submission.type.FormSubmissionType;
import com.gauss.forms.submission.type.impl.FormSubmissionTypeImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.Test;

class SubmissionDAOTest {

  private final SubmissionDAO dao = bean(SubmissionDAO.class);

  /**
   * Builds a minimal PENDING submission for owner zed and application hr, with form id "live" plus
   * id and one XML document whose reason element holds the given text. It is package-private so
   * that SubmissionDAOInterceptorTest can reuse it.
   */
  static FormSubmission submission(String tenant, String id, String type, String reason) {
    FormSubmission submission = new FormSubmissionImpl();
    submission.setId(id);
    submission.setFormId("live" + id);
    submission.setTenantId(tenant);
    FormSubmissionType formType = new FormSubmissionTypeImpl();
    formType.setOwnerId("zed");
    formType.setApplicationId("hr");
    formType.setFormTypeId(type);
    submission.setFormType(formType);
    submission.setState(FormSubmissionState.PENDING_LITERAL);
    submission.setCreated(new Date());
    submission.setSubmittedDate(new Date());
    DocumentSubmission document = new DocumentSubmission();
    document.setName("leave");
    document.setContentType("text/xml");
    document.setContent(("<leave><reason>" + reason + "</reason></leave>").getBytes());
    submission.getDocuments().add(document);
    return submission;
  }

  @Test
  void savesDeletesAndLocksDocumentsInTheTenantCore() {
    FormSubmission flu = submission("t2", "9001", "leave", "Flu");
    dao.save(flu);
    dao.save(Arrays.asList(submission("t2", "9002", "memo", "a"), submission("t2", "9003", "memo", "b")));
    SolrDocument saved = documents(dao, "t2").get("live9001");
    // The reason text is indexed as dc1_s, and typeid combines type, application and owner as
    // leave!hr!zed.
    assertEquals("Flu", saved.getFieldValue("dc1_s"));
    assertEquals("leave!hr!zed", saved.getFieldValue("typeid"));
    assertTrue(documents(dao, "t2").keySet().containsAll(Arrays.asList("live9002", "live9003")));

    flu.setLockUserIdentifier("carl");
    flu.setLockDate(new Date());
    // Locking adds lockedby and keeps the existing key field value, which the next two assertions
    // check.
    dao.lock(flu);
    SolrDocument locked = documents(dao, "t2").get("live9001");
    assertEquals("carl", locked.getFieldValue("lockedby"));
    assertEquals("Flu", locked.getFieldValue("dc1_s"));
    flu.setLockUserIdentifier(null);
    flu.setLockDate(null);
    // The lock fields are cleared before unlock, and afterwards the document no longer has
    // lockedby.
    dao.unlock(flu);
    assertNull(documents(dao, "t2").get("live9001").getFieldValue("lockedby"));

    // a submission that was never indexed: the atomic update is refused, a full save follows
    FormSubmission unseen = submission("t2", "9004", "leave", "Ski");
    unseen.setLockUserIdentifier("yan");
    // Afterwards the document has both the content field and the lock field.
    dao.lock(unseen);
    assertEquals("Ski", documents(dao, "t2").get("live9004").getFieldValue("dc1_s"));
    assertEquals("yan", documents(dao, "t2").get("live9004").getFieldValue("lockedby"));

    dao.delete(flu);
    dao.delete(unseen);
    dao.deleteForType("t2", "zed", "hr", "memo");
    // Only the fixture documents l1, l2 and l3 remain. They are sorted because the key order of
    // the map is not part of the contract.
    assertEquals(Arrays.asList("l1", "l2", "l3"), documents(dao, "t2").keySet().stream().sorted().collect(Collectors.toList()));

    dao.save(submission("t9", "9005", "leave", "c"));
    assertFalse(documents(dao, "t9").isEmpty());
    // deleteAll empties the whole t9 core, not only the document saved above.
    dao.deleteAll("t9");
    assertTrue(documents(dao, "t9").isEmpty());
  }
}
