package com.gauss.forms.core;

/**
 * Stand-in for the forms platform's scopes of a private resource.
 */
public enum PrivateScope {
  OWNER, CUSTOM;

  public String getLiteral() {
    return name();
  }
}
