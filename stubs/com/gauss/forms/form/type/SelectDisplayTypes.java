package com.gauss.forms.form.type;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Stand-in for the forms platform's select display types.
 */
public enum SelectDisplayTypes implements Enumerator {
  BOOLEAN_CHECKBOX_LITERAL("BooleanCheckbox"), DROPDOWN_LITERAL("Dropdown");

  private final String name;

  SelectDisplayTypes(String name) {
    this.name = name;
  }

  public int getValue() {
    return ordinal();
  }

  public String getName() {
    return name;
  }

  public String getLiteral() {
    return name;
  }
}
