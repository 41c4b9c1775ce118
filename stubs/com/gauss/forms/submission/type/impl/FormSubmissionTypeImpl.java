package com.gauss.forms.submission.type.impl;

import com.gauss.forms.submission.type.FormSubmissionType;

import java.util.Date;

/**
 * Stand-in for the forms platform's form submission type implementation: plain state.
 */
public class FormSubmissionTypeImpl implements FormSubmissionType {
  private String ownerId;
  private String applicationId;
  private String formTypeId;
  private Integer formTypeVersion;
  private String name;
  private Date created;

  public String getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getFormTypeId() {
    return formTypeId;
  }

  public void setFormTypeId(String formTypeId) {
    this.formTypeId = formTypeId;
  }

  public Integer getFormTypeVersion() {
    return formTypeVersion;
  }

  public void setFormTypeVersion(Integer formTypeVersion) {
    this.formTypeVersion = formTypeVersion;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }
}
