/*
 * Holds the metadata of one document type: its resource path, name, version, optional steps and an
 * ordered map of key fields. Each key field id is resolved to a FieldType, going through
 * control-to-particle id mappings when they are given. The field is stored under a generated
 * target name: the prefix d, then the sanitized id, then a suffix chosen by display type, then s
 * for multivalued fields. Names that clash get underscores put in front of the id until they are
 * unique.
 */
package com.obvefen.forms.insight.client;

import com.gauss.forms.form.type.SelectDisplayTypes;
import com.gauss.forms.form.type.TextDisplayTypes;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentType {
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentType.class);

  private static final String DEFAULT_SUFFIX = "_s";
  private static final String PREFIX = "d";
  /**
   * Display type names that have their own suffix; every other display type, null included, falls
   * back to _s.
   */
  private static Map<String, String> displayTypeToSuffix = new HashMap<String, String>();
  private String name;
  private String path;
  private Integer version;
  public final LinkedHashMap<String, FieldType> keyFieldTypes;
  private Map<String, Step> steps;

  static {
    displayTypeToSuffix.put(TextDisplayTypes.MONEY_LITERAL.getName(), "_d");
    displayTypeToSuffix.put(TextDisplayTypes.TIME_LITERAL.getName(), "_dt");
    displayTypeToSuffix.put(TextDisplayTypes.DATE_LITERAL.getName(), "_dt");
    displayTypeToSuffix.put(TextDisplayTypes.DATE_TIME_LITERAL.getName(), "_dt");
    displayTypeToSuffix.put(TextDisplayTypes.NUMBER_LITERAL.getName(), "_d");
    displayTypeToSuffix.put(TextDisplayTypes.QUANTITY_LITERAL.getName(), "_i");
    displayTypeToSuffix.put(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.getName(), "_b");
  }

  public DocumentType(String path, String name, Integer version, List<String> keyIds, Map<String, FieldType> particleFieldTypes,
      Map<String, String> controlFieldTypes, Map<String, Step> steps) {
    this.path = path;
    this.name = name;
    this.version = version;
    this.keyFieldTypes = getFieldTypes(keyIds, particleFieldTypes, controlFieldTypes);
    this.steps = steps;
  }

  private LinkedHashMap<String, FieldType> getFieldTypes(List<String> ids, Map<String, FieldType> particleFieldTypes,
      Map<String, String> controlFieldTypes) {
    LinkedHashMap<String, FieldType> result = Maps.newLinkedHashMapWithExpectedSize(ids.size());
    for (String id : ids) {
      // Without control mappings the key id is used directly as the particle id. An id with no
      // mapping or no field type is logged and left out.
      FieldType ft = particleFieldTypes.get(controlFieldTypes == null ? id : controlFieldTypes.get(id));
      if (ft == null) {
        LOGGER.info("Field type not found for id:" + id + " in " + path);
        continue;
      }
      result.put(uniqueName(result.keySet(), ft, id), ft);
    }
    return result;
  }

  public Step getStep(String id) {
    return steps == null ? null : steps.get(id);
  }

  /**
   * Each clash retries with one more underscore before the id. For example, ids a-b and a_b both
   * sanitize to a_b, so the first text field is da_b_s and the second becomes d_a_b_s.
   */
  private String uniqueName(Set<String> names, FieldType fieldType, String id) {
    String name = name(fieldType, id);
    if (names.contains(name)) {
      name = uniqueName(names, fieldType, "_" + id);
    }
    return name;
  }

  /**
   * For example, a multivalued money field with id amount is named damount_ds.
   */
  private String name(FieldType fieldType, String id) {
    StringBuilder result = new StringBuilder(PREFIX).append(sanitize(id));
    result.append(typeSuffix(fieldType.displayType));
    if (fieldType.multivalued)
      result.append("s");
    return result.toString();
  }

  /**
   * Keeps letters, digits and underscores and turns every other character into an underscore, so
   * first-name becomes first_name.
   */
  private String sanitize(String name) {
    StringBuffer portableName = new StringBuffer(name.length());
    for (int i = 0; i < name.length(); i++) {
      Character ch = name.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '_')
        portableName.append('_');
      else
        portableName.append(ch);
    }
    return portableName.toString();
  }

  private static String typeSuffix(String displayType) {
    return displayTypeToSuffix.containsKey(displayType) ? displayTypeToSuffix.get(displayType) : DEFAULT_SUFFIX;
  }

  @Override
  public String toString() {
    return "Resource {path:" + path + ", version:" + version + "}";
  }

  /**
   * Scans the map values, matching by FieldType equality.
   */
  public boolean isKeyField(FieldType fieldType) {
    return keyFieldTypes.containsValue(fieldType);
  }

  public Integer getVersion() {
    return version;
  }

  public String getName() {
    return name;
  }

  public FieldType getFieldByTargetName(String name) {
    return keyFieldTypes.containsKey(name) ? keyFieldTypes.get(name) : null;
  }
}
