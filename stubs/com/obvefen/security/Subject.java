package com.obvefen.security;

import java.util.List;

/**
 * Stand-in for the platform's security subject: who asks, in which tenant, with which roles.
 */
public class Subject {
  private final String id;
  private final String tenantId;
  private final boolean authenticated;
  private final List<String> roles;

  public Subject(String id, String tenantId, boolean authenticated, List<String> roles) {
    this.id = id;
    this.tenantId = tenantId;
    this.authenticated = authenticated;
    this.roles = roles;
  }

  public String getId() {
    return id;
  }

  public String getTenantId() {
    return tenantId;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public List<String> getRoles() {
    return roles;
  }
}
