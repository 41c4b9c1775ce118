package com.gauss.forms.user;

/**
 * Stand-in for the forms platform's tenant.
 */
public class Tenant {
  private final String id;

  public Tenant(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
