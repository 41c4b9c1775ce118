package com.gauss.forms.storage;

import com.gauss.forms.core.PublicNode;

import java.util.Date;

/**
 * Stand-in for the forms platform's stored form type.
 */
public class FormTypeWrapper extends TypeWrapper {
  public FormTypeWrapper(PublicNode formType, Object container, Date updatedDate) {
    super(formType, container, updatedDate);
  }

  public PublicNode getFormType() {
    return getType();
  }
}
