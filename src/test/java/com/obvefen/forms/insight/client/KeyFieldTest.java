/*
 * Tests how DocumentType derives index field names for its key fields, and how FieldType.newField
 * converts raw strings or parsed XML documents into typed values. A name is the key id with its
 * punctuation replaced, prefixed with d and suffixed with a code chosen from the display type and
 * the multivalued flag. Clashing names are made unique, and keys without a field type are skipped.
 */
package com.obvefen.forms.insight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gauss.forms.submission.instance.DocumentSubmission;
import com.obvefen.forms.insight.DocumentUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class KeyFieldTest {

  /**
   * The last argument is the path "/r/" plus the id, the location newField reads values from in a
   * document.
   */
  private static FieldType type(String id, String displayType, boolean multivalued) {
    return new FieldType(id, "name-" + id, displayType, multivalued, null, "/r/" + id);
  }

  @Test
  void keyFieldNamesCarryTheTypeSuffixAndStayUnique() {
    FieldType money = type("m", "Money", true);
    DocumentType flow = new DocumentType("/f", "F", 1, Arrays.asList("a.b", "a-b", "m", "gone", "q", "t", "b", "n"),
        new HashMap<>(Map.of("a.b", type("x", "Text", false), "a-b", type("y", null, false), "m", money, "q", type("q", "Quantity", false),
            "t", type("t", "Time", false), "b", type("b", "BooleanCheckbox", true), "n", type("n", "Number", false))),
        null, null);
    // Names follow the key list order, and "gone" has no field type, so it gets no name. "a.b" and
    // "a-b" would both become da_b_s, so the second takes d_a_b_s. Suffixes seen here: Text or no
    // display type _s, multivalued Money _ds, Quantity _i, Time _dt, multivalued BooleanCheckbox
    // _bs, Number _d.
    assertEquals(Arrays.asList("da_b_s", "d_a_b_s", "dm_ds", "dq_i", "dt_dt", "db_bs", "dn_d"), List.copyOf(flow.keyFieldTypes.keySet()));
    // A lookup by target name returns the very FieldType instance that was registered.
    assertEquals(money, flow.getFieldByTargetName("dm_ds"));

    // form types name their key fields by control id and find the particle through the control
    DocumentType form = new DocumentType("/f", "F", 1, Arrays.asList("c1", "c2"), new HashMap<>(Map.of("p1", type("p1", "DateTime", false))),
        new HashMap<>(Map.of("c1", "p1")), null);
    // Here the field map is keyed by particle id, and the second map links control c1 to particle
    // p1. The key field is named after c1 with the DateTime suffix _dt, and c2, which has no
    // particle, is skipped.
    assertEquals(List.of("dc1_dt"), List.copyOf(form.keyFieldTypes.keySet()));
  }

  @Test
  void valuesAreConvertedByDisplayType() {
    // Money parses to a double, Date gives UTC midnight, and Time falls on the epoch day. DateTime
    // shifts the given offset to UTC, so 10:00 at +01:00 becomes 09:00Z.
    assertEquals(12.5, type("a", "Money", false).newField("12.5").value);
    assertEquals(Date.from(Instant.parse("2026-12-20T00:00:00Z")), type("a", "Date", false).newField("2026-12-20").value);
    assertEquals(Date.from(Instant.parse("1970-01-01T10:30:00Z")), type("a", "Time", false).newField("10:30:00").value);
    assertEquals(Date.from(Instant.parse("2026-12-20T09:00:00Z")), type("a", "DateTime", false).newField("2026-12-20T10:00:00+01:00").value);
    assertEquals(3, type("a", "Quantity", false).newField("3").value);
    assertEquals(true, type("a", "BooleanCheckbox", false).newField("true").value);
    assertEquals("x", type("a", "Dropdown", false).newField("x").value);
    // A text value of 32767 characters yields a null value instead of the string.
    assertNull(type("a", "Text", false).newField("x".repeat(32767)).value);
    // Non-numeric input for Number is not caught, so the NumberFormatException reaches the caller.
    assertThrows(NumberFormatException.class, () -> type("a", "Number", false).newField("many"));
  }

  @Test
  void documentValuesComeFromTheMatchingDocumentOrTheOnlyOne() {
    Document doc = DocumentUtils.toDocument(DocumentUtils.newBuilder(false), "<r><s>a</s><s>b</s></r>".getBytes());
    DocumentSubmission one = new DocumentSubmission();
    one.setName("r");
    one.setContentType("text/xml");
    DocumentSubmission other = new DocumentSubmission();
    other.setName("q");
    other.setContentType("text/xml");
    FieldType skus = type("s", null, true);
    // With exactly one document in the map, both s elements are read in document order. Adding a
    // second document, even with the same content, leaves the value null.
    assertEquals(Arrays.asList("a", "b"), skus.newField(new HashMap<>(Map.of(new DocumentId(one), doc))).value);
    assertNull(skus.newField(new HashMap<>(Map.of(new DocumentId(one), doc, new DocumentId(other), doc))).value);
  }
}
