/*
 * Launches the resource index job through SmartJobLauncher and returns the new job execution id.
 * Whole-index runs and single-tenant runs differ only in the tn parameter, which the job's
 * partitioner reads.
 */
package com.obvefen.forms.insight.resource;

import com.obvefen.forms.insight.batch.SmartJobLauncher;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.launch.JobParametersNotFoundException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;

public class ResourceJobDAO {
  private SmartJobLauncher jobLauncher;
  private Job indexJob;

  public ResourceJobDAO(SmartJobLauncher jobLauncher, Job job) {
    this.jobLauncher = jobLauncher;
    this.indexJob = job;
  }

  /* Indexes all resources. */
  public Long loadAll() {
    // Without a tn parameter, the partitioner receives a null tenant.
    return execute(new JobParametersBuilder());
  }

  /* Indexes all resources in the tenant. */
  public Long loadTenant(String tenantId) {
    return execute(new JobParametersBuilder().addString("tn", tenantId));
  }

  private Long execute(JobParametersBuilder params) {
    try {
      return jobLauncher.execute(indexJob, params.toJobParameters()).getId();
    } catch (JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException | JobParametersInvalidException | JobParametersNotFoundException e) {
      // Launch failures, such as an execution that is already running, surface as
      // IllegalStateException wrapping the cause.
      throw new IllegalStateException(e);
    }
  }
}
