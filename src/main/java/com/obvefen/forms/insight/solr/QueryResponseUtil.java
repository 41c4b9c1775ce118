/*
 * Static helpers that turn Solr query responses into JSON of the shape {count: total, <field>:
 * [{value, count, ...}]}, or into CSV. Document lists, facet fields, range facets and pivots each
 * have a builder, and limitFacet trims a facet array produced by them. Derivation callbacks change
 * each document before it is written out, and convert renders dates as GMT timestamp strings and
 * collections as comma-joined text. Pivot trees are flattened: each level goes into an array named
 * after its field, and items are tagged with their parent's field and value.
 */
package com.obvefen.forms.insight.solr;

import com.obvefen.forms.insight.client.SearchFieldType;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

public class QueryResponseUtil {

  public static final String VALUE = "value";

  private static final FastDateFormat ISO_DATETIME_TIME_ZONE_FORMAT_UTC = FastDateFormat
      .getInstance("yyyy-MM-dd'T'HH:mm:ssZZ", TimeZone.getTimeZone("GMT"));

  private static final String COUNT = "count";
  private static final String RESULT = "results";

  /**
   * Hook run on each document, in the order given, before its fields are read, so it can add or
   * change fields that then appear in the output.
   */
  public interface Derivation {
    void apply(SolrDocument solrDocument);
  }

  public interface StatsInfoExtractor {
    void extract(JSONObject data, FieldStatsInfo statsInfo) throws JSONException;
  }

  public interface StatsInfoAggregator {
    void aggregate(JSONObject data, List<PivotField> value) throws JSONException;

  }

  /**
   * The contract is 'facets' formatted response data is limited to first 'limit' entries described by 'resultFacet'.
   */
  public static JSONObject limitFacet(JSONObject data, String facet, int limit, String resultFacet)
      throws JSONException {

    // total is the overall count, not the sum of the bucket counts, so the "other" row also covers
    // documents that fall outside every bucket.
    long total = data.getLong(COUNT);
    JSONArray results = data.optJSONArray(facet);

    // The data is returned unchanged only when no trimming is needed and the trimmed array would
    // replace the same key.
    if ((results == null || limit >= results.length()) && facet.equals(resultFacet)) {
      return data;
    }

    JSONArray subset = new JSONArray();
    // Even when resultFacet equals facet this is safe, because results still holds the original
    // array that is copied from below.
    data.put(resultFacet, subset);
    if (results == null) {
      return data;
    }

    long limitCount = 0;
    for (int i = 0; i < Math.min(limit, results.length()); i++) {
      JSONObject result = (JSONObject) results.get(i);
      limitCount += result.getInt(COUNT);
      subset.put(result);
    }

    // limit < length also guarantees the array is non-empty, so reading entry 0 is safe. Example:
    // total 100, buckets counting 40, 30, 15, 10 and 5, limit 3: the three kept buckets sum to 85
    // and the "other" row gets 15.
    if (limit < results.length()) {//rank the rest as others
      JSONObject other = new JSONObject();

      JSONObject first = (JSONObject) results.get(0);
      Iterator<String> iterator = first.keys();
      while (iterator.hasNext()) {
        // Every key of the first bucket is set to "other", so the extra row has the same
        // columns as the others.
        other.put(iterator.next(), "other");
      }
      // This overwrites the "other" placeholder that the loop above set for the count key.
      other.put(COUNT, total - limitCount);
      subset.put(other);
    }

    return data;
  }

