/*
 * Hands out a single shared SolrClient while making sure the named core exists on the server. The
 * first request for a core name asks the CoreAdmin API for its status and creates it from the
 * configured config set if it is missing. Names already handled are cached, so later calls skip
 * the server round trip until removeSolrClient or clear drops them, after which the next call
 * checks again. close shuts the shared client.
 */
package com.obvefen.forms.insight.solr;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;

public class MulticoreSolrClientFactory {

	private SolrClient solrClient;

	private String configSet;

	/**
	 * Only key presence matters; the stored value is always true.
	 */
	private ConcurrentHashMap<String, Boolean> cores = new ConcurrentHashMap<>();

	protected MulticoreSolrClientFactory() {
	}

	public MulticoreSolrClientFactory(SolrClient solrClient, String configSet) {
		this.solrClient = solrClient;
		this.configSet = configSet;
	}

	public SolrClient getSolrClient(String core) {
		// computeIfAbsent runs the check-and-create at most once per name while it is cached; if
		// coreExists or newCore throws, no entry is stored and the next call retries.
		cores.computeIfAbsent(core, k -> {
			if (!coreExists(core)) {
				newCore(core, configSet);
			}
			return true;
		});
		return solrClient;
	}

	public void removeSolrClient(String core) {
		cores.remove(core);
	}

	private boolean coreExists(String core) {
		try {
			CoreAdminResponse status = CoreAdminRequest.getStatus(core, solrClient);
			// An unknown core comes back with an empty status entry, giving false.
			return status.getCoreStatus(core).size() > 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void newCore(String core, String configSet) {
		CoreAdminRequest.Create create = new CoreAdminRequest.Create();
		create.setCoreName(core);
		create.setConfigSet(configSet);
		// The new core is created as transient and is not loaded on startup.
		create.setIsLoadOnStartup(false);
		create.setIsTransient(true);
		try {
			create.process(solrClient);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void clear() {
		cores.clear();
	}

	public void close() {
		try {
			solrClient.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
