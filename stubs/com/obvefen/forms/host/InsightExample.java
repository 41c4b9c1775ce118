package com.obvefen.forms.host;

import com.obvefen.forms.insight.batch.SmartJobLauncher;
import com.obvefen.forms.insight.client.SolrClientConfig;
import com.obvefen.forms.insight.resource.ResourceJobDAO;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Stand-in for the host program: it supplies the forms database, builds the module's context from
 * SolrClientConfig, runs indexResources and indexSubmissions and prints each job's status.
 * Arguments: tn=, date=yyyy-MM-dd, dq=, owner=, app=, ft=. -Dforms.jdbc.url names the database
 * (default an H2 file under target/); a new one gets the schema and the script -Dforms.data.
 */
public class InsightExample {

  public static void main(String[] args) throws Exception {
    DataSource dataSource = new DriverManagerDataSource(
        System.getProperty("forms.jdbc.url", "jdbc:h2:file:./target/forms/db;DATABASE_TO_LOWER=TRUE"));
    if (!hasSchema(dataSource)) {
      createSchema(dataSource, System.getProperty("forms.data"));
    }
    JobParametersBuilder parameters = new JobParametersBuilder();
    for (String arg : args) {
      String[] pair = arg.split("=", 2);
      if (pair[0].equals("date")) {
        parameters.addDate("date", Date.from(LocalDate.parse(pair[1]).atStartOfDay(ZoneOffset.UTC).toInstant()));
      } else {
        parameters.addString(pair[0], pair[1]);
      }
    }
    try (AnnotationConfigApplicationContext context = start(dataSource)) {
      String tenant = parameters.toJobParameters().getString("tn");
      ResourceJobDAO resources = context.getBean(ResourceJobDAO.class);
      Long id = tenant == null ? resources.loadAll() : resources.loadTenant(tenant);
      System.out.println("indexResources: " + context.getBean(JobExplorer.class).getJobExecution(id).getStatus());
      Job job = context.getBean("indexJob", Job.class);
      System.out.println("indexSubmissions: " + context.getBean(SmartJobLauncher.class).execute(job, parameters.toJobParameters()).getStatus());
    }
  }

  /** The module's context as a host builds it: its own DataSource and SolrClientConfig. */
  public static AnnotationConfigApplicationContext start(DataSource dataSource) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(DataSource.class, () -> dataSource);
    context.register(SolrClientConfig.class);
    context.refresh();
    return context;
  }

  /** The forms tables, Spring Batch's tables, then the given data script, if any. */
  public static void createSchema(DataSource dataSource, String dataScript) {
    ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("forms-schema.sql"),
        new ClassPathResource("org/springframework/batch/core/schema-h2.sql"));
    if (dataScript != null) {
      populator.addScript(new DefaultResourceLoader().getResource(dataScript));
    }
    populator.execute(dataSource);
  }

  private static boolean hasSchema(DataSource dataSource) {
    try {
      new JdbcTemplate(dataSource).queryForObject("select count(*) from tenants", Integer.class);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
