/*
 * A batch step body that sleeps for a fixed number of milliseconds and then reports FINISHED, so
 * the step runs exactly once.
 */
package com.obvefen.forms.insight.batch;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Waits the given milliseconds, then finishes.
 */
public class DelayTasklet implements Tasklet {

    private final long delay;

    public DelayTasklet(long delay) {
        this.delay = delay;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        // An interrupt ends the sleep with InterruptedException, which leaves execute and fails
        // the step.
        Thread.sleep(delay);
        return RepeatStatus.FINISHED;
    }
}
