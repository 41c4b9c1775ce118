/*
 * Integration tests of the submission indexing job against the shared TestInsight fixture. They
 * check the documents the first run left in each tenant's core, then launch more runs with tenant,
 * owner, app, form type and delete query filters. Each run is checked for step counts, step order
 * and the refreshing state the listener reports. All runs share one database and one Solr server,
 * so a test that adds rows removes them again.
 */
package com.obvefen.forms.insight.batch;

import static com.obvefen.forms.insight.TestInsight.SUBMISSION_RUN;
import static com.obvefen.forms.insight.TestInsight.bean;
import static com.obvefen.forms.insight.TestInsight.documents;
import static com.obvefen.forms.insight.TestInsight.runSubmissions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvefen.forms.insight.TestInsight;
import com.obvefen.forms.insight.TestInsight.ProbedDataSource;
import com.obvefen.forms.insight.client.SubmissionDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.jdbc.core.JdbcTemplate;

class IndexSubmissionJobTest {

  /**
   * The DAO from the shared context, used to commit and read back each tenant's core.
   */
  private final SubmissionDAO dao = bean(SubmissionDAO.class);

  /**
   * Steps are found by name, such as the etl step of partition t11 or the delete step of t2; get
   * fails the test when no step has that name.
   */
  private static StepExecution step(JobExecution run, String name) {
    return run.getStepExecutions().stream().filter(step -> step.getStepName().equals(name)).findFirst().get();
  }

  @Test
  void indexesTheLatestSubmissionOfEachFormWithKeyFieldsTasksRolesAndAcls() {
    assertEquals(BatchStatus.COMPLETED, SUBMISSION_RUN.getStatus());
    List<StepExecution> steps = new ArrayList<>(SUBMISSION_RUN.getStepExecutions());
    // The delay step must be the last one recorded, and no other step may end after it starts, so
    // every partition finishes before the delay runs.
    StepExecution delay = steps.get(steps.size() - 1);
    assertEquals("delay", delay.getStepName());
    steps.stream().filter(step -> step != delay).forEach(step -> assertFalse(step.getEndTime().after(delay.getStartTime())));
    // eight instances read in pages of three
    assertEquals(8, step(SUBMISSION_RUN, "etl:t11").getWriteCount());

    // The sorted id list must match exactly, so a missing or extra document fails the test; the
    // assertions below check mapped key fields, access lists and task fields.
    Map<String, SolrDocument> docs = documents(dao, "t1");
    assertEquals(Arrays.asList("a1", "a1_s1", "a1_s2", "a1_s4", "a2", "a2_s1", "a2_s2", "o1", "o2", "o3", "o4", "o5", "o7"),
        docs.keySet().stream().sorted().collect(Collectors.toList()));
    SolrDocument order = docs.get("o1");
    assertEquals("Acme", order.getFieldValue("dc1_s"));
    assertEquals(12.5, order.getFieldValue("dc2_d"));
    assertEquals(Arrays.asList("A1", "B2"), order.getFieldValues("dc3_ss"));
    // containsAll allows further user ids in the field, while the role list must match exactly.
    assertTrue(order.getFieldValues("acluserids").containsAll(Arrays.asList("bob", "eve!SUBMISSION_VIEW")));
    assertEquals(Arrays.asList("auditor!SUBMISSION_EDIT"), order.getFieldValues("aclroleids"));
    assertEquals("106", docs.get("o5").getFieldValue("submissionid"));
    assertEquals("clerk", docs.get("o7").getFieldValue("assignee"));
    assertEquals(3, docs.get("a1").getFieldValue("dq1_i"));
    assertEquals(3600000L, docs.get("a1_s1").getFieldValue("duration"));
    assertEquals(10800000L, docs.get("a1_s2").getFieldValue("duration"));
    assertEquals("Review", docs.get("a1_s2").getFieldValue("name"));
    assertEquals("manager", docs.get("a1_s4").getFieldValue("assignee"));
    assertEquals("TASK", docs.get("a1_s4").getFieldValue("contenttype"));
    // Tenant t2 has its own core, which holds three documents.
    assertEquals(3, documents(dao, "t2").size());
  }

