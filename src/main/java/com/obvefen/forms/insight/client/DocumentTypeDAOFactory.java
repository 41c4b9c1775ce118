/*
 * Hands out one DocumentTypeDAO per tenant id, built on first request from the shared DataSource
 * and identifier-quoting support and then cached. The clear methods drop one or all cached
 * entries, so the next get builds a fresh one.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;

import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class DocumentTypeDAOFactory {
  private DataSource dataSource;
  private JdbcQuotedIdentifierSupport quotedIdentifier;
  private ConcurrentHashMap<String, DocumentTypeDAO> documentTypeDAO = new ConcurrentHashMap<>();
  
  public DocumentTypeDAOFactory(DataSource dataSource, JdbcQuotedIdentifierSupport quotedIdentifier) {
    this.dataSource = dataSource;
    this.quotedIdentifier = quotedIdentifier;
  }
  
  public DocumentTypeDAO get(String tenantId) {
    // computeIfAbsent runs the factory at most once per tenant, even under concurrent calls. A
    // null tenant id throws NullPointerException because ConcurrentHashMap rejects null keys.
    return documentTypeDAO.computeIfAbsent(tenantId, (k) -> DocumentTypeDAO.instance(dataSource, k, quotedIdentifier));
  }
  
  public void clear(String tenantId) {
    documentTypeDAO.remove(tenantId);
  }
  
  public void clear() {
    documentTypeDAO.clear();
  }
}
