package com.gauss.forms.submission.instance;

/**
 * Stand-in for the forms platform's submitted document: name, content type and content bytes.
 */
public class DocumentSubmission {
  private String name;
  private String contentType;
  private byte[] content;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }
}
