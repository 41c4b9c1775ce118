package com.gauss.forms.form.type;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Stand-in for the forms platform's text display types; the names are the ones key fields carry.
 */
public enum TextDisplayTypes implements Enumerator {
  TEXT_LITERAL("Text"), TEXT_AREA_LITERAL("TextArea"), NUMBER_LITERAL("Number"), MONEY_LITERAL("Money"),
  QUANTITY_LITERAL("Quantity"), DATE_LITERAL("Date"), TIME_LITERAL("Time"), DATE_TIME_LITERAL("DateTime");

  private final String name;

  TextDisplayTypes(String name) {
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
