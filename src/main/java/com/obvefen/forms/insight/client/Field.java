/*
 * Holds one extracted value together with its display name and the id of the field type that
 * produced it.
 */
package com.obvefen.forms.insight.client;

public class Field<T> {
  public String typeId;
  public String name;
  public T value;
  
  public Field(String name, T value, String typeId) {
    this.name = name;
    this.value = value;
    this.typeId = typeId;
  }

  public String toString() {
    return "Field {id:" + typeId + ", name:" + name + ", value:" + value + "}";
  }
}
