package com.gauss.forms.storage;

import com.gauss.forms.core.PublicNode;

import java.util.Date;

/**
 * Stand-in for the forms platform's stored type: the type node, the application that holds it
 * (eContainer) and its metadata.
 */
public abstract class TypeWrapper {
  private final PublicNode type;
  private final Object container;
  private final Metadata metadata;

  protected TypeWrapper(PublicNode type, Object container, Date updatedDate) {
    this.type = type;
    this.container = container;
    this.metadata = new Metadata(updatedDate);
  }

  protected PublicNode getType() {
    return type;
  }

  public Object eContainer() {
    return container;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  public static class Metadata {
    private final Date updatedDate;

    Metadata(Date updatedDate) {
      this.updatedDate = updatedDate;
    }

    public Date getUpdatedDate() {
      return updatedDate;
    }
  }
}
