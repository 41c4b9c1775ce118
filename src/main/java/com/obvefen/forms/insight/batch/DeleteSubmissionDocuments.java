/*
 * A tasklet that clears one tenant's submission documents through SubmissionDAO in a single pass,
 * returning FINISHED so the step runs once. It chooses between a delete by owner, application and
 * form type and a delete by Solr query, based on the values it was built with.
 */
package com.obvefen.forms.insight.batch;

import com.obvefen.forms.insight.client.SubmissionDAO;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Deletes one tenant's submission documents before they are indexed again: those of the given
 * owner, application or form type when one is given, else those the Solr query matches.
 */
public class DeleteSubmissionDocuments implements Tasklet {

    private final SubmissionDAO submissionDAO;
    private final String query;
    private final String tenantId;
    private final String ownerId;
    private final String appId;
    private final String formTypeId;

    public DeleteSubmissionDocuments(SubmissionDAO submissionDAO, String query, String tenantId, String ownerId,
                                     String appId, String formTypeId) {
        this.submissionDAO = submissionDAO;
        this.query = query;
        this.tenantId = tenantId;
        this.ownerId = ownerId;
        this.appId = appId;
        this.formTypeId = formTypeId;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        // Any one of the three type filters selects the typed delete, which receives all three,
        // nulls included, and ignores the query; an owner alone, with app and form type null,
        // still takes this branch. Only when all three are null does the query decide what is
        // removed within the tenant.
        if (ownerId != null || appId != null || formTypeId != null) {
            submissionDAO.deleteForType(tenantId, ownerId, appId, formTypeId);
        } else {
            // Like the etl writes, the delete is left to the core's automatic commit.
            submissionDAO.delete(query, -1, tenantId);
        }
        return RepeatStatus.FINISHED;
    }
}
