/*
 * Runs SubmissionDAO against a running Solr for raw search, commit, rollback and core deletion on
 * the cores t1 and t8. It then checks that Solr failures reach the caller as Spring data-access
 * exceptions.
 */
package com.obvefen.forms.insight.solr;

import static com.obvefen.forms.insight.TestInsight.bean;
import static com.obvefen.forms.insight.TestInsight.documents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvefen.forms.insight.batch.SubmissionIndexEventListener;
import com.obvefen.forms.insight.client.SubmissionDAO;

import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.solr.UncategorizedSolrException;
import org.springframework.web.client.HttpClientErrorException;

class SolrDAOSupportTest {

  private final SubmissionDAO dao = bean(SubmissionDAO.class);

  private static SolrInputDocument document(String id) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", id);
    doc.addField("contenttype", "INSTANCE");
    return doc;
  }

  @Test
  void rawAccessAnswersFromTheRunningSolr() {
    dao.ping();
    // Core t1 must already hold a document o1 of content type INSTANCE, and the search result must
    // parse as Solr's JSON response.
    assertEquals(1, new JSONObject(dao.search("+id:o1 +contenttype:INSTANCE", "t1")).getJSONObject("response").getInt("numFound"));

    dao.saveDocument(document("kept"), -1, "t8");
    dao.commit("t8");
    dao.saveDocument(document("dropped"), -1, "t8");
    // Only the committed document survives, so a save that was never committed is discarded by the
    // rollback.
    dao.rollback("t8");
    assertEquals(Set.of("kept"), documents(dao, "t8").keySet());

    dao.deleteCore("t8");
    // Once the core is deleted, a search on it fails at the HTTP level. Saving afterwards works
    // again and leaves only the new document.
    assertThrows(HttpClientErrorException.class, () -> dao.search("*:*", "t8"));
    dao.saveDocument(document("again"), -1, "t8");
    assertEquals(Set.of("again"), documents(dao, "t8").keySet());
  }

  @Test
  void solrErrorsReachTheCallerTranslated() {
    assertThrows(InvalidDataAccessApiUsageException.class, () -> dao.search(new SolrQuery("typeid:("), "t1"));
    SolrInputDocument exists = document("o1");
    // A negative _version_ tells Solr the document must not exist yet. o1 does exist, so Solr
    // rejects the save as a version conflict.
    exists.addField("_version_", -1);
    assertThrows(OptimisticLockingFailureException.class, () -> dao.saveDocument(exists, -1, "t1"));
    // Nothing is expected to answer on port 9, so the commit fails at the connection before
    // reaching any Solr.
    SolrDAOSupport unreachable = new SubmissionDAO(new MulticoreSolrClientFactory(
        new HttpSolrClient.Builder("http://127.0.0.1:9/solr").build(), "submission"), null, new SubmissionIndexEventListener());
    assertThrows(UncategorizedSolrException.class, () -> unreachable.commit("t1"));
  }
}
