package com.gauss.forms.storage;

import com.gauss.forms.core.PublicNode;

import java.util.Date;

/**
 * Stand-in for the forms platform's stored flow type.
 */
public class FlowTypeWrapper extends TypeWrapper {
  public FlowTypeWrapper(PublicNode flowType, Object container, Date updatedDate) {
    super(flowType, container, updatedDate);
  }

  public PublicNode getFlowType() {
    return getType();
  }
}
