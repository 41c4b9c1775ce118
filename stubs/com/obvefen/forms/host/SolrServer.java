package com.obvefen.forms.host;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Stand-in for the platform's Solr server: the real Solr 8.11 from solr-core, on 127.0.0.1, with
 * a Solr home that holds the module's config sets (solr/configsets on the class path).
 * main: -Dsolr.port (default 8983), -Dsolr.home (default target/solr).
 */
public class SolrServer {

  private static final String CONFIG_SETS = "solr/configsets/";

  public static JettySolrRunner start(Path home, int port) throws Exception {
    for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:" + CONFIG_SETS + "*/conf/*")) {
      String url = resource.getURL().toString();
      Path target = home.resolve("configsets").resolve(url.substring(url.lastIndexOf(CONFIG_SETS) + CONFIG_SETS.length()));
      Files.createDirectories(target.getParent());
      try (InputStream in = resource.getInputStream()) {
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    if (!Files.exists(home.resolve("solr.xml"))) {
      Files.write(home.resolve("solr.xml"), "<solr/>".getBytes());
    }
    JettySolrRunner solr = new JettySolrRunner(home.toAbsolutePath().toString(),
        JettyConfig.builder().setHost("127.0.0.1").setPort(port).setContext("/solr").build());
    solr.start();
    return solr;
  }

  public static void main(String[] args) throws Exception {
    JettySolrRunner solr = start(Paths.get(System.getProperty("solr.home", "target/solr")), Integer.getInteger("solr.port", 8983));
    System.out.println("Solr is running at " + solr.getBaseUrl());
    Thread.currentThread().join();
  }
}
