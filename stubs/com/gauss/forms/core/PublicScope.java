package com.gauss.forms.core;

/**
 * Stand-in for the forms platform's scopes of a public resource.
 */
public enum PublicScope {
  GLOBAL_LITERAL("GLOBAL"), TENANT_LITERAL("TENANT");

  private final String literal;

  PublicScope(String literal) {
    this.literal = literal;
  }

  public String getLiteral() {
    return literal;
  }
}
