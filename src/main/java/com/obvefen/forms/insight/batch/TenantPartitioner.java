/*
 * Builds one partition per tenant for the delete step. Each context carries the tenant id under
 * "tenantId", which the step-scoped delete tasklet reads. A blank tenant job parameter lists every
 * tenant in the tenants table except "d"; otherwise only the given tenant is used. gridSize is
 * never consulted, and an empty tenant list yields no partitions.
 */
package com.obvefen.forms.insight.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.partition.support.Partitioner;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;

public class TenantPartitioner implements Partitioner {


    private String tenant;
    private JdbcOperations jdbcTemplate;

    /**
     * Same key that the step-scoped beans read through stepExecutionContext['tenantId'].
     */
    public static final String KEY = "tenantId";

    public TenantPartitioner(String tenant) {
        this.tenant = tenant;
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        List<String> tenantIds = null;
        if (StringUtils.isBlank(tenant)) {
            tenantIds = jdbcTemplate.queryForList("select tenant from tenants where tenant <> 'd'", String.class);
        }
        else {
            tenantIds = new ArrayList<String>(1);
            tenantIds.add(tenant);
        }
        Map<String, ExecutionContext> result = new HashMap<String, ExecutionContext>();

        for (String tenantId : tenantIds) {
            ExecutionContext value = new ExecutionContext();
            value.putString(KEY, tenantId);
            // The tenant id doubles as the partition name, so a tenant listed twice produces a
            // single partition.
            result.put(tenantId, value);
        }
        return result;
    }
}
