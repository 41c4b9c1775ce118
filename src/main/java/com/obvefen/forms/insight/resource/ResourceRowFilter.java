/*
 * Drops empty Solr documents from the etl step by returning null, which Spring Batch treats as
 * filtered.
 */
package com.obvefen.forms.insight.resource;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.batch.item.ItemProcessor;

public class ResourceRowFilter implements ItemProcessor<SolrInputDocument, SolrInputDocument> {
  @Override
  public SolrInputDocument process(SolrInputDocument item) throws Exception {
    return item.isEmpty() ? null : item;
  }
}