  public static JSONObject documents(SolrDocumentList results, Derivation... fns) throws JSONException {
    JSONObject data = new JSONObject();
    JSONArray items = new JSONArray();
    // count is numFound, the total number of matches, not the number of documents in this page.
    data.put(COUNT, results.getNumFound());
    data.put(RESULT, items);

    for (SolrDocument solrDocument : results) {
      for (Derivation fn : fns) {
        fn.apply(solrDocument);
      }
      JSONObject item = new JSONObject();
      Iterator<Map.Entry<String, Object>> iterator = solrDocument.iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, Object> entry = iterator.next();
        item.put(entry.getKey(), convert(entry.getValue()));
      }
      items.put(item);
    }
    return data;
  }

  private static Object convert(Object value) {
    if (value instanceof Date) {
      value = ISO_DATETIME_TIME_ZONE_FORMAT_UTC.format(value);
    } else if (value instanceof Collection) {
      // A collection such as [a, b] becomes "a,b".
      value = StringUtils.join((Collection) value, ',');
    }
    return value;
  }


  /**
   * The header uses each field's name, while cells are read by the field's id; a field missing
   * from a document gives a null cell.
   */
  public static void export(Writer writer, List<SearchFieldType> fields, SolrDocumentList results, Derivation... fns)
      throws IOException {
    CSVWriter w = new CSVWriter(writer);
    w.writeNext(header(fields));
    for (SolrDocument solrDocument : results) {
      for (Derivation fn : fns) {
        fn.apply(solrDocument);
      }
      String[] line = new String[fields.size()];
      for(int i = 0; i < line.length; i++) {
          Object value = convert(solrDocument.getFieldValue(fields.get(i).id));
          line[i] = (value == null) ? null : value.toString();
      }
      w.writeNext(line);
    }
    // Closing the CSVWriter also closes the given writer.
    w.close();
  }

  private static String[] header(List<SearchFieldType> fields) {
    String[] header = new String[fields.size()];
    for(int i = 0; i < header.length; i++) {
        header[i] = fields.get(i).name;
    }
    return header;
  }

  /**
   * Json Format:
   *
   * <pre>
   * field: [{value: 'Yes', count: 100}, {value: 'No', count: 40}]
   * </pre>
   */
  public static JSONObject facetFields(List<FacetField> fields, long totalElements) throws JSONException {
    JSONObject data = new JSONObject();
    data.put(COUNT, totalElements);

    if (CollectionUtils.isEmpty(fields)) {
      return data;
    }

    // Values from every facet field are appended to a single array keyed by the first field's
    // name.
    String key = fields.get(0).getName();
    JSONArray items = getOrCreate(data, key);

    for (FacetField field : fields) {
      for (FacetField.Count count : field.getValues()) {
        JSONObject item = new JSONObject();
        item.put(VALUE, count.getName());
        item.put(COUNT, count.getCount());
        items.put(item);
      }
    }
    return data;
  }

  public static JSONObject rangeFacets(List<RangeFacet> facets, long totalElements) throws JSONException {
    JSONObject data = new JSONObject();
    data.put(COUNT, totalElements);
    toJSON(facets, data, null);
    return data;
  }

  /**
   * Adds one value/count item per range bucket under the first facet's name, tagged with the parent pivot value.
   */
  private static JSONArray toJSON(List<RangeFacet> facets, JSONObject data, PivotField parent) throws JSONException {
    // All range buckets are appended under the first facet's name, and with a non-null parent each
    // item also carries the parent's field=value pair.
    String key = facets.get(0).getName();
    JSONArray items = getOrCreate(data, key);

    for (RangeFacet<?, ?> facet : facets) {
      for (RangeFacet.Count count : facet.getCounts()) {
        JSONObject item = new JSONObject();
        item.put(VALUE, count.getValue());
        item.put(COUNT, count.getCount());
        addContext(item, parent);
        items.put(item);
      }
    }
    return items;
  }

  public static JSONObject pivotFields(NamedList<List<PivotField>> pivots, long totalElements) throws JSONException {
    return pivotFields(pivots, totalElements, (StatsInfoExtractor) null);
  }

  /**
   * Each top-level pivot is flattened into data. Pivots that share a field name append to the same
   * array through getOrCreate.
   */
  public static JSONObject pivotFields(NamedList<List<PivotField>> pivots, long totalElements,
      StatsInfoExtractor extractor) throws JSONException {
    JSONObject data = new JSONObject();
    data.put(COUNT, totalElements);
    for (Iterator<Map.Entry<String, List<PivotField>>> iterator = pivots.iterator(); iterator.hasNext();) {
      Map.Entry<String, List<PivotField>> pivot = iterator.next();
      toJSON(pivot.getValue(), extractor, data, null);
    }
    return data;
  }

  /**
   * Only the top pivot level is written, and no count is set. The aggregator fills each item from
   * that value's child pivots, and empty pivot lists are skipped.
   */
  public static JSONObject pivotFields(NamedList<List<PivotField>> pivots, long totalElements,
      StatsInfoAggregator aggregator) throws JSONException {
    JSONObject data = new JSONObject();
    data.put(COUNT, totalElements);
    for (Iterator<Map.Entry<String, List<PivotField>>> iterator = pivots.iterator(); iterator.hasNext();) {
      Map.Entry<String, List<PivotField>> pivot = iterator.next();

      if (CollectionUtils.isEmpty(pivot.getValue())) {
        continue;
      }

      String key = pivot.getValue().get(0).getField();
      JSONArray items = getOrCreate(data, key);
      for (PivotField field : pivot.getValue()) {
        JSONObject item = new JSONObject();
        items.put(item);
        item.put(VALUE, field.getValue());

        aggregator.aggregate(item, field.getPivot());
      }
    }
    return data;
  }

  /**
   * Adds one item per pivot value under the field's name, tagged with the parent pivot value, and recurses into
   * nested range facets and pivots.
   */
  private static JSONArray toJSON(List<PivotField> fields, StatsInfoExtractor extractor, JSONObject data,
      PivotField parent) throws JSONException {
    // An empty list adds nothing and creates no key.
    if (CollectionUtils.isEmpty(fields)) {
      return null;
    }

    String key = fields.get(0).getField();
    JSONArray items = getOrCreate(data, key);
    for (PivotField field : fields) {
      JSONObject item = toJSON(field, data, items, extractor);
      addContext(item, parent);
    }
    return items;
  }

  /**
   * An existing array under the key is reused, so several facets or pivot levels on one field end
   * up in one array.
   */
  private static JSONArray getOrCreate(JSONObject data, String key) throws JSONException {
    JSONArray items = data.has(key) ? (JSONArray) data.get(key) : new JSONArray();
    data.put(key, items);
    return items;
  }

  /**
   * Flattening example: a status-then-priority pivot yields status: [{value: open, count: 5}] and
   * priority: [{value: high, count: 3, status: open}], with children written to their own arrays
   * in data.
   */
  private static JSONObject toJSON(PivotField field, JSONObject data, JSONArray results, StatsInfoExtractor extractor)
      throws JSONException {
    JSONObject item = new JSONObject();
    results.put(item);

    item.put(VALUE, field.getValue());
    item.put(COUNT, field.getCount());

    if (field.getFacetQuery() != null) {
      // Each facet query's label becomes a key on the item, holding its hit count.
      for (Map.Entry<String, Integer> entry : field.getFacetQuery().entrySet()) {
        item.put(entry.getKey(), entry.getValue());
      }
    }

    if (field.getFieldStatsInfo() != null) {
      // The extractor is called once per stats entry and writes its numbers straight onto the
      // item.
      for (Map.Entry<String, FieldStatsInfo> entry : field.getFieldStatsInfo().entrySet()) {
        extractor.extract(item, entry.getValue());
      }
    }

    if (field.getFacetRanges() != null) {
      toJSON(field.getFacetRanges(), data, field);
    }

    if (field.getPivot() != null) {
      toJSON(field.getPivot(), extractor, data, field);
    }

    return item;
  }

  /**
   * Only the direct parent's field and value are recorded, so a third pivot level carries its
   * parent but not its grandparent.
   */
  private static void addContext(JSONObject item, PivotField field) throws JSONException {
    if (field == null) {
      return;
    }
    item.put(field.getField(), field.getValue());
  }

}
