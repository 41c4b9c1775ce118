package com.gauss.forms.submission.instance.impl;

import com.gauss.forms.submission.instance.DocumentSubmission;
import com.gauss.forms.submission.instance.FormSubmission;
import com.gauss.forms.submission.instance.FormSubmissionState;
import com.gauss.forms.submission.type.FormSubmissionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the forms platform's form submission implementation: plain state.
 */
public class FormSubmissionImpl implements FormSubmission {
  private String id;
  private String formId;
  private String tenantId;
  private FormSubmissionType formType;
  private boolean production;
  private Date created;
  private String userIdentifier;
  private String email;
  private Date submittedDate;
  private String submitterId;
  private String submitterInfo;
  private FormSubmissionState state;
  private Boolean error;
  private String errorDescription;
  private String currentActivityId;
  private Date lockDate;
  private String lockUserIdentifier;
  private String lockUserInfo;
  private final List<DocumentSubmission> documents = new ArrayList<>();
  private final List<String> roleIdentifier = new ArrayList<>();
  private boolean quickEnabled;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public FormSubmissionType getFormType() {
    return formType;
  }

  public void setFormType(FormSubmissionType formType) {
    this.formType = formType;
  }

  public boolean isProduction() {
    return production;
  }

  public void setProduction(boolean production) {
    this.production = production;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public String getUserIdentifier() {
    return userIdentifier;
  }

  public void setUserIdentifier(String userIdentifier) {
    this.userIdentifier = userIdentifier;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Date getSubmittedDate() {
    return submittedDate;
  }

  public void setSubmittedDate(Date submittedDate) {
    this.submittedDate = submittedDate;
  }

  public String getSubmitterId() {
    return submitterId;
  }

  public void setSubmitterId(String submitterId) {
    this.submitterId = submitterId;
  }

  public String getSubmitterInfo() {
    return submitterInfo;
  }

  public void setSubmitterInfo(String submitterInfo) {
    this.submitterInfo = submitterInfo;
  }

  public FormSubmissionState getState() {
    return state;
  }

  public void setState(FormSubmissionState state) {
    this.state = state;
  }

  public Boolean getError() {
    return error;
  }

  public void setError(Boolean error) {
    this.error = error;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public void setErrorDescription(String errorDescription) {
    this.errorDescription = errorDescription;
  }

  public String getCurrentActivityId() {
    return currentActivityId;
  }

  public void setCurrentActivityId(String currentActivityId) {
    this.currentActivityId = currentActivityId;
  }

  public Date getLockDate() {
    return lockDate;
  }

  public void setLockDate(Date lockDate) {
    this.lockDate = lockDate;
  }

  public String getLockUserIdentifier() {
    return lockUserIdentifier;
  }

  public void setLockUserIdentifier(String lockUserIdentifier) {
    this.lockUserIdentifier = lockUserIdentifier;
  }

  public String getLockUserInfo() {
    return lockUserInfo;
  }

  public void setLockUserInfo(String lockUserInfo) {
    this.lockUserInfo = lockUserInfo;
  }

  public List<DocumentSubmission> getDocuments() {
    return documents;
  }

  public List<String> getRoleIdentifier() {
    return roleIdentifier;
  }

  public boolean isQuickEnabled() {
    return quickEnabled;
  }

  public void setQuickEnabled(boolean quickEnabled) {
    this.quickEnabled = quickEnabled;
  }
}
