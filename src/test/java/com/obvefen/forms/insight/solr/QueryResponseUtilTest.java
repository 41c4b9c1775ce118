/*
 * Checks that QueryResponseUtil.limitFacet caps a facet's buckets at a limit and folds the rest
 * into an "other" bucket. It also checks that short or missing bucket lists pass through.
 */
package com.obvefen.forms.insight.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QueryResponseUtilTest {

  private static JSONObject facets(int buckets) {
    JSONArray typeid = new JSONArray();
    for (int i = buckets; i > 0; i--) {
      typeid.put(new JSONObject().put("value", "type" + i).put("count", i).put("name", "Type " + i));
    }
    // The total of 100 is above the buckets' own sum (66 for 11). So the expected "other" count
    // comes from the total, not from adding the dropped buckets (2 + 1 = 3).
    return new JSONObject().put("count", 100).put("typeid", typeid);
  }

  @Test
  void facetsPastTheLimitAreFoldedIntoOther() {
    JSONArray limited = QueryResponseUtil.limitFacet(facets(11), "typeid", 9, "name_1").getJSONArray("name_1");
    assertEquals(10, limited.length());
    JSONObject other = limited.getJSONObject(9);
    assertEquals("other", other.getString("value"));
    assertEquals("other", other.getString("name"));
    // the total less what the first nine hold (11 + 10 + ... + 3 = 63)
    assertEquals(37, other.getLong("count"));

    JSONObject few = facets(3);
    // When nothing is cut and the target key is the source key, the very same object comes back
    // rather than a copy.
    assertSame(few, QueryResponseUtil.limitFacet(few, "typeid", 9, "typeid"));
    assertEquals(3, QueryResponseUtil.limitFacet(facets(3), "typeid", 9, "name_1").getJSONArray("name_1").length());
    assertEquals(0, QueryResponseUtil.limitFacet(new JSONObject().put("count", 0), "typeid", 9, "name_1").getJSONArray("name_1").length());
  }
}
