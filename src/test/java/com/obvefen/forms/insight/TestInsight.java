/*
 * A test fixture built once in a static initializer, in a fixed order: it starts an embedded Solr,
 * loads the schema and data into H2, builds the context, then runs the resource job and the
 * submission job. Tests read the outcomes through the public constants and reach beans, documents
 * and further job runs through the static helpers. Any startup failure surfaces as
 * ExceptionInInitializerError, and every later use of the class then fails.
 */
package com.obvefen.forms.insight;

import com.obvefen.forms.host.InsightExample;
import com.obvefen.forms.host.SolrServer;
import com.obvefen.forms.insight.batch.SmartJobLauncher;
import com.obvefen.forms.insight.client.SolrClientConfig;
import com.obvefen.forms.insight.resource.ResourceJobDAO;
import com.obvefen.forms.insight.solr.SolrDAOSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.common.SolrDocument;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The module as a host joins it, shared by the tests: the stubs' Solr on a free loopback port, an
 * in-memory forms database with the shipped schema and forms-data.sql, and a context built from
 * SolrClientConfig in which both jobs have run once for every tenant.
 */
public final class TestInsight {

  /**
   * Created before the static block runs, because schema loading and every context built later use
   * this one instance.
   */
  public static final ProbedDataSource DATA_SOURCE = new ProbedDataSource();

  private static final String SOLR_URL;
  public static final AnnotationConfigApplicationContext CONTEXT;
  public static final JobExecution RESOURCE_RUN;
  public static final JobExecution SUBMISSION_RUN;

  static {
    try {
      // The port read back on the next line is the one the server actually bound; its data lives
      // in a fresh temporary folder under target.
      JettySolrRunner solr = SolrServer.start(Files.createTempDirectory(Paths.get("target"), "solr"), 0);
      SOLR_URL = "http://127.0.0.1:" + solr.getLocalPort() + "/solr";
      InsightExample.createSchema(DATA_SOURCE, "classpath:forms-data.sql");
      // The schema is loaded before the context is built, so the jobs run below find their tables
      // and rows.
      CONTEXT = context(true);
      // A JVM shutdown hook, since the fixture outlives any one test class; the context closes
      // first, and a failure stopping Solr is ignored.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        CONTEXT.close();
        try {
          solr.stop();
        } catch (Exception ignored) {
        }
      }));
      // loadAll returns an execution id, which the explorer turns into the JobExecution.
      RESOURCE_RUN = bean(JobExplorer.class).getJobExecution(bean(ResourceJobDAO.class).loadAll());
      SUBMISSION_RUN = runSubmissions(new JobParameters());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private TestInsight() {
  }

  /** The forms database; probe runs whenever the module takes a connection. */
  public static final class ProbedDataSource extends DriverManagerDataSource {
    /**
     * Static and volatile so a test can swap it from its own thread and the batch worker threads
     * see the new value; the default does nothing.
     */
    public static volatile Runnable probe = () -> { };

    ProbedDataSource() {
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, and
      // DATABASE_TO_LOWER folds unquoted names to lower case, matching the quoted lower case
      // identifiers.
      super("jdbc:h2:mem:forms;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
    }

    @Override
    public Connection getConnection() throws SQLException {
      probe.run();
      return super.getConnection();
    }
  }

  public static AnnotationConfigApplicationContext context(boolean enabled) {
    return context(SOLR_URL, enabled, false);
  }

  public static AnnotationConfigApplicationContext context(String solrUrl, boolean enabled, boolean nested) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // addFirst puts these host values ahead of every other source, including the
    // insight.properties defaults; batch sizes of 3 and 2 spread the test data over several pages.
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("host", Map.of(
        "insight.solr.url", solrUrl, "insight.enabled", enabled, "insight.submissions.nested", nested, "index.submission.batch.size", 3,
        "index.resource.batch.size", 2, "index.submission.thread.pool.size", 2,
        "index.submission.visibility.delay", 1200)));
    // The DataSource is registered before the configuration class, the way a host must supply it.
    context.registerBean(DataSource.class, () -> DATA_SOURCE);
    context.register(SolrClientConfig.class);
    context.refresh();
    return context;
  }

  public static <T> T bean(Class<T> type) {
    return CONTEXT.getBean(type);
  }

  /** Every document of the tenant's core by id, after a commit. */
  public static Map<String, SolrDocument> documents(SolrDAOSupport dao, String tenant) {
    // Commits first because the writes leave commits to the core, so documents would otherwise not
    // be visible; at most 100 rows are read, and a duplicate id would make toMap throw.
    dao.commit(tenant);
    return dao.search(new SolrQuery("*:*").setRows(100), tenant).getResults().stream()
        .collect(Collectors.toMap(doc -> (String) doc.getFieldValue("id"), Function.identity()));
  }

  public static JobExecution runSubmissions(JobParameters parameters) throws Exception {
    return runSubmissions(CONTEXT, parameters);
  }

  public static JobExecution runSubmissions(ApplicationContext context, JobParameters parameters) throws Exception {
    // Looks the job up by the bean name indexJob in the given context, so a test can run it
    // against a context built with other settings.
    return context.getBean(SmartJobLauncher.class).execute(context.getBean("indexJob", Job.class), parameters);
  }
}
