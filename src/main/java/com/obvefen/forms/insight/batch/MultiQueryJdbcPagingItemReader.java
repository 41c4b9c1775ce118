/*
 * Reads rows page by page with keyset paging: the PagingQueryProvider builds each page's query and
 * the RowMapper maps the rows. The sort key values of the last row become the lower bound of the
 * next page. Each non-empty page goes to the enricher, and doRead serves the returned items one by
 * one, fetching the next page once they run out. doOpen must run before doRead, since it creates
 * the JdbcTemplate and resets all paging state.
 */
package com.obvefen.forms.insight.batch;

import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;
import com.obvefen.forms.insight.client.PageEnricher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.springframework.batch.item.database.PagingQueryProvider;
import org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.ClassUtils;

/**
 * Pages over a query like a JDBC paging reader, then runs the enricher's own queries on each page.
 * Every list the enricher makes of a page is handed out as one item, so the writer receives lists
 * of T.
 */
public class MultiQueryJdbcPagingItemReader<T> extends AbstractItemCountingItemStreamItemReader<T> {

    private DataSource dataSource;
    private int fetchSize;
    private int pageSize;
    private Map<String, Object> parameterValues = Collections.emptyMap();
    private PagingQueryProvider queryProvider;
    private RowMapper<T> rowMapper;
    private PageEnricher<T, List<T>> enricher;
    private JdbcQuotedIdentifierSupport quotedIdentifierSupport;

    private JdbcTemplate jdbcTemplate;
    private List<String> sortColumns;
    /**
     * Sort key values of the last row read, in sort key order; null until a page has returned
     * rows, which is what selects the first page query.
     */
    private List<Object> startAfterValues;
    /**
     * Set once a page comes back shorter than pageSize; after that no further query is run.
     */
    private boolean lastPage;
    private Iterator<?> items = Collections.emptyIterator();

    public MultiQueryJdbcPagingItemReader() {
        setName(ClassUtils.getShortName(MultiQueryJdbcPagingItemReader.class));
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Bound in key order, before the sort key values of the page that was read last.
     */
    public void setParameterValues(Map<String, Object> parameterValues) {
        this.parameterValues = parameterValues;
    }

    public void setQueryProvider(PagingQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }

    public void setRowMapper(RowMapper<T> rowMapper) {
        this.rowMapper = rowMapper;
    }

    public void setEnricher(PageEnricher<T, List<T>> enricher) {
        this.enricher = enricher;
    }

    public void setQuotedIdentifierSupport(JdbcQuotedIdentifierSupport quotedIdentifierSupport) {
        this.quotedIdentifierSupport = quotedIdentifierSupport;
    }

    @Override
    protected void doOpen() {
        jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.setFetchSize(fetchSize);
        // the result set knows a sort key column by its bare name
        sortColumns = new ArrayList<>();
        // The order of this key set must match the order of the provider's remaining pages
        // condition, because readPage binds these values positionally.
        for (String sortKey : queryProvider.getSortKeysWithoutAliases().keySet()) {
            sortColumns.add(quotedIdentifierSupport.unquoted(sortKey));
        }
        startAfterValues = null;
        lastPage = false;
        items = Collections.emptyIterator();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T doRead() {
        // Loops because a non-empty page may still enrich to no items; pages keep being read until
        // one yields items or a short page ends the input. A null return tells the base class the
        // input is exhausted.
        while (!items.hasNext() && !lastPage) {
            readPage();
        }
        return items.hasNext() ? (T) items.next() : null;
    }

    private void readPage() {
        // The TreeMap sorts the parameters by key, so the binding order is alphabetical whatever
        // map was given; keys b and a bind a first.
        List<Object> args = new ArrayList<>(new TreeMap<>(parameterValues).values());
        String sql;
        if (startAfterValues == null) {
            sql = queryProvider.generateFirstPageQuery(pageSize);
        } else {
            sql = queryProvider.generateRemainingPagesQuery(pageSize);
            // the condition repeats the keys before each one: (k1 > ?) OR (k1 = ? AND k2 > ?)
            for (int i = 0; i < startAfterValues.size(); i++) {
                // With two sort keys and last values v1, v2, this appends v1, then v1 and v2,
                // giving three arguments after the parameters.
                args.addAll(startAfterValues.subList(0, i + 1));
            }
        }
        // The mapper overwrites startAfterValues on every row, so after the query they hold the
        // last row's keys; an empty page leaves the previous values in place.
        List<T> page = jdbcTemplate.query(sql, (rs, rowNum) -> {
            List<Object> sortKeyValues = new ArrayList<>(sortColumns.size());
            for (String column : sortColumns) {
                sortKeyValues.add(rs.getObject(column));
            }
            startAfterValues = sortKeyValues;
            return rowMapper.mapRow(rs, rowNum);
        }, args.toArray());
        // A full page means more rows may follow, so an exactly divisible count costs one extra
        // empty query: 6 rows with pageSize 3 read pages of 3, 3 and 0.
        lastPage = page.size() < pageSize;
        // Empty pages skip the enricher entirely.
        items = page.isEmpty() ? Collections.emptyIterator() : enricher.enrich(page).iterator();
    }

    @Override
    protected void doClose() {
        // Only the buffered items are dropped; the next doOpen restarts paging from the first
        // page.
        items = Collections.emptyIterator();
    }
}
