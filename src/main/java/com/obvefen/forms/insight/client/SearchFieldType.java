/*
 * Carries one field's search metadata under the JSON property names name, display, type, sort and
 * controlTypeId. It can be built directly or derived from a FieldType.
 */
package com.obvefen.forms.insight.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchFieldType {
  @JsonProperty("name")
  public final String id;
  @JsonProperty("display")
  public final String name;
  @JsonProperty("type")
  public final String displayType;
  @JsonProperty("sort")
  public final boolean sortable;
  @JsonProperty("controlTypeId")
  public final String ctId;
  
  public SearchFieldType(String id, String name, String displayType, boolean sortable, String controlTypeId) {
    this.id = id;
    this.name = name;
    this.displayType = displayType;
    this.sortable = sortable;
    this.ctId = controlTypeId;
  }

  public SearchFieldType(String id, FieldType ft) {
    // Multivalued fields are marked unsortable, and the FieldType's id becomes the control type
    // id.
    this(id, name(ft), ft.displayType, !ft.multivalued, ft.id);
  }

  private static String name(FieldType ft) {
    return ft.name;
  }
}
