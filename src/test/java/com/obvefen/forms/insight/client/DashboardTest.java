/*
 * Tests the dashboard queries of SubmissionDAO against the tenant "t1" fixture indexed by the
 * shared test context. The queries cover active work, submission volume per day and per type,
 * error submissions, and processing time per type and per task. Results come back as JSON facets,
 * and the helpers sum and values flatten the bucket arrays so assertions can compare totals and
 * space-joined strings. The by-task checks in assertByTask run twice: once on the default context,
 * and once on a context bound to a freshly started embedded Solr in nested mode. Both index
 * layouts must therefore give the same numbers.
 */
package com.obvefen.forms.insight.client;

import static com.obvefen.forms.insight.TestInsight.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvefen.forms.host.SolrServer;
import com.obvefen.forms.insight.TestInsight;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DashboardTest {

  /**
   * Type ids have the form type!application!owner, the same shape as the typeid field that indexed
   * submissions carry.
   */
  private static final String ORDER = "order!sales!ann";
  private static final String APPROVAL = "approval!sales!ann";

  private final SubmissionDAO dao = bean(SubmissionDAO.class);
  /**
   * Both bounds are UTC ISO days. weekAgo is six days back, so today plus the six days before it
   * cover the same seven days as the period argument 7 passed to the per-day and error counts.
   */
  private final String today = LocalDate.now(ZoneOffset.UTC).toString();
  private final String weekAgo = LocalDate.now(ZoneOffset.UTC).minusDays(6).toString();

  /**
   * Adds the count of every facet bucket in the array, so an empty array gives 0.
   */
  private static int sum(JSONArray buckets) {
    int sum = 0;
    for (int i = 0; i < buckets.length(); i++) {
      sum += buckets.getJSONObject(i).getInt("count");
    }
    return sum;
  }

  /**
   * Joins the value under key from each item with single spaces, in array order, and trims the
   * trailing space. For example, [{count:3},{count:1}] with key "count" gives "3 1". A missing key
   * makes opt return null, which the builder appends as the text "null".
   */
  private static String values(JSONArray items, String key) {
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < items.length(); i++) {
      values.append(items.getJSONObject(i).opt(key)).append(' ');
    }
    return values.toString().trim();
  }

  @Test
  void activeWork() {
    // The top-level count is the total across all types, while name_1 holds one bucket per type
    // with its display name and count.
    JSONObject byType = dao.countActiveSubmissionsByType("t1");
    assertEquals(4, byType.getInt("count"));
    assertEquals("Order Approval", values(byType.getJSONArray("name_1"), "name"));
    assertEquals("3 1", values(byType.getJSONArray("name_1"), "count"));

    JSONObject byAssignee = dao.countActiveSubmissionsForTypeByAssignee("t1", ORDER);
    assertEquals("carl clerk dora@example.com", values(byAssignee.getJSONArray("assignee"), "value"));
    assertEquals("PENDING WAITING SAVED", values(byAssignee.getJSONArray("state"), "value"));
    // A type id with no indexed submissions gives a zero count rather than an error.
    assertEquals(0, dao.countActiveSubmissionsForTypeByAssignee("t1", "nobody!sales!ann").getInt("count"));

    // Start 0 and rows 2 limit the page, but count still reports all 3 matches. In the next call a
    // null type id drops the type filter, so all 4 active submissions are counted.
    JSONObject list = dao.getActiveSubmissionsForType("t1", ORDER, 0, 2);
    assertEquals(3, list.getInt("count"));
    assertEquals(2, list.getJSONArray("results").length());
    assertEquals(4, dao.getActiveSubmissionsForType("t1", null, 0, 10).getInt("count"));
  }

  @Test
  void submissionVolume() {
    JSONObject perDay = dao.countSubmissionsPerDay("t1", 7, null);
    assertEquals(4, perDay.getInt("count"));
    assertEquals(4, sum(perDay.getJSONArray("submitteddate")));
    assertEquals(3, dao.countSubmissionsPerDay("t1", 7, ORDER).getInt("count"));

    // The submission date is read back from the index and turned into a UTC calendar day. The
    // by-date facet is then asked for exactly the day o1 fell on, whatever the local time zone.
    Date submitted = (Date) dao.search(new SolrQuery("id:o1"), "t1").getResults().get(0).getFieldValue("submitteddate");
    JSONObject byType = dao.countSubmissionsByTypeForDate("t1", submitted.toInstant().atZone(ZoneOffset.UTC).toLocalDate().toString());
    // Concatenates the bucket's value (the type id), its name and its count, so one assertion
    // checks all three.
    assertEquals(ORDER + " Order 1", values(byType.getJSONArray("name_1"), "value") + " "
        + values(byType.getJSONArray("name_1"), "name") + " " + values(byType.getJSONArray("name_1"), "count"));

    // The expected submitter order is the order the DAO returns the results in for this date
    // range.
    JSONObject list = dao.getSubmissionsByTypeAndDate("t1", ORDER, weekAgo, today, 0, 10);
    assertEquals("eve bob bob", values(list.getJSONArray("results"), "submitterid"));
  }

  @Test
  void errors() {
    // A null type counts error submissions across all types; the approval type has none in the
    // fixture.
    assertEquals(1, dao.countErrorSubmissionsForPeriod("t1", 7, null).getInt("count"));
    assertEquals(0, dao.countErrorSubmissionsForPeriod("t1", 7, APPROVAL).getInt("count"));
    assertEquals(1, sum(dao.countErrorSubmissionsPerDay("t1", 7, ORDER).getJSONArray("submitteddate")));
    JSONObject list = dao.getErrorSubmissionsByTypeAndDate("t1", null, weekAgo, today, 0, 10);
    assertEquals("Mail failed", values(list.getJSONArray("results"), "errordescription"));
  }

  @Test
  void processingTime() {
    // Durations are in milliseconds, so 21600000 is six hours. Max and mean are equal here.
    JSONObject byType = dao.processingTimeByType("t1", 7).getJSONArray("typeid").getJSONObject(0);
    assertEquals("Approval", byType.getString("name"));
    assertEquals(21600000.0, byType.getDouble("max"));
    assertEquals(21600000.0, byType.getDouble("mean"));

    JSONObject last = dao.getFinalSubmissionsByTypeAndDate("t1", APPROVAL, weekAgo, today, 0, 10).getJSONArray("results").getJSONObject(0);
    assertEquals(21600000.0, last.getDouble("duration"));

    assertByTask(dao);
  }

  /** Tasks nested in their instance: the instance filters of the by-task dashboards go through the block join. */
  @Test
  void processingTimeByTaskInNestedMode() throws Exception {
    // The server gets a new temporary directory under target, so its index starts empty and is not
    // shared with the default context.
    JettySolrRunner solr = SolrServer.start(Files.createTempDirectory(Paths.get("target"), "solr"), 0);
    // The context is bound to this server's base URL, so the batch run below indexes into it and
    // not into the default context's server.
    try (AnnotationConfigApplicationContext context = TestInsight.context(solr.getBaseUrl().toString(), true, true)) {
      // The tn job parameter limits the load to tenant t1. The COMPLETED check comes first so that
      // a failed load shows up as a failed run, not as wrong figures.
      JobExecution run = TestInsight.runSubmissions(context, new JobParametersBuilder().addString("tn", "t1").toJobParameters());
      assertEquals(BatchStatus.COMPLETED, run.getStatus());
      assertByTask(context.getBean(SubmissionDAO.class));
    } finally {
      // Stopping in finally shuts the server down even when an assertion fails; try-with-resources
      // has already closed the context by then.
      solr.stop();
    }
  }

  /**
   * The activityid array lists the tasks in the order Start, Review, Approve. Review's max of
   * 10800000 ms is three hours and Approve's mean of 7200000 ms is two hours.
   */
  private static void assertByTask(SubmissionDAO dao) {
    JSONArray byTask = dao.processingTimeForTypeByTask("t1", 7, APPROVAL).getJSONArray("activityid");
    assertEquals("Start Review Approve", values(byTask, "name"));
    assertEquals(10800000.0, byTask.getJSONObject(1).getDouble("max"));
    assertEquals(7200000.0, byTask.getJSONObject(2).getDouble("mean"));

    JSONArray distribution = dao.processingTimeDistForTypeByTask("t1", 7, APPROVAL).getJSONArray("activityid");
    // lt1 and ge1 are per-task distribution buckets: each task has one duration in lt1 and none in
    // ge1.
    assertEquals("1 1 1", values(distribution, "lt1"));
    assertEquals("0 0 0", values(distribution, "ge1"));
  }
}
