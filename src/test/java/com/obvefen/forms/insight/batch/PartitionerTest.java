/*
 * Tests the two partitioners directly against the fixture database, outside any job.
 * SubmittedDatePartitioner is checked for its partition keys, tenant ids and date range, which are
 * compared with a direct min and max query. TenantPartitioner is checked for which tenants it
 * yields.
 */
package com.obvefen.forms.insight.batch;

import static com.obvefen.forms.insight.TestInsight.DATA_SOURCE;
import static com.obvefen.forms.insight.TestInsight.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.jdbc.core.JdbcTemplate;

class PartitionerTest {

  /**
   * Builds a new partitioner per call with the fixture's DataSource and identifier support;
   * gridSize 4 is passed, yet each tenant yields one partition in the assertions below.
   */
  private static Map<String, ExecutionContext> partition(String tenant, Date date) {
    SubmittedDatePartitioner partitioner = new SubmittedDatePartitioner(tenant, date);
    partitioner.setDataSource(DATA_SOURCE);
    partitioner.setJdbcQuotedIdentifierSupport(bean(JdbcQuotedIdentifierSupport.class));
    return partitioner.partition(4);
  }

  @Test
  void eachTenantGetsOneRangeFromItsFirstToJustPastItsLastSubmission() {
    // A blank tenant selects every tenant, giving one key per tenant.
    Map<String, ExecutionContext> all = partition(" ", null);
    assertEquals(Set.of("t11", "t21"), all.keySet());
    ExecutionContext t1 = all.get("t11");
    assertEquals("t1", t1.getString("tenantId"));
    Map<String, Object> range = new JdbcTemplate(DATA_SOURCE).queryForMap(
        "select min(submitteddate) as first, max(submitteddate) as last from formsubmission where tenantid = 't1' and deleted is null");
    // Both sides are compared as epoch milliseconds, since the query returns a Timestamp and the
    // context holds a Date.
    assertEquals(((Timestamp) range.get("first")).getTime(), ((Date) t1.get("startDate")).getTime());
    long last = ((Timestamp) range.get("last")).getTime();
    assertEquals(last + 1, ((Date) t1.get("endDate")).getTime());

    assertEquals(Set.of("t21"), partition("t2", null).keySet());
    // from a date on, the range starts at the first submission since then
    assertEquals(last, ((Date) partition("t1", new Date(last - 60000)).get("t11").get("startDate")).getTime());
    // A start date after every submission yields no partitions, and so does an unknown tenant.
    assertTrue(partition("t1", new Date(System.currentTimeMillis() + 60000)).isEmpty());
    assertTrue(partition("nobody", null).isEmpty());
  }

  @Test
  void deletePartitionsAreEveryTenantButTheDefaultOrTheGivenOne() {
    TenantPartitioner every = new TenantPartitioner(null);
    every.setDataSource(DATA_SOURCE);
    // A null tenant yields the tenants the database holds, here t1 and t2.
    assertEquals(Set.of("t1", "t2"), every.partition(1).keySet());
    TenantPartitioner given = new TenantPartitioner("t9");
    // A given tenant comes back as its own key and KEY value with no DataSource set, so no query
    // is needed for it.
    assertEquals("t9", given.partition(1).get("t9").getString(TenantPartitioner.KEY));
  }
}
