package com.gauss.forms.submission.instance.impl;

import com.gauss.forms.submission.instance.FlowSubmission;

/**
 * Stand-in for the forms platform's flow submission implementation.
 */
public class FlowSubmissionImpl extends FormSubmissionImpl implements FlowSubmission {
}
