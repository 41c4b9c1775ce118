package com.gauss.forms.core;

/**
 * Stand-in for the forms platform's node with an id.
 */
public interface BaseNode {
  String getId();
}
