package com.obvefen.forms.insight.client;

import java.util.List;

public interface PageEnricher<I, O> {
  /**
   * Enricher which takes a list of I and makes it an enriched O list
   * @param search - I list to be enriched
   * @return - Enriched O list
   */
  List<O> enrich(List<I> search);
}
