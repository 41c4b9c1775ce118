/*
 * Records, per tenant, the most recent StepExecution of steps whose context holds a tenantId,
 * updating it before and after each step. Callers then ask whether a tenant's run is still going.
 * A single listener instance is shared by partitions running on several threads.
 */
package com.obvefen.forms.insight.batch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.listener.StepExecutionListenerSupport;

public class SubmissionIndexEventListener extends StepExecutionListenerSupport {

    /**
     * A concurrent map because partitions on jobTaskExecutor call beforeStep and afterStep at the
     * same time. Each tenant maps to its latest StepExecution.
     */
    private final Map<String,StepExecution> state = new ConcurrentHashMap<String, StepExecution>();

    public SubmissionIndexEventListener() {
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        setState(stepExecution);
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        setState(stepExecution);
        // The support class returns null, which leaves the step's own exit status in place.
        return super.afterStep(stepExecution);
    }

    private void setState(StepExecution stepExecution) {
        // Steps without a tenantId in their context, such as the master step, are not tracked.
        if (stepExecution.getExecutionContext().containsKey("tenantId")) {
            state.put(stepExecution.getExecutionContext().getString("tenantId"), stepExecution);
        }
    }

    /**
     * False for a tenant never seen. Otherwise true for any exit code other than COMPLETED:
     * EXECUTING between beforeStep and afterStep, and also FAILED or STOPPED afterwards.
     */
    public boolean isRefreshing(String tenantId) {
        return state.containsKey(tenantId) && !ExitStatus.COMPLETED.getExitCode().equals(state.get(tenantId).getExitStatus().getExitCode());
    }
}
