/*
 * Maps Solr errors to Spring's DataAccessException types so callers can react to them by type;
 * returning null tells Spring's translation chain that this translator has nothing to offer.
 */
package com.obvefen.forms.insight.solr;

import org.apache.solr.common.SolrException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.dao.support.PersistenceExceptionTranslator;

/**
 * Translates Solr's answer codes: 409, a version conflict, becomes an
 * OptimisticLockingFailureException and 400, a request Solr refuses, an
 * InvalidDataAccessApiUsageException. Anything else is left to the caller.
 */
public class ExceptionTranslator implements PersistenceExceptionTranslator {

    @Override
    public DataAccessException translateExceptionIfPossible(RuntimeException ex) {
        // Checks the exception itself only when it has no cause, and otherwise only its direct
        // cause; a SolrException nested deeper, or one that carries a cause of its own, is not
        // translated.
        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
        if (cause instanceof SolrException) {
            int code = ((SolrException) cause).code();
            if (code == SolrException.ErrorCode.CONFLICT.code) {
                return new OptimisticLockingFailureException(cause.getMessage(), cause);
            }
            if (code == SolrException.ErrorCode.BAD_REQUEST.code) {
                return new InvalidDataAccessApiUsageException(cause.getMessage(), cause);
            }
        }
        return null;
    }
}
