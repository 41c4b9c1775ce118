/*
 * Turns submitted XML documents into the key fields of a document type. The tenant's
 * DocumentTypeDAO resolves the type by owner, application, id, version and kind. Each of its key
 * field types then extracts one Field, which is renamed to its key in the type's map.
 */
package com.obvefen.forms.insight.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyFieldMapper {
  private static final Logger LOGGER = LoggerFactory.getLogger(KeyFieldMapper.class);
  
  private DocumentTypeDAOFactory documentTypeDAOFactory;

  public KeyFieldMapper(DocumentTypeDAOFactory documentTypeDAOFactory) {
    this.documentTypeDAOFactory = documentTypeDAOFactory;
  }
  
  public List<Field<?>> mapField(String tenantId, String ownerId, String applicationId, String docTypeId, Integer version, DocumentTypeDAO.TYPES type, Map<DocumentId, org.w3c.dom.Document> docs) {
    DocumentTypeDAO documentTypeDAO = documentTypeDAOFactory.get(tenantId);
    DocumentType dt = documentTypeDAO.get(ownerId, applicationId, docTypeId, version, type);
    // An unknown document type yields the immutable Collections.EMPTY_LIST, so callers must not
    // add to the result in that case.
    if(dt == null) return Collections.EMPTY_LIST;
    List<Field<?>> fields = new ArrayList<>();
    for (Map.Entry<String, FieldType> entry : dt.keyFieldTypes.entrySet()) {
      addNotNull(fields, mapField(dt,  entry.getKey(), entry.getValue(), docs));
    }
    return fields;
  }
  
  private Field<?> mapField(DocumentType dt, String fieldId, FieldType fieldType, Map<DocumentId, org.w3c.dom.Document> docs) {
    Field<Object> field = null;
    try {
      field = fieldType.newField(docs);
    } catch (Exception e) {
      LOGGER.warn("Parsing document submission for " + fieldType + " in " + dt + " failed with: " + ExceptionUtils.getRootCauseMessage(e));
      return null;
    }
    field.name = fieldId;
    return field;
  }
  private <T> void addNotNull(List<T> list, T item) {
    if (item != null) {
      list.add(item);
    }
  }
}
