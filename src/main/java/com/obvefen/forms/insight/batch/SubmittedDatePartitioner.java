/*
 * Builds etl partitions by grouping a tenant's non-deleted submissions and reading each tenant's
 * count and earliest and latest submitteddate. Each tenant row then becomes one execution context
 * holding tenantId, startDate and endDate, which the step-scoped reader binds. The tenant and
 * optional date come from job parameters. The data source and quoting helper must be set before
 * partition runs.
 */
package com.obvefen.forms.insight.batch;

import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.partition.support.Partitioner;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class SubmittedDatePartitioner implements Partitioner {


    private String tenant;
    private Date date;
    private NamedParameterJdbcTemplate jdbcTemplate;
    private JdbcQuotedIdentifierSupport qi;

    /**
     * This instance is only used as the RowMapper. Every mapped row is a new SubmissionStats.
     */
    private SubmissionStats mapper = new SubmissionStats();

    public SubmittedDatePartitioner(String tenant, Date date) {
        this.tenant = tenant;
        this.date = date;
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public void setJdbcQuotedIdentifierSupport(JdbcQuotedIdentifierSupport qi) {
        this.qi = qi;
    }

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        // A blank tenant turns the filter into "<> :tn" with "d" as the value, so every other
        // tenant is grouped. A given tenant turns it into "= :tn".
        StringBuilder query = new StringBuilder("select count(*) as total, min(").append(qi.quoted("submitteddate")).append(") as startdt, max(").append(qi.quoted("submitteddate")).append(") as enddt, ")
                .append(qi.quoted("tenantid")).append(" from ").append(qi.quoted("formsubmission")).append(" where ")
                .append(qi.quoted("tenantid")).append(StringUtils.isBlank(tenant) ? " <> :tn" : " = :tn" )
                .append(" and ").append(qi.quoted("deleted")).append(" is null");

        Map<String,Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("tn", StringUtils.isBlank(tenant) ? "d" : tenant);
        // With a date, the minimum found, and so each partition's startDate, is on or after that
        // date.
        if (date != null) {
            query.append(" and ").append(qi.quoted("submitteddate")).append(" >= :date");
            params.put("date", date);
        }
        query.append(" group by ").append(qi.quoted("tenantid"));

        // Grouping by tenantid yields one row per tenant that has matching submissions. No rows
        // gives an empty map, and so no etl partitions.
        List<SubmissionStats> stats = jdbcTemplate.query(query.toString(), params, mapper);
        Map<String,ExecutionContext> result = new HashMap<String,ExecutionContext>();
        for (SubmissionStats stat : stats) {
            // The count passed is 1, so each tenant gets exactly one partition whatever gridSize
            // is.
            partition(stat, 1, result);
        }
        return result;
    }

    /**
     * Holds one result row: the tenant, its submission count, and the min and max submitteddate.
     */
    private class SubmissionStats implements RowMapper<SubmissionStats> {
        public String tenantId;
        public int size;
        public Timestamp startDate;
        public Timestamp endDate;

        @Override
        public SubmissionStats mapRow(ResultSet rs, int rowNum) throws SQLException {
            SubmissionStats row = new SubmissionStats();
            row.size = rs.getInt("total");
            row.startDate = rs.getTimestamp("startdt");
            row.endDate = rs.getTimestamp("enddt");
            row.tenantId = rs.getString("tenantid");

            return row;
        }
    }

    /**
     * Splits a tenant's span into equal slices. With partitions of 1, interval is end minus start,
     * and the single slice runs from the minimum to the maximum plus 1 ms. The reader's "< ?" end
     * bound therefore still includes the latest submission. A tenant "t1" is stored under the key
     * "t11".
     */
    private void partition(SubmissionStats stat, int partitions, Map<String,ExecutionContext> steps) {
        long interval =  (stat.endDate.getTime() - stat.startDate.getTime()) / partitions;
        long time = stat.startDate.getTime();
        for (int i=1; i <= partitions; i++) {
            ExecutionContext ec = new ExecutionContext();
            ec.putString("tenantId", stat.tenantId);
            ec.put("startDate", new Timestamp(time));
            // The last slice ends at max plus 1 ms rather than at start plus the summed intervals.
            // This means rounding in the integer division never drops the newest rows.
            time = i == partitions ? stat.endDate.getTime() + 1 : time + interval;
            ec.put("endDate", new Timestamp(time));
            steps.put(stat.tenantId + i, ec);
        }
    }
}
