package com.gauss.forms.submission.instance;

/**
 * Stand-in for the forms platform's submission states; getName() gives the stored name, e.g.
 * "SUBMITTED".
 */
public enum FormSubmissionState {
  SUBMITTED_LITERAL("SUBMITTED"), ABORTED_LITERAL("ABORTED"), ERROR_LITERAL("ERROR"), PENDING_LITERAL("PENDING"),
  WAITING_LITERAL("WAITING"), SAVED_LITERAL("SAVED");

  private final String name;

  FormSubmissionState(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Null when no state has that name. */
  public static FormSubmissionState getByName(String name) {
    for (FormSubmissionState state : values()) {
      if (state.name.equals(name)) {
        return state;
      }
    }
    return null;
  }
}
