package com.gauss.forms.submission.instance;

import com.gauss.forms.submission.type.FormSubmissionType;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the forms platform's form submission: only the members this module calls, as plain
 * state.
 */
public interface FormSubmission {
  String getId();
  void setId(String id);
  String getFormId();
  void setFormId(String formId);
  String getTenantId();
  void setTenantId(String tenantId);
  FormSubmissionType getFormType();
  void setFormType(FormSubmissionType formType);
  boolean isProduction();
  void setProduction(boolean production);
  Date getCreated();
  void setCreated(Date created);
  String getUserIdentifier();
  void setUserIdentifier(String userIdentifier);
  String getEmail();
  void setEmail(String email);
  Date getSubmittedDate();
  void setSubmittedDate(Date submittedDate);
  String getSubmitterId();
  void setSubmitterId(String submitterId);
  String getSubmitterInfo();
  void setSubmitterInfo(String submitterInfo);
  FormSubmissionState getState();
  void setState(FormSubmissionState state);
  Boolean getError();
  void setError(Boolean error);
  String getErrorDescription();
  void setErrorDescription(String errorDescription);
  String getCurrentActivityId();
  void setCurrentActivityId(String currentActivityId);
  Date getLockDate();
  void setLockDate(Date lockDate);
  String getLockUserIdentifier();
  void setLockUserIdentifier(String lockUserIdentifier);
  String getLockUserInfo();
  void setLockUserInfo(String lockUserInfo);
  List<DocumentSubmission> getDocuments();
  List<String> getRoleIdentifier();
  boolean isQuickEnabled();
  void setQuickEnabled(boolean quickEnabled);
}
