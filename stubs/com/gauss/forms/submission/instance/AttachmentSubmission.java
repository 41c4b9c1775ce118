package com.gauss.forms.submission.instance;

/**
 * Stand-in for the forms platform's attachment, a document that is never mapped to key fields.
 */
public class AttachmentSubmission extends DocumentSubmission {
}
