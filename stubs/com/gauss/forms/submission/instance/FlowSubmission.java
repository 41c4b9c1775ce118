package com.gauss.forms.submission.instance;

/**
 * Stand-in for the forms platform's flow submission, a form submission that runs through steps.
 */
public interface FlowSubmission extends FormSubmission {
}
