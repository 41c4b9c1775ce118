package com.gauss.forms.core;

/**
 * Stand-in for the forms platform's node with a name and a description.
 */
public interface NamedNode {
  String getName();
  String getDescription();
}
