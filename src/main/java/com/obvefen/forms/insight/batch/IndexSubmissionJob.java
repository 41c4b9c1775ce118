/*
 * Spring Batch configuration for a job that optionally deletes documents and then reads
 * submissions for indexing, with a fixed delay step at the end. A decider checks the "dq" job
 * parameter. When it is set, the flow runs the tenant-partitioned delete step and then etl;
 * otherwise it goes straight to etl. The etl step is partitioned by tenant and submitted-date
 * range. Each partition's execution context carries tenantId, startDate and endDate, which the
 * step-scoped reader and writer read. Items pass through in chunks of "rows", and the delay step
 * follows etl.
 */
package com.obvefen.forms.insight.batch;

import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;
import com.obvefen.forms.insight.client.SubmissionDAO;
import com.obvefen.forms.insight.client.SubmissionDocumentEnricher;
import com.obvefen.forms.insight.client.SubmissionRowMapper;
import com.obvefen.forms.insight.solr.SolrDocumentListWriter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.FlowJobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
import org.springframework.batch.core.step.builder.PartitionStepBuilder;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.database.Order;
import org.springframework.batch.item.database.support.SqlPagingQueryProviderFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.dao.OptimisticLockingFailureException;

@Configuration
public class IndexSubmissionJob {

    /**
     * Custom flow status returned by the decider when "dq" is present; the flow matches it by its
     * name "DELETE".
     */
    public static final FlowExecutionStatus DELETE = new FlowExecutionStatus("DELETE");

    /**
     * Used as the etl chunk size and as the reader's fetch and page size, so each chunk matches
     * one page.
     */
    @Value("${index.submission.batch.size}")
    private int rows;

    @Autowired
    private JobBuilderFactory jobs;

    @Autowired
    private StepBuilderFactory steps;

    @Autowired
    @Qualifier("jobTaskExecutor")
    private TaskExecutor taskExecutor;

    /**
     * No task executor is set here, so the delete partitions run on the builder's default
     * synchronous executor, one tenant after another. TenantPartitioner makes one partition per
     * tenant whatever gridSize is.
     */
    @Bean
    protected Step delete(@Qualifier("deleteSubmissionDocuments") Tasklet deleteSubmissionDocuments,
                          @Qualifier("indexPartitioner") TenantPartitioner partitioner,
                          @Value("${index.submission.thread.pool.size}") int gridSize) {
        return steps.get("delete.master")
                .partitioner("delete", partitioner)
                .gridSize(gridSize)
                .step(steps.get("delete")
                        .tasklet(deleteSubmissionDocuments).build())
                .build();
    }

    /**
     * Last step of the flow, run after etl. It gets index.submission.visibility.delay in
     * milliseconds, or 60000 when the property is unset.
     */
    @Bean
    protected Step delay(@Value("${index.submission.visibility.delay:60000}") long delay) {
        return steps.get("delay")
                .tasklet(new DelayTasklet(delay))
                .build();
    }

    @Bean
    public Job indexJob(Flow flow) {
        return jobs.get("indexSubmissions")
                .start(flow)
                .end()
                .build();
    }

