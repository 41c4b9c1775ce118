/*
 * Encodes a document type reference as one string by joining its type, application and owner ids
 * with "!", and parses such a string back into its three parts.
 */
package com.obvefen.forms.insight.client;

import com.google.common.base.Joiner;

import org.apache.commons.lang3.StringUtils;

public class DocumentTypeId {
  public final String typeId;
  public final String applicationId;
  public final String ownerId;
  private static final String SEPERATOR = "!";

  protected DocumentTypeId(String typeId, String applicationId, String ownerId) {
    this.typeId = typeId;
    this.applicationId = applicationId;
    this.ownerId = ownerId;
  }
  
  public static String value(String typeId, String applicationId, String ownerId) {
    return Joiner.on(SEPERATOR).join(typeId, applicationId, ownerId);
  }
  
  /**
   * Builds the trailing part of a value, starting with the separator. For application a and owner
   * o it gives "!a!o", with no application it gives "!o", and it returns null when ownerId is
   * null.
   */
  public static String valueSuffix(String applicationId, String ownerId) {
    if(ownerId == null) return null;
    Joiner joiner = Joiner.on(SEPERATOR);
    if(applicationId == null) {
      return joiner.join("", ownerId);
    }
    return joiner.join("", applicationId, ownerId);
  }
  
  public static DocumentTypeId instance(String value) {
    // StringUtils.split drops empty tokens, so input with fewer than three non-empty parts throws
    // ArrayIndexOutOfBoundsException.
    String[] ids = StringUtils.split(value, SEPERATOR);
    return new DocumentTypeId(ids[0], ids[1], ids[2]);
  }
  
}
