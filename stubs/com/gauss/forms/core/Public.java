package com.gauss.forms.core;

import com.gauss.forms.security.SecuredOperation;

import java.util.List;

/**
 * Stand-in for the forms platform's resource that may be public, with its granted operations.
 */
public interface Public {
  List<SecuredOperation> getOperations();
  boolean isPublic();
  PublicScope getScope();
  PrivateScope getPrivateScope();
}
