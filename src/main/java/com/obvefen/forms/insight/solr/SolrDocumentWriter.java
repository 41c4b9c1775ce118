/*
 * Spring Batch writer that sends each whole chunk of documents to the configured core in a single
 * saveDocuments call with commitWithinMs -1; the raw cast only widens the list's element type.
 */
package com.obvefen.forms.insight.solr;

import java.util.Collection;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.batch.item.ItemWriter;

public class SolrDocumentWriter implements ItemWriter<SolrInputDocument> {
    private String core;
    private SolrDAOSupport solrTemplate;

    public SolrDocumentWriter(String core, SolrDAOSupport solrTemplate) {
        this.core = core;
        this.solrTemplate = solrTemplate;
    }

    public void write(List<? extends SolrInputDocument> documents) throws Exception {
        solrTemplate.saveDocuments((Collection) documents, -1, core);
    }
}
