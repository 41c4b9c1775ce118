package com.gauss.forms.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the forms platform's grant of one operation to users and roles.
 */
public class SecuredOperation {
  private Operation operation;
  private final List<String> users = new ArrayList<>();
  private final List<String> roles = new ArrayList<>();

  public Operation getOperation() {
    return operation;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
  }

  public List<String> getUsers() {
    return users;
  }

  public List<String> getRoles() {
    return roles;
  }
}
