/*
 * Spring fills the fields from the insight.* placeholders; with no setters, only a container-built
 * bean, such as the one SolrConfig declares, ever holds values.
 */
package com.obvefen.forms.insight;

import org.springframework.beans.factory.annotation.Value;

/**
 * The insight settings: the Solr server, whether tasks are indexed as nested documents and whether
 * insight is on at all.
 */
public class InsightProperties {
  @Value("${insight.solr.url}")
  private String serverUrl;

  @Value("${insight.submissions.nested}")
  private boolean nestedSubmissions;

  @Value("${insight.enabled}")
  private boolean enabled;

  public String getServerUrl() {
    return serverUrl;
  }

  public boolean isNestedSubmissions() {
    return nestedSubmissions;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
