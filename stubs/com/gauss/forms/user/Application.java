package com.gauss.forms.user;

import com.gauss.forms.core.PublicNode;

/**
 * Stand-in for the forms platform's application: a node owned by a user, possibly virtual (shown
 * for another tenant's user).
 */
public class Application extends PublicNode {
  private User owner;
  private boolean virtual;
  private String virtualTenantId;
  private String virtualUserId;

  public User getOwner() {
    return owner;
  }

  public void setOwner(User owner) {
    this.owner = owner;
  }

  public boolean isVirtual() {
    return virtual;
  }

  public void setVirtual(boolean virtual) {
    this.virtual = virtual;
  }

  public String getVirtualTenantId() {
    return virtualTenantId;
  }

  public void setVirtualTenantId(String virtualTenantId) {
    this.virtualTenantId = virtualTenantId;
  }

  public String getVirtualUserId() {
    return virtualUserId;
  }

  public void setVirtualUserId(String virtualUserId) {
    this.virtualUserId = virtualUserId;
  }
}
