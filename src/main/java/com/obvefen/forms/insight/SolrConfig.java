/*
 * Spring configuration that wires the insight module and imports the two job configurations. It
 * declares the property defaults, the settings bean, one Solr client factory per core family, the
 * JDBC helpers, the submission enricher and the shared batch beans. Settings flow from the
 * placeholders into InsightProperties, whose URL and nested flag reach the clients and the
 * enricher. The host must register a DataSource bean before refresh, as TestInsight does. The
 * identifier support opens a connection while it is created, so the database must be reachable at
 * startup.
 */
package com.obvefen.forms.insight;

import com.obvefen.billing.database.DBDialect;
import com.obvefen.forms.insight.batch.IndexSubmissionJob;
import com.obvefen.forms.insight.batch.SmartJobLauncher;
import com.obvefen.forms.insight.batch.SubmissionIndexEventListener;
import com.obvefen.forms.insight.client.DocumentTypeDAOFactory;
import com.obvefen.forms.insight.client.SubmissionDocumentEnricher;
import com.obvefen.forms.insight.resource.IndexResourceJob;
import com.obvefen.forms.insight.resource.ResourceJobDAO;
import com.obvefen.forms.insight.solr.MulticoreSolrClientFactory;

import javax.sql.DataSource;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * The module's infrastructure: Solr clients, the batch jobs and the beans they share. The host
 * supplies the DataSource; its own properties override the defaults in insight.properties.
 */
@Configuration
@EnableBatchProcessing
@Import({IndexSubmissionJob.class, IndexResourceJob.class})
public class SolrConfig {

  // Static so it is registered before other bean definitions are processed and can resolve their
  // @Value placeholders. It only fills gaps: keys in the environment's own sources are searched
  // before the insight.properties defaults.
  @Bean
  public static PropertySourcesPlaceholderConfigurer insightDefaults() {
    PropertySourcesPlaceholderConfigurer bean = new PropertySourcesPlaceholderConfigurer();
    bean.setLocation(new ClassPathResource("insight.properties"));
    return bean;
  }

  @Bean
  public InsightProperties insightProperties() {
    return new InsightProperties();
  }

  // Each factory gets its own HttpSolrClient to the same server URL, and close releases it at
  // context shutdown; the two factories differ only in the name given, submission or resource.
  @Bean(destroyMethod = "close")
  public MulticoreSolrClientFactory submissionClientFactory(InsightProperties props) {
    return new MulticoreSolrClientFactory(new HttpSolrClient.Builder(props.getServerUrl()).build(), "submission");
  }

  @Bean(destroyMethod = "close")
  public MulticoreSolrClientFactory resourceClientFactory(InsightProperties props) {
    return new MulticoreSolrClientFactory(new HttpSolrClient.Builder(props.getServerUrl()).build(), "resource");
  }

  @Bean
  public RestTemplate restTemplate() {
    return new RestTemplate();
  }

  @Bean
  public JdbcQuotedIdentifierSupport quotedIdentifierSupport(DataSource dataSource) {
    return new JdbcQuotedIdentifierSupport(dataSource);
  }

  @Bean
  public DocumentTypeDAOFactory documentTypeDAOFactory(DataSource dataSource, JdbcQuotedIdentifierSupport qi) {
    return new DocumentTypeDAOFactory(dataSource, qi);
  }

  @Bean
  public SubmissionDocumentEnricher submissionEnricher(DataSource dataSource, JdbcQuotedIdentifierSupport qi,
      DocumentTypeDAOFactory documentTypeDAOFactory, InsightProperties props, @Value("${insight.db.dialect}") DBDialect dialect) {
    // The enricher reads the same DataSource as the rest of the module; the dialect comes from
    // insight.db.dialect, converted to DBDialect by Spring's type conversion.
    SubmissionDocumentEnricher bean = new SubmissionDocumentEnricher(dataSource);
    bean.setQi(qi);
    bean.setDocumentTypeDAOFactory(documentTypeDAOFactory);
    bean.setDbDialect(dialect);
    // tasks are nested in their instance exactly when the submission DAO writes nested documents
    bean.setNested(props.isNestedSubmissions());
    return bean;
  }

  @Bean
  public SubmissionIndexEventListener submissionIndexEventListener() {
    return new SubmissionIndexEventListener();
  }

  // Core and max sizes are equal, so the pool never grows past index.submission.thread.pool.size
  // threads; with the executor's default unbounded queue, extra tasks wait rather than start
  // threads.
  @Bean
  public TaskExecutor jobTaskExecutor(@Value("${index.submission.thread.pool.size}") int threads) {
    ThreadPoolTaskExecutor bean = new ThreadPoolTaskExecutor();
    bean.setCorePoolSize(threads);
    bean.setMaxPoolSize(threads);
    bean.setThreadNamePrefix("insight-");
    return bean;
  }

  // Wraps the launcher and explorer that @EnableBatchProcessing provides, so jobs with an
  // incrementer get fresh parameters on each launch.
  @Bean
  public SmartJobLauncher smartJobLauncher(JobLauncher jobLauncher, JobExplorer jobExplorer) {
    return new SmartJobLauncher(jobLauncher, jobExplorer);
  }

  // The qualifier picks the job bean named indexResource from the imported configurations;
  // ResourceJobDAO launches it through the smart launcher.
  @Bean
  public ResourceJobDAO resourceJobDAO(SmartJobLauncher smartJobLauncher, @Qualifier("indexResource") Job indexResource) {
    return new ResourceJobDAO(smartJobLauncher, indexResource);
  }
}
