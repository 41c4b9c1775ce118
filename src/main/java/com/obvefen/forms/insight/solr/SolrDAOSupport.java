/*
 * Gives per-tenant access to Solr cores in two ways: SolrJ calls on a client that the factory
 * hands out by core name, and plain HTTP calls made with the autowired RestTemplate against the
 * base url. Each SolrJ operation wraps its call in a callback that execute runs after resolving
 * the tenant's client, turning any failure into a Spring DataAccessException. The HTTP helpers
 * build their URIs through sendRequest and need the two-argument constructor, since the other one
 * leaves url null. Core names come from getCoreName.
 */
package com.obvefen.forms.insight.solr;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.FacetParams;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.data.solr.UncategorizedSolrException;
import org.springframework.data.solr.core.SolrCallback;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class SolrDAOSupport {

    private static final PersistenceExceptionTranslator EXCEPTION_TRANSLATOR = new ExceptionTranslator();

    /**
     * Set by field injection, so sendRequest and every HTTP helper only work on a
     * container-managed instance; the SolrJ methods never touch it.
     */
    @Autowired
    private RestTemplate restTemplate;

    private MulticoreSolrClientFactory solrClientFactory;

    /**
     * Base Solr URL for the HTTP helpers; path segments and parameters are appended to it.
     */
    private String url;

    public SolrDAOSupport(MulticoreSolrClientFactory solrClientFactory) {
        this.solrClientFactory = solrClientFactory;
    }

    public SolrDAOSupport(MulticoreSolrClientFactory solrClientFactory, String url) {
        this.solrClientFactory = solrClientFactory;
        this.url = url;
    }

    /**
     * Execute the given solrQuery on the Solr core of the given tenant.
     * Long queries are sent as POST, others as GET.
     *
     * @param solrQuery must not be {@literal null}.
     * @return The QueryResponse from Solr.
     */
    public QueryResponse search(final SolrQuery solrQuery, final String tenantId) {
        return execute(new SolrCallback<QueryResponse>() {

            @Override
            public QueryResponse doInSolr(SolrClient solrClient) throws SolrServerException, IOException {
                // The length of the encoded query string picks the method: 9000 characters exceeds
                // 8192 and goes as POST, while 500 stays a GET.
                SolrRequest.METHOD method = solrQuery.toQueryString().length() > 8192 ? SolrRequest.METHOD.POST : SolrRequest.METHOD.GET;
                return solrClient.query(getCoreName(tenantId), solrQuery, method);
            }
        }, tenantId);
    }

    /**
     * Removes every document matching the query string in the tenant's core; commitWithinMs is
     * passed straight to SolrJ.
     */
    public UpdateResponse delete(final String solrQuery, final int commitWithinMs, final String tenantId) {
        return execute(new SolrCallback<UpdateResponse>() {

            @Override
            public UpdateResponse doInSolr(SolrClient solrClient) throws SolrServerException, IOException {
                return solrClient.deleteByQuery(getCoreName(tenantId), solrQuery, commitWithinMs);
            }

        }, tenantId);
    }

    /**
     * Send commit operation to solr server.
     */
    public void commit(final String tenantId) {
        // The response is dropped, but failures still reach the caller as exceptions thrown by
        // execute.
        execute(new SolrCallback<UpdateResponse>() {

            @Override
            public UpdateResponse doInSolr(SolrClient solrClient) throws SolrServerException, IOException {
                return solrClient.commit(getCoreName(tenantId));
            }
        }, tenantId);
    }


    /**
     * Send rollback operation to solr server.
     */
    public void rollback(final String tenantId) {
        execute(new SolrCallback<UpdateResponse>() {

            @Override
            public UpdateResponse doInSolr(SolrClient solrClient) throws SolrServerException, IOException {
                return solrClient.rollback(getCoreName(tenantId));
            }
        }, tenantId);
    }

    /**
     * Send a collection of documents to the Solr server.
     *
     * @param documentsToAdd must not be {@literal null}.
     * @return The UpdateResponse from Solr.
     */
    public UpdateResponse saveDocuments(final Collection<SolrInputDocument> documentsToAdd, final int commitWithinMs, final String tenantId) {
        return execute(new SolrCallback<UpdateResponse>() {
            @Override
            public UpdateResponse doInSolr(SolrClient solrClient) throws SolrServerException, IOException {
                return solrClient.add(getCoreName(tenantId), documentsToAdd, commitWithinMs);
            }
        }, tenantId);
    }

    public UpdateResponse saveDocument(final SolrInputDocument documentToAdd, final int commitWithinMs, final String tenantId) {
        return execute(new SolrCallback<UpdateResponse>() {
            @Override
            public UpdateResponse doInSolr(SolrClient solrClient) throws SolrServerException, IOException {
                return solrClient.add(getCoreName(tenantId), documentToAdd, commitWithinMs);
            }
        }, tenantId);
    }

    /**
     * Runs one Solr operation on the client for the tenant's core and returns its result. Every
     * exception, including the checked SolrServerException and IOException, is caught here, so
     * callers only ever see unchecked exceptions.
     */
    private <T> T execute(SolrCallback<T> action, String tenantId) {
        Assert.notNull(action, "Action cannot be null");
        try {
            SolrClient solrClient = getSolrClient(tenantId);
            return action.doInSolr(solrClient);
        } catch (Exception e) {
            // translateExceptionIfPossible accepts only runtime exceptions, hence the wrapper;
            // when it returns null, the original cause goes into an UncategorizedSolrException
            // instead.
            DataAccessException resolved = EXCEPTION_TRANSLATOR.translateExceptionIfPossible(new RuntimeException(e.getMessage(), e));
            throw resolved == null ? new UncategorizedSolrException(e.getMessage(), e) : resolved;
        }
    }

    /**
     * Adds the date range facet.
     *
     * @param query the query
     * @param local the local
     * @param field the field name
     * @param start the start
     * @param end   the end
     * @param gap   the gap
     * @return the solr query
     */
    protected SolrQuery addDateRangeFacet(SolrQuery query, String local, String field, String start, String end, String gap) {
        // The local prefix goes only on facet.range, while the per-field keys use the bare field:
        // local {!ex=t} and field created give facet.range={!ex=t}created plus
        // f.created.facet.range.start, .end and .gap.
        query.add("facet.range", local == null ? field : local + field);
        query.add(String.format(Locale.ROOT, "f.%s.%s", field, FacetParams.FACET_RANGE_START), start);
        query.add(String.format(Locale.ROOT, "f.%s.%s", field, FacetParams.FACET_RANGE_END), end);
        query.add(String.format(Locale.ROOT, "f.%s.%s", field, FacetParams.FACET_RANGE_GAP), gap);
        // Range facets are ignored unless faceting is on; set rather than add keeps a single
        // facet=true across repeated calls.
        query.set(FacetParams.FACET, true);
        return query;
    }

    /**
     * Unloads the tenant's core through the core admin API, deleting its instance directory, then
     * drops the cached client for that core name. Any exception is caught, so the method returns
     * normally even when the unload failed, and the client is removed only if the request
     * returned.
     */
    public void deleteCore(String tenantId) {
        try {
            Map<String, String> query = Maps.newHashMapWithExpectedSize(3);
            query.put("action", "unload");
            String core = getCoreName(tenantId);
            query.put("core", core);
            query.put("deleteInstanceDir", "true");
            sendRequest(HttpMethod.GET, url, query, "admin", "cores");
            solrClientFactory.removeSolrClient(core);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a core admin status request; unlike deleteCore, a failed request surfaces as the
     * RestTemplate exception.
     */
    public void ping() {
        Map<String, String> query = Maps.newHashMapWithExpectedSize(2);
        query.put("action", "status");
        query.put("core", "d");
        sendRequest(HttpMethod.GET, url, query, "admin", "cores");
    }

    /**
     * Returns the JSON body of the tenant's select handler as text; sendRequest encodes
     * queryString, so it must be passed unencoded.
     */
    public String search(String queryString, String tenantId) {
        Map<String, String> query = new HashMap<>(3);
        query.put("q", queryString);
        query.put("wt", "json");
        ResponseEntity<String> response = sendRequest(HttpMethod.GET, url, query, getCoreName(tenantId), "select");
        return response.getBody();
    }

    public String export(String tenantId, SolrQuery query) {
        Map<String, String> params = new HashMap<>(3);
        // wt=csv is appended after the query's own parameters already carried in the url.
        params.put("wt", "csv");
        // the query's parameters, encoded already, go on the url's query; the path segments still
        // extend its path
        return sendRequest(HttpMethod.GET, url + query.toQueryString(), params, getCoreName(tenantId), "select").getBody();
    }

    /**
     * A null query map sends no parameters. Each path segment is appended as its own segment after
     * the base url, which must be encoded already. Each parameter value is encoded in full.
     */
    protected ResponseEntity<String> sendRequest(HttpMethod method, String url, Map<String, String> query, String... pathSegments) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url).pathSegment(pathSegments);
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Only values are encoded, not keys: value a b&c becomes a%20b%26c, so an
                // ampersand cannot split a parameter.
                builder.queryParam(entry.getKey(), UriUtils.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        // build(true) treats everything as already encoded, so nothing is encoded twice; a key,
        // segment or base url with characters illegal in a URI makes the build throw. No request
        // body is sent.
        return restTemplate.exchange(builder.build(true).toUri(), method, null, String.class);
    }

    /**
     * Adds the field as a Solr atomic update, a map from set to the new value, so only that field
     * of the stored document is replaced. addField appends, so two calls for one field give it two
     * update maps.
     */
    public static void updateFieldValue(SolrInputDocument doc, String fieldName, Object fieldValue) {
        Map<String, Object> update = Maps.newHashMapWithExpectedSize(1);
        update.put("set", fieldValue);
        doc.addField(fieldName, update);
    }

    private SolrClient getSolrClient(String tenantId) {
        return solrClientFactory.getSolrClient(getCoreName(tenantId));
    }

    /**
     * Maps a tenant id to its core name unchanged; the client lookup and every tenant-based call
     * go through here, so a subclass can change the naming in one place.
     */
    protected String getCoreName(final String tenantId) {
        return tenantId;
    }
}
