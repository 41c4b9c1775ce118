/*
 * Spring Batch writer whose items are each a list of documents; write sends each list to the
 * configured core as its own saveDocuments call with commitWithinMs -1, so a chunk makes one Solr
 * add per item.
 */
package com.obvefen.forms.insight.solr;

import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.batch.item.ItemWriter;

public class SolrDocumentListWriter<T> implements ItemWriter<T> {
    private String core;
    private SolrDAOSupport solrTemplate;

    public SolrDocumentListWriter(String core, SolrDAOSupport solrTemplate) {
        this.core = core;
        this.solrTemplate = solrTemplate;
    }

    public void write(List<? extends T> documents) throws Exception {
        // each item is a list of documents
        for (List<SolrInputDocument> docs : (List<List<SolrInputDocument>>) (List) documents) {
            solrTemplate.saveDocuments(docs, -1, core);
        }
    }
}