  @Test
  void filtersNarrowWhatIsReadAndDocumentsThatExistAreSkipped() throws Exception {
    // All four filters together narrow the read to two rows of tenant t1.
    JobExecution run = runSubmissions(new JobParametersBuilder().addString("tn", "t1").addString("owner", "ann")
        .addString("app", "sales").addString("ft", "approval").toJobParameters());
    assertEquals(BatchStatus.COMPLETED, run.getStatus());
    StepExecution etl = step(run, "etl:t11");
    assertEquals(2, etl.getReadCount());
    // both flows are indexed already: their version conflicts are skipped
    assertEquals(2, etl.getWriteSkipCount());
    assertEquals(0, etl.getWriteCount());
  }

  @Test
  void submissionsWithOneSubmittedDateAcrossAPageBoundaryAreAllRead() throws Exception {
    JdbcTemplate jdbc = new JdbcTemplate(TestInsight.DATA_SOURCE);
    // Four rows that share one submitted date in tenant t5, more than one page of three, so paging
    // must continue past rows whose date ties across the boundary.
    for (int id = 501; id <= 504; id++) {
      jdbc.update("insert into formsubmission (id, tenantid, formid, dtype, formsubmissiontype_formtype_id, state, created, submitteddate)"
          + " values (?, 't5', ?, 'FormSubmission', 3, 'SUBMITTED', timestamp '2026-12-10 09:00:00', timestamp '2026-12-10 10:00:00')", id, "p" + id);
    }
    JobExecution run;
    // The rows are deleted in finally, so the other tests never see tenant t5, even if the run
    // throws.
    try {
      run = runSubmissions(new JobParametersBuilder().addString("tn", "t5").toJobParameters());
    } finally {
      jdbc.update("delete from formsubmission where tenantid = 't5'");
    }
    assertEquals(4, step(run, "etl:t51").getWriteCount());
    assertEquals(Arrays.asList("p501", "p502", "p503", "p504"), documents(dao, "t5").keySet().stream().sorted().collect(Collectors.toList()));
  }

  @Test
  void deleteQueryRunsPerTenantBeforeEtl() throws Exception {
    SolrInputDocument stale = new SolrInputDocument();
    stale.addField("id", "stale");
    stale.addField("contenttype", "INSTANCE");
    // No database row produces this document, so only the delete step can remove it.
    dao.saveDocument(stale, -1, "t2");

    JobExecution run = runSubmissions(new JobParametersBuilder().addString("tn", "t2").addString("dq", "*:*").toJobParameters());
    assertEquals(BatchStatus.COMPLETED, run.getStatus());
    // The delete step must end no later than the etl step starts, and afterwards only the three
    // documents from the database remain.
    assertFalse(step(run, "delete:t2").getEndTime().after(step(run, "etl:t21").getStartTime()));
    assertEquals(3, step(run, "etl:t21").getWriteCount());
    assertEquals(Arrays.asList("l1", "l2", "l3"), documents(dao, "t2").keySet().stream().sorted().collect(Collectors.toList()));
  }

  @Test
  void aTenantIsRefreshingWhileItsEtlPartitionRuns() throws Exception {
    SubmissionIndexEventListener listener = bean(SubmissionIndexEventListener.class);
    // A thread-safe list, since the probe runs on the pool's worker threads.
    List<Boolean> seen = new CopyOnWriteArrayList<>();
    // The probe records, on every connection the module takes, whether t2 counts as refreshing at
    // that moment, which includes connections taken during the partition.
    ProbedDataSource.probe = () -> seen.add(listener.isRefreshing("t2"));
    try {
      // The run's outcome is not checked; only what the probe saw matters.
      runSubmissions(new JobParametersBuilder().addString("tn", "t2").addString("ft", "none").toJobParameters());
    } finally {
      // Restored in finally so later connections are not probed.
      ProbedDataSource.probe = () -> { };
    }
    assertTrue(seen.contains(true));
    // After the run the tenant is no longer refreshing, and a tenant with no run never was.
    assertFalse(listener.isRefreshing("t2"));
    assertFalse(listener.isRefreshing("nobody"));
  }
}
