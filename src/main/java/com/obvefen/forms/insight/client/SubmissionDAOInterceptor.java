/*
 * Wraps every call on the submissionDAO bean; when disabled it returns null without running the
 * method, so writes are skipped and queries yield null.
 */
package com.obvefen.forms.insight.client;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Does nothing for DAO methods if disabled.
 */
@Aspect
public class SubmissionDAOInterceptor {

	private boolean enabled;

	public SubmissionDAOInterceptor(boolean enabled) {
		this.enabled = enabled;
	}

	
	@Around("bean(submissionDAO)")
	public Object invokeIfEnabled(ProceedingJoinPoint pjp) throws Throwable {
		return !enabled ? null  : pjp.proceed();
	}
}
