/*
 * Tests the resource indexing batch job. A run for a tenant drops that tenant's core and refills
 * it with one document per application and per form or flow type, including access entries. A
 * stale document saved directly beforehand must be gone after the run. Each call to loadTenant
 * starts a new job instance, and loadAll must not inherit the tenant parameter of the previous
 * run.
 */
package com.obvefen.forms.insight.resource;

import static com.obvefen.forms.insight.TestInsight.RESOURCE_RUN;
import static com.obvefen.forms.insight.TestInsight.bean;
import static com.obvefen.forms.insight.TestInsight.documents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;

class IndexResourceJobTest {

  private final ResourceIndexDAO dao = bean(ResourceIndexDAO.class);

  @Test
  void eachTenantCoreIsDroppedThenHoldsItsApplicationsAndTypes() {
    assertEquals(BatchStatus.COMPLETED, RESOURCE_RUN.getStatus());
    SolrInputDocument stale = new SolrInputDocument();
    stale.addField("id", "stale");
    // Saved straight into the t1 core; it is absent from the key set asserted below only because
    // the run drops the core first.
    dao.saveDocument(stale, -1, "t1");

    JobExplorer explorer = bean(JobExplorer.class);
    ResourceJobDAO jobs = bean(ResourceJobDAO.class);
    // loadTenant returns an execution id, which the explorer resolves to a JobExecution; two calls
    // with the same tenant get distinct job instances.
    JobExecution first = explorer.getJobExecution(jobs.loadTenant("t1"));
    JobExecution second = explorer.getJobExecution(jobs.loadTenant("t1"));
    assertEquals(BatchStatus.COMPLETED, second.getStatus());
    assertNotEquals(first.getJobInstance().getId(), second.getJobInstance().getId());
    // the next run takes the new run id, not the tenant of the last one
    assertNull(explorer.getJobExecution(jobs.loadAll()).getJobParameters().getString("tn"));

    Map<String, SolrDocument> docs = documents(dao, "t1");
    // An application document id has an empty type part (!sales!ann), while type documents use
    // type!application!owner.
    assertEquals(Arrays.asList("!sales!ann", "approval!sales!ann", "order!sales!ann"), docs.keySet().stream().sorted().collect(Collectors.toList()));
    SolrDocument order = docs.get("order!sales!ann");
    assertEquals("formtype", order.getFieldValue("type"));
    assertEquals("Sales", order.getFieldValue("appname"));
    assertEquals("sales", order.getFieldValue("appid"));
    // every operations block counts, not only the first
    assertEquals(Arrays.asList("eve!USE", "fay!SUBMISSION_VIEW"), order.getFieldValues("acluserids"));
    assertEquals(Arrays.asList("TENANT!USE", "auditor!SUBMISSION_VIEW"), order.getFieldValues("aclroleids"));
    // The application document grants USE only to the owner role.
    assertEquals(Arrays.asList("OWNER!USE"), docs.get("!sales!ann").getFieldValues("aclroleids"));
    assertEquals("flowtype", docs.get("approval!sales!ann").getFieldValue("type"));
    // Tenant t2 is loaded too and holds two documents.
    assertEquals(2, documents(dao, "t2").size());
  }
}