    @Bean
    protected Flow flow(@Qualifier("delete") Step delete,
                        @Qualifier("etl") Step etl,
                        @Qualifier("delay") Step delay) {

        // Any non-null "dq", even an empty string, routes to DELETE. A missing one yields
        // COMPLETED, which the "*" transition below sends to etl.
        JobExecutionDecider decider = new JobExecutionDecider() {
            @Override
            public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
                return jobExecution.getJobParameters().getString("dq") == null ? FlowExecutionStatus.COMPLETED : DELETE;
            }
        };
        // Transitions: DELETE goes to delete and then etl; every other status from the decider
        // goes to etl directly. Both paths converge on etl, and then on delay.
        return new FlowBuilder<Flow>("indexer")
                .start(decider)
                .on(DELETE.getName()).to(delete).next(etl)
                .from(decider).on("*").to(etl)
                .from(etl).next(delay)
                .build();
    }


    /**
     * Partitions run on jobTaskExecutor, and each chunk holds "rows" items. The event listener
     * sits on the partition step, whose context carries the tenantId.
     * OptimisticLockingFailureException is skipped with no limit and no rollback, so a conflicting
     * write is logged and the partition keeps going instead of failing.
     */
    @Bean
    protected Step etl(MultiQueryJdbcPagingItemReader<SolrInputDocument> reader,
                       @Qualifier("submissionWriter") SolrDocumentListWriter<SolrInputDocument> writer,
                       SubmittedDatePartitioner partitioner,
                       SubmissionIndexEventListener stepExecutionListener,
                       @Value("${index.submission.thread.pool.size}") int gridSize) {
        // Each partition context from SubmittedDatePartitioner supplies the tenantId, startDate
        // and endDate bound into the step-scoped reader and writer below.
        return
            steps.get("etl.master")
                .partitioner("etl", partitioner)
                .gridSize(gridSize)
                .taskExecutor(taskExecutor)
                .step(steps.get("etl")
                        .<SolrInputDocument, SolrInputDocument>chunk(rows)
                        .reader(reader)
                        .writer(writer)
                        .faultTolerant()
                        .skip(OptimisticLockingFailureException.class)
                        .skipLimit(Integer.MAX_VALUE)
                        .noRollback(OptimisticLockingFailureException.class)
                        .listener(new ItemFailureLoggerListener())
                        .listener(stepExecutionListener)
                        .build())
                .build();

  }

    /**
     * Job-scoped so the 'tn' job parameter is resolved per job execution. A blank tenant makes the
     * partitioner list all tenants.
     */
    @Bean
    @JobScope
    protected TenantPartitioner indexPartitioner(@Value("#{jobParameters['tn']}") String tenant,
                                                 DataSource dataSource) {
        TenantPartitioner bean = new TenantPartitioner(tenant);
        bean.setDataSource(dataSource);
        return bean;
    }


    /**
     * The optional 'date' job parameter becomes a lower bound on submitteddate when the
     * partitioner computes each tenant's range.
     */
    @Bean
    @JobScope
    protected SubmittedDatePartitioner dataPartitioner(@Value("#{jobParameters['tn']}") String tenant,
                                                       @Value("#{jobParameters['date']}") Date date,
                                                       DataSource dataSource,
                                                       JdbcQuotedIdentifierSupport quotedIdentifierSupport) {
        SubmittedDatePartitioner bean = new SubmittedDatePartitioner(tenant, date);
        bean.setDataSource(dataSource);
        bean.setJdbcQuotedIdentifierSupport(quotedIdentifierSupport);
        return bean;
    }

    /**
     * Step-scoped, so each delete partition builds its own tasklet bound to that partition's
     * tenantId. The query and filters are the same for all partitions.
     */
    @Bean
    @StepScope
    protected Tasklet deleteSubmissionDocuments( @Value("#{jobParameters['dq']}") String query,
                                                 @Value("#{stepExecutionContext['tenantId']}") String tenantId,
                                                 @Value("#{jobParameters['owner']}") String ownerId,
                                                 @Value("#{jobParameters['app']}") String appId,
                                                 @Value("#{jobParameters['ft']}") String formTypeId,
                                                 SubmissionDAO submissionDAO) {
      return new DeleteSubmissionDocuments(submissionDAO, query, tenantId, ownerId, appId, formTypeId);
    }


    /**
     * Step-scoped: one writer per etl partition, fixed to that partition's tenant.
     */
    @Bean
    @StepScope
    protected SolrDocumentListWriter<SolrInputDocument> submissionWriter(@Value("#{stepExecutionContext['tenantId']}") String tenantId,
                                                                       SubmissionDAO submissionDAO) {
        return new SolrDocumentListWriter<SolrInputDocument>(tenantId, submissionDAO);
    }

    /**
     * Step-scoped, so each partition gets a reader whose bound values come from its own execution
     * context.
     */
    @Bean
    @StepScope
    public MultiQueryJdbcPagingItemReader<SolrInputDocument> reader(@Value("#{stepExecutionContext['tenantId']}") String tenantId,
                                                  @Value("#{stepExecutionContext['startDate']}") Date startDate,
                                                  @Value("#{stepExecutionContext['endDate']}") Date endDate,
                                                  @Value("#{jobParameters['owner']}") String ownerId,
                                                  @Value("#{jobParameters['app']}") String appId,
                                                  @Value("#{jobParameters['ft']}") String formTypeId,
                                                  DataSource dataSource,
                                                  SubmissionDocumentEnricher enricher,
                                                  JdbcQuotedIdentifierSupport quotedIdentifierSupport) {

        MultiQueryJdbcPagingItemReader<SolrInputDocument> bean = new MultiQueryJdbcPagingItemReader<>();
        bean.setDataSource(dataSource);
        bean.setFetchSize(rows);
        bean.setPageSize(rows);

        // The keys "0" to "5" sort in the same order as the ? placeholders in the where clause
        // built below. With only formTypeId given, the keys are 0, 1, 2 and 5, and the clause has
        // exactly four placeholders: tenant, start, end and form type.
        Map<String,Object> parameterValues = Maps.newHashMapWithExpectedSize(3);
        parameterValues.put("0", tenantId);
        parameterValues.put("1", startDate);
        parameterValues.put("2", endDate);

        // Each optional value is added only when its clause is added in queryProviderFactory,
        // since both test the same null checks.
        if (ownerId != null ) parameterValues.put("3", ownerId);
        if (appId != null ) parameterValues.put("4", appId);
        if (formTypeId != null ) parameterValues.put("5", formTypeId);

        bean.setParameterValues(parameterValues);

        // getObject inspects the data source to pick a database-specific paging provider and
        // declares a checked Exception. Wrapping it makes reader creation fail at step start.
        try {
            bean.setQueryProvider(queryProviderFactory(dataSource, quotedIdentifierSupport, ownerId, appId, formTypeId).getObject());
        } catch (Exception e) {
           throw new RuntimeException(e);
        }

        // SubmissionRowMapper turns rows into documents, and the enricher and quoting helper go to
        // the reader for its extra queries.
        bean.setRowMapper(new SubmissionRowMapper());
        bean.setEnricher(enricher);
        bean.setQuotedIdentifierSupport(quotedIdentifierSupport);

        return bean;
    }

    /**
     * ownerId, appId and formTypeId only decide which filter clauses appear here. Their values are
     * bound separately through the reader's parameter map.
     */
    private SqlPagingQueryProviderFactoryBean queryProviderFactory(DataSource dataSource, JdbcQuotedIdentifierSupport qi, String ownerId, String appId, String formTypeId) {
        SqlPagingQueryProviderFactoryBean bean = new SqlPagingQueryProviderFactoryBean();

        // Every identifier passes through qi so quoting follows the target database. Column lists
        // are prefixed with their table alias.
        bean.setSelectClause("select " + qi.quoted("submitteddate") + "," +
                             qi.quotedList("fs" , Arrays.asList("id","tenantid","formid","dtype","state","error","errordescription","currentactivityid","useridentifier",
                                                         "email","created","submitterid","submitterinfo","production","lockdate","lockuseridentifier","lockuserinfo")) + "," +
                             qi.quotedList("fst", Arrays.asList("formtypeid","formtypeversion","name", "ownerid","applicationid","applicationname")));

        // Joins each submission to its type row, which supplies the owner, application and form
        // type columns.
        bean.setFromClause("from " + qi.quoted("formsubmission") + " fs join " + qi.quoted("formsubmissiontype") + " fst on "
                + qi.quoted("fs", "formsubmissiontype_formtype_id") + "=" + qi.quoted("fst", "id"));

        // Selects one tenant's rows with start <= submitteddate < end, plus the optional filters.
        // The rows must have a formid, no deleted mark and no version. The subquery keeps only the
        // highest id among unversioned rows sharing a formid. For example, if a form has
        // unversioned rows 5 and 9, only row 9 is read.
        bean.setWhereClause("where " + qi.quoted("fs", "tenantid") + "= ?" + 
                " and " + qi.quoted("fs", "submitteddate") + ">= ?" +
                " and " + qi.quoted("fs", "submitteddate") + "< ?" +
                " and " + (ownerId == null ? "" : qi.quoted("fst", "ownerid") + "= ? and " ) +
                (appId    == null ? "" : qi.quoted("fst", "applicationid") + "= ? and " ) +
                (formTypeId == null ? "" : qi.quoted("fst", "formtypeid") + "= ? and ") +
                qi.quoted("fs", "formid") + " is not null"+
                " and " + qi.quoted("fs","deleted") + " is null" +
                " and " + qi.quoted("fs","version") + " is null" +
                " and " + qi.quoted("fs","id") + " = " + "(select max(" + qi.quoted("fs1", "id") + ") from " + qi.quoted("formsubmission")+ " fs1" +
                  " where " + qi.quoted("fs1", "formid") + " = " + qi.quoted("fs", "formid") +
                    " and " + qi.quoted("fs1", "version") + " is null)");

        // Pages are ordered and advanced by submitteddate, then by id among equal dates.
        bean.setSortKeys(ImmutableMap.of(qi.quoted("submitteddate"), Order.ASCENDING, qi.quoted("fs", "id"), Order.ASCENDING));

        // The factory needs the data source to detect the database type when getObject is called.
        bean.setDataSource(dataSource);
        return bean;
    }
}
