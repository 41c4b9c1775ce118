package com.gauss.forms.core;

import com.gauss.forms.security.SecuredOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the forms platform's form and flow type nodes: id, name, description and access,
 * as plain state.
 */
public class PublicNode implements BaseNode, NamedNode, Public {
  private String id;
  private String name;
  private String description;
  private final List<SecuredOperation> operations = new ArrayList<>();
  private boolean isPublic;
  private PublicScope scope;
  private PrivateScope privateScope;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<SecuredOperation> getOperations() {
    return operations;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  public PublicScope getScope() {
    return scope;
  }

  public void setScope(PublicScope scope) {
    this.scope = scope;
  }

  public PrivateScope getPrivateScope() {
    return privateScope;
  }

  public void setPrivateScope(PrivateScope privateScope) {
    this.privateScope = privateScope;
  }
}
