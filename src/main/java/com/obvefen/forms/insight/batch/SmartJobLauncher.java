/*
 * Runs a Spring Batch job through a JobLauncher. When the job has an incrementer, it first asks
 * the JobExplorer for the parameters of the job's most recent execution. The incrementer's output
 * is compared key by key with those last parameters, and only the entries that are new or changed
 * are laid over the caller's parameters before the launch.
 */
package com.obvefen.forms.insight.batch;

import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersIncrementer;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobParametersNotFoundException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;

/**
 * Launches a job. A job with an incrementer gets a new instance each time: what the incrementer
 * changes in the last run's parameters is added to the given ones.
 */
public class SmartJobLauncher {

    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;

    public SmartJobLauncher(JobLauncher jobLauncher, JobExplorer jobExplorer) {
        this.jobLauncher = jobLauncher;
        this.jobExplorer = jobExplorer;
    }

    public JobExecution execute(Job job, JobParameters parameters) throws JobExecutionAlreadyRunningException,
            JobRestartException, JobInstanceAlreadyCompleteException, JobParametersInvalidException,
            JobParametersNotFoundException {
        JobParametersIncrementer incrementer = job.getJobParametersIncrementer();
        if (incrementer != null) {
            // Without an earlier run the incrementer starts from empty parameters, so on a first
            // launch every key it returns counts as changed.
            JobParameters last = lastParameters(job);
            JobParameters next = incrementer.getNext(last);
            if (next == null) {
                throw new JobParametersNotFoundException("No next parameters for job " + job.getName());
            }
            Map<String, JobParameter> merged = new HashMap<>(parameters.getParameters());
            next.getParameters().forEach((key, value) -> {
                // Keys the incrementer leaves equal to the last run are dropped, so filter values
                // from the previous launch do not leak into this one; a changed key overrides a
                // caller key of the same name. Last {run.id=4, tn=t1}, next {run.id=5, tn=t1} and
                // caller {tn=t2} give {run.id=5, tn=t2}.
                if (!value.equals(last.getParameters().get(key))) {
                    merged.put(key, value);
                }
            });
            parameters = new JobParameters(merged);
        }
        // Without an incrementer the caller's parameters pass through unchanged, so relaunching a
        // completed instance with equal parameters fails in the launcher with
        // JobInstanceAlreadyCompleteException.
        return jobLauncher.run(job, parameters);
    }

    private JobParameters lastParameters(Job job) {
        JobInstance instance = jobExplorer.getLastJobInstance(job.getName());
        // The last instance may have no execution recorded; both nulls fall back to empty
        // parameters.
        JobExecution execution = instance == null ? null : jobExplorer.getLastJobExecution(instance);
        return execution == null ? new JobParameters() : execution.getJobParameters();
    }
}
