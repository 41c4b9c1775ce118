/*
 * Tests QueryFilter, which converts one rule object (field, operator, value and optional type)
 * into a Solr query clause and joins clauses with a boolean operator. Negations are written as *:*
 * minus the positive clause, so a negated clause also works as a query on its own. Bounds use
 * square brackets when inclusive and braces when exclusive, and values are backslash-escaped.
 */
package com.obvefen.forms.insight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gauss.forms.form.type.TextDisplayTypes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QueryFilterTest {

  private final QueryFilter filter = new QueryFilter();

  /**
   * Builds a rule on field f; the type key is added only when given, so null means no
   * type-specific conversion.
   */
  private String convert(String operator, Object value, String type) {
    JSONObject expression = new JSONObject().put("field", "f").put("operator", operator).put("value", value);
    if (type != null) {
      expression.put("type", type);
    }
    return filter.convert(expression);
  }

  @Test
  void comparisonOperatorsEscapeValuesAndSetBounds() {
    // Spaces and colons in the value are escaped. contains wraps the value in wildcards, while
    // begins with and ends with add a wildcard on one side only.
    assertEquals("f:a\\ b", convert("equal", "a b", null));
    assertEquals("(*:* -f:a)", convert("not equal", "a", null));
    assertEquals("f:*x\\:y*", convert("contains", "x:y", null));
    assertEquals("(*:* -f:*x*)", convert("does not contain", "x", null));
    assertEquals("f:ab*", convert("begins with", "ab", null));
    assertEquals("f:*ab", convert("ends with", "ab", null));
    assertEquals("f:[* TO 5}", convert("less", "5", null));
    assertEquals("f:[* TO 5]", convert("less or equal", "5", null));
    assertEquals("f:{5 TO *]", convert("greater", "5", null));
    assertEquals("f:[5 TO *]", convert("greater or equal", "5", null));
  }

  @Test
  void listAndNullOperators() {
    // between uses the first two elements as bounds, so the third element 20 is ignored.
    assertEquals("f:[1 TO 9]", convert("between", new JSONArray().put("1").put("9").put("20"), null));
    assertEquals("(*:* -f:[1 TO 9])", convert("not between", new JSONArray().put("1").put("9"), null));
    assertEquals("f:(a OR b)", convert("in", new JSONArray().put("a").put("b"), null));
    assertEquals("(*:* -f:a)", convert("not in", new JSONArray().put("a"), null));
    // An empty in list yields the bare prefix "f:" with nothing after it.
    assertEquals("f:", convert("in", new JSONArray(), null));
    // Null means the field has no value at all, written as the negation of f:[* TO *].
    assertEquals("(f:a OR (*:* -f:[* TO *]))", convert("equal or null", "a", null));
    assertEquals("(*:* -f:[* TO *])", convert("is null", "", null));
    assertEquals("f:[* TO *]", convert("is not null", "", null));
  }

  @Test
  void datesAreConvertedToUtcAndDurationsToDateMath() {
    // With the date display type the timestamp gets a Z suffix and is escaped. "is within last"
    // turns the ISO-8601 duration P1DT2H into the date-math lower bound NOW-1DAYS-2HOURS.
    assertEquals("f:2026\\-03\\-01T10\\:00\\:00Z", convert("equal", "2026-03-01T10:00:00", TextDisplayTypes.DATE_LITERAL.getName()));
    assertEquals("f:[NOW-1DAYS-2HOURS TO *]", convert("is within last", "P1DT2H", TextDisplayTypes.DATE_LITERAL.getName()));
  }

  @Test
  void unknownOperatorAndMissingValuesAreRefused() {
    // Each bad input fails differently: an unknown operator with NullPointerException, between
    // with one element with IndexOutOfBoundsException, and a rule without a field with
    // IllegalArgumentException.
    assertThrows(NullPointerException.class, () -> convert("like", "a", null));
    assertThrows(IndexOutOfBoundsException.class, () -> convert("between", new JSONArray().put("1"), null));
    assertThrows(IllegalArgumentException.class, () -> filter.convert(new JSONObject().put("operator", "equal")));
  }

  @Test
  void joinSkipsNullsAndParenthesesOnlyGroups() {
    // Null clauses are skipped, and a single remaining clause is not wrapped in parentheses.
    assertEquals("a", filter.join("OR", "a", null).toString());
    assertEquals("(a AND b)", filter.join("AND", "a", null, "b").toString());
  }
}
