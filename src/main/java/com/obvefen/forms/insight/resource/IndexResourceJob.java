/*
 * Defines the Spring Batch job that rebuilds the resource search index tenant by tenant. The job
 * first runs a partitioned step that clears each tenant's index through ResourceIndexDAO. It then
 * runs a partitioned step that pages resource rows out of the database, maps them to Solr
 * documents, drops empty ones and writes the rest with SolrDocumentWriter. Both steps split their
 * work with the same job-scoped TenantPartitioner. Every step-scoped bean reads its tenant id from
 * the partition's step execution context, so each partition handles one tenant.
 */
package com.obvefen.forms.insight.resource;

import com.obvefen.forms.insight.batch.ItemFailureLoggerListener;
import com.obvefen.forms.insight.batch.TenantPartitioner;
import com.obvefen.forms.insight.solr.SolrDocumentWriter;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.batch.core.step.tasklet.MethodInvokingTaskletAdapter;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.database.JdbcPagingItemReader;
import org.springframework.batch.item.database.support.SqlPagingQueryProviderFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;

@Configuration
public class IndexResourceJob {
  /**
   * Chunk size of the etl step and also the page and fetch size of the reader, so a chunk spans
   * one page of rows.
   */
  @Value("${index.resource.batch.size}")
  private int rows;

  @Autowired
  private JobBuilderFactory jobs;
  @Autowired
  private StepBuilderFactory steps;
  @Autowired
  @Qualifier("jobTaskExecutor")
  private TaskExecutor taskExecutor;

  @Bean
  public Job indexResource(@Qualifier("deleteResource") Step delete, @Qualifier("etlResource") Step etl) {
    // Delete runs before etl so a tenant's old documents are gone before it is re-indexed; the
    // RunIdIncrementer gives launchers that ask the job for its next parameters a fresh run id.
    return jobs.get("indexResources").incrementer(new RunIdIncrementer()).start(delete).next(etl).build();
  }

  @Bean
  protected Step deleteResource(@Qualifier("deleteResourceDocuments") Tasklet deleteResourceDocuments, @Qualifier("resourcePartitioner") TenantPartitioner partitioner, //
      @Value("${index.submission.thread.pool.size}") int gridSize) {
    // Unlike etl, no task executor is set on this master step, and the grid size reuses the
    // submission thread pool size property.
    return steps.get("deleteResource.master").partitioner("deleteResource", partitioner).gridSize(gridSize).step(steps.get("deleteResource").tasklet(deleteResourceDocuments).build()).build();
  }

  @Bean
  @StepScope
  protected Tasklet deleteResourceDocuments(@Value("#{stepExecutionContext['tenantId']}") String tenantId, ResourceIndexDAO dao) {
    MethodInvokingTaskletAdapter bean = new MethodInvokingTaskletAdapter();
    bean.setTargetObject(dao);
    // The method is looked up by name at run time, so renaming deleteCore breaks this step only
    // when it executes; the tenant id is its single argument.
    bean.setTargetMethod("deleteCore");
    bean.setArguments(new Object[] { tenantId });
    return bean;
  }

  @Bean
  protected Step etlResource(JdbcPagingItemReader<SolrInputDocument> reader, SolrDocumentWriter writer, @Qualifier("resourcePartitioner") TenantPartitioner partitioner, //
      @Value("${index.submission.thread.pool.size}") int gridSize) {
    // Partitions run on jobTaskExecutor, so tenants are indexed in parallel; within a partition
    // each chunk is read, passed through ResourceRowFilter, then written, and item failures are
    // reported to ItemFailureLoggerListener.
    return steps.get("etl.master").partitioner("etl", partitioner).gridSize(gridSize).taskExecutor(taskExecutor).step(steps.get("etl").<SolrInputDocument, SolrInputDocument>chunk(rows).reader(reader)
        .writer(writer).processor(new ResourceRowFilter()).listener(new ItemFailureLoggerListener()).build()).build();
  }

  @Bean
  @JobScope
  protected TenantPartitioner resourcePartitioner(@Value("#{jobParameters['tn']}") String tenant, DataSource dataSource) {
    // Job scope builds one partitioner per job execution, shared by both steps; tenant is null
    // when the job is launched without a tn parameter.
    TenantPartitioner bean = new TenantPartitioner(tenant);
    bean.setDataSource(dataSource);
    return bean;
  }

  @Bean
  @StepScope
  public JdbcPagingItemReader<SolrInputDocument> resourceReader(@Value("#{stepExecutionContext['tenantId']}") String tenantId, DataSource dataSource) {
    JdbcPagingItemReader<SolrInputDocument> bean = new JdbcPagingItemReader<>();
    bean.setDataSource(dataSource);
    bean.setFetchSize(rows);
    bean.setPageSize(rows);
    // Example: tenant t1 gives patterns such as /users/t1/%.formtype, and since % also spans
    // slashes, deeper paths under the tenant match as well.
    Map<String, Object> parameterValues = Maps.newHashMapWithExpectedSize(3);
    // the user name is not known, so any user below the tenant is matched with %
    parameterValues.put("appPath", "/users/" + tenantId + "/%.application");
    parameterValues.put("flowPath", "/users/" + tenantId + "/%.flowtype");
    parameterValues.put("formPath", "/users/" + tenantId + "/%.formtype");
    bean.setParameterValues(parameterValues);
    SqlPagingQueryProviderFactoryBean queryProvider = new SqlPagingQueryProviderFactoryBean();
    queryProvider.setSelectClause("select *");
    queryProvider.setFromClause("from resources");
    queryProvider.setWhereClause("where path like :appPath or path like :flowPath or path like :formPath");
    // The paging provider needs a unique sort key to start each page after the last rid read;
    // without it the provider cannot be built.
    queryProvider.setSortKey("rid");
    queryProvider.setDataSource(dataSource);
    try {
      // getObject declares a checked Exception, so it is rethrown unchecked to keep the bean
      // method's signature plain.
      bean.setQueryProvider(queryProvider.getObject());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    bean.setRowMapper(new ResourceRowMapper());
    return bean;
  }

  @Bean
  @StepScope
  protected SolrDocumentWriter writer(@Value("#{stepExecutionContext['tenantId']}") String tenantId, ResourceIndexDAO dao) {
    // Step scoped so each partition's writer targets its own tenant through the shared DAO.
    return new SolrDocumentWriter(tenantId, dao);
  }
}
