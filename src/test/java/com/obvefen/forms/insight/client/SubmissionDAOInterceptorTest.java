/*
 * Checks that a context built by TestInsight.context(false) yields a SubmissionDAO that returns
 * null from every query and writes nothing. Meanwhile the shared DAO keeps seeing an unchanged
 * index. The t1 document count is taken before the switched-off calls and compared afterwards.
 */
package com.obvefen.forms.insight.client;

import static com.obvefen.forms.insight.TestInsight.bean;
import static com.obvefen.forms.insight.TestInsight.documents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvefen.forms.insight.TestInsight;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.client.HttpClientErrorException;

class SubmissionDAOInterceptorTest {

  @Test
  void switchedOffEverySubmissionDAOCallReturnsNullAndWritesNothing() {
    SubmissionDAO on = bean(SubmissionDAO.class);
    int indexed = documents(on, "t1").size();
    try (AnnotationConfigApplicationContext context = TestInsight.context(false)) {
      SubmissionDAO off = context.getBean(SubmissionDAO.class);
      assertNull(off.countActiveSubmissionsByType("t1"));
      assertNull(off.search(new SolrQuery("*:*"), "t1"));
      // Saving to the new tenant t7 must not create its core, which the final search on t7 proves
      // by failing with HttpClientErrorException.
      off.save(SubmissionDAOTest.submission("t7", "9100", "leave", "x"));
      // Had this reached the index, it would empty the t1 fixture that the count comparison below
      // relies on.
      off.deleteAll("t1");
    }
    assertNotNull(on.countActiveSubmissionsByType("t1"));
    assertEquals(indexed, documents(on, "t1").size());
    assertThrows(HttpClientErrorException.class, () -> on.search("*:*", "t7"));
  }
}
