/*
 * Spring configuration that wires the Solr-backed data access beans. Submission indexing and
 * search share the submission client factory, while resource search uses the resource factory. All
 * of them point at the server URL from InsightProperties. Bean method parameters are resolved from
 * the application context, so the DocumentTypeDAOFactory, enricher and event listener must exist
 * there as beans.
 */
package com.obvefen.forms.insight.client;

import com.obvefen.forms.insight.InsightProperties;
import com.obvefen.forms.insight.JdbcQuotedIdentifierSupport;
import com.obvefen.forms.insight.SolrConfig;
import com.obvefen.forms.insight.batch.SubmissionIndexEventListener;
import com.obvefen.forms.insight.resource.ResourceIndexDAO;
import com.obvefen.forms.insight.solr.MulticoreSolrClientFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAspectJAutoProxy
@Import({SolrConfig.class})
public class SolrClientConfig {
  // Two client factories of the same type are injected by bean name, one for submissions and one
  // for resources.
  @Autowired @Qualifier("submissionClientFactory")
  private MulticoreSolrClientFactory submissionClientFactory; 
  @Autowired @Qualifier("resourceClientFactory")
  private MulticoreSolrClientFactory resourceClientFactory; 
  
  @Autowired
  private InsightProperties props;
  
  @Bean
  public SubmissionDAO submissionDAO(DataSource dataSource, SubmissionConverter submissionConverter,
                                     DocumentTypeDAOFactory documentTypeDAOFactory,
                                     SubmissionDocumentEnricher submissionEnricher,
                                     SubmissionIndexEventListener eventListener) {
    // The DAO is constructed with the submission factory, server URL and event listener. It then
    // receives its converter, nested-submissions flag, per-tenant type factory and enricher
    // through setters before being returned.
    SubmissionDAO bean = new SubmissionDAO(submissionClientFactory, props.getServerUrl(), eventListener);
    bean.setConverter(submissionConverter);
    bean.setNestedDocuments(props.isNestedSubmissions());
    bean.setDocumentTypeDAOFactory(documentTypeDAOFactory);
    bean.setEnricher(submissionEnricher);
    return bean;
  }

  @Bean
  public SubmissionSearchDAO submissionSearchDAO(DocumentTypeDAOFactory documentTypeDAOFactory, SubmissionIndexEventListener eventListener) {
    return new SubmissionSearchDAO(submissionClientFactory, documentTypeDAOFactory, props.getServerUrl(), eventListener);
  }
  @Bean
  public SubmissionDAOInterceptor interceptor() {
    // The interceptor receives the enabled flag from the properties once, when the bean is
    // created.
    return new SubmissionDAOInterceptor(props.isEnabled());
  }
  
  @Bean
  protected SubmissionConverter submissionConverter(DataSource dataSource,
                                                    JdbcQuotedIdentifierSupport quotedIdentifierSupport, 
                                                    DocumentTypeDAOFactory documentTypeDAOFactory) {
    SubmissionConverter bean = new SubmissionConverter(documentTypeDAOFactory);
    return bean;
  }
  
  @Bean
  public ResourceIndexDAO resourceSearchDAO() {
    // Resource search uses the resource client factory but the same server URL as submissions.
    return new ResourceIndexDAO(resourceClientFactory, props.getServerUrl());
  }
}
