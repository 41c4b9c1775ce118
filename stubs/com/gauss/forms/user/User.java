package com.gauss.forms.user;

/**
 * Stand-in for the forms platform's user: an id within a tenant.
 */
public class User {
  private final String id;
  private final Tenant tenant;

  public User(String id, Tenant tenant) {
    this.id = id;
    this.tenant = tenant;
  }

  public String getId() {
    return id;
  }

  public Tenant getTenant() {
    return tenant;
  }
}
