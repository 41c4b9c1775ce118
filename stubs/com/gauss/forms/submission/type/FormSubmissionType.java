package com.gauss.forms.submission.type;

import java.util.Date;

/**
 * Stand-in for the forms platform's form submission type: the form or flow type a submission
 * belongs to.
 */
public interface FormSubmissionType {
  String getOwnerId();
  void setOwnerId(String ownerId);
  String getApplicationId();
  void setApplicationId(String applicationId);
  String getFormTypeId();
  void setFormTypeId(String formTypeId);
  Integer getFormTypeVersion();
  void setFormTypeVersion(Integer formTypeVersion);
  String getName();
  void setName(String name);
  Date getCreated();
  void setCreated(Date created);
}
