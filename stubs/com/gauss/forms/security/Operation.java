package com.gauss.forms.security;

/**
 * Stand-in for the forms platform's secured operations. Resource XML names an operation by its
 * number (operation="0"), so get reads a number as well as a literal.
 */
public enum Operation {
  USE, MODIFY_TASK, SUBMISSION_VIEW, SUBMISSION_EDIT, AUDIT_VIEW;

  public String getLiteral() {
    return name();
  }

  /** Null when nothing has that number or literal. */
  public static Operation get(String value) {
    for (Operation operation : values()) {
      if (value.equals(String.valueOf(operation.ordinal())) || value.equals(operation.getLiteral())) {
        return operation;
      }
    }
    return null;
  }
}
