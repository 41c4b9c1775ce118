/*
 * Tests SubmissionSearchDAO: filtered, sorted and projected searches with a derived age;
 * rebuilding FormSubmission objects for task lists; CSV export; and the field metadata lists.
 * Rules use the query-builder JSON shape of nested condition groups, which QueryFilter turns into
 * Solr clauses. Subject filtering uses a user id and a role list, and ORDER and APPROVAL are the
 * fixture's form and flow types on tenant t1.
 */
package com.obvefen.forms.insight.client;

import static com.obvefen.forms.insight.TestInsight.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gauss.forms.submission.instance.FlowSubmission;
import com.gauss.forms.submission.instance.FormSubmission;
import com.gauss.forms.submission.instance.FormSubmissionState;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SubmissionSearchDAOTest {

  private static final String ORDER = "order!sales!ann";
  private static final String APPROVAL = "approval!sales!ann";
  /**
   * An empty list for role, state or type arguments.
   */
  private static final List<String> NONE = Collections.emptyList();

  private final SubmissionSearchDAO dao = bean(SubmissionSearchDAO.class);

  /**
   * The JSON is parsed leniently, so unquoted keys and values are accepted. The rule matches
   * SUBMITTED submissions whose dc1_s is Acme or whose dc2_d is above 50.
   */
  private static final JSONObject SUBMITTED_ACME_OR_LARGE = new JSONObject("{condition: AND, rules: ["
      + "{field: state, operator: equal, value: SUBMITTED},"
      + "{condition: OR, rules: [{field: dc1_s, operator: equal, value: Acme}, {field: dc2_d, operator: greater, value: '50'}]}]}");

  @Test
  void findSubmissionsFiltersSortsProjectsAndDerivesAge() {
    JSONArray newestFirst = new JSONArray("[{field: submitteddate, order: desc}]");
    List<String> fields = Arrays.asList("id", "state", "createddate", "submitteddate", "age");
    // With no user and no roles the query still finds both SUBMITTED matches. The sort puts the
    // newest submitted first, so o5 leads.
    JSONObject found = dao.findSubmissions("t1", ORDER, null, null, fields, SUBMITTED_ACME_OR_LARGE, newestFirst, 0, 10);
    JSONArray results = found.getJSONArray("results");
    assertEquals(2, found.getInt("count"));
    assertEquals("o5", results.getJSONObject(0).getString("id"));
    // Age is a difference in seconds, matching the 86400 one-day check below. 6600 is 1 hour 50
    // minutes and 600 is 10 minutes.
    assertEquals(6600, results.getJSONObject(0).getLong("age"));
    assertEquals(600, results.getJSONObject(1).getLong("age"));
    // Each result holds exactly the requested fields, the derived age included.
    assertEquals(new HashSet<>(fields), results.getJSONObject(1).keySet());
    // without state and createddate in the projection there is no age
    assertEquals("Bolt", dao.findSubmissions("t1", ORDER, null, null, Arrays.asList("dc1_s"), SUBMITTED_ACME_OR_LARGE, newestFirst, 0, 10)
        .getJSONArray("results").getJSONObject(0).getString("dc1_s"));

    // the subject sees what its user or its roles may view or edit
    assertEquals(1, dao.findSubmissions("t1", ORDER, "eve", NONE, fields, null, null, 0, 10).getInt("count"));
    // A role alone grants view: the auditor role sees one submission even though the user id has
    // no entry of its own.
    assertEquals(1, dao.findSubmissions("t1", ORDER, "zed", Arrays.asList("auditor"), fields, null, null, 0, 10).getInt("count"));
    assertEquals(0, dao.findSubmissions("t1", ORDER, "nobody", NONE, fields, null, null, 0, 10).getInt("count"));
    // still in progress: aged up to now
    JSONObject pending = dao.findSubmissions("t1", ORDER, null, null, fields,
        new JSONObject("{condition: AND, rules: [{field: state, operator: in, value: [PENDING]}]}"), null, 0, 10);
    // A pending submission has no end date, so its age runs up to now, which here is at least a
    // day.
    assertTrue(pending.getJSONArray("results").getJSONObject(0).getLong("age") >= 86400);
  }

  @Test
  void findTaskSubmissionsRebuildsSubmissionsTheSubjectMayWorkOn() {
    // The result is rebuilt as FormSubmission objects. A flow type yields FlowSubmission, and
    // getId returns the submission id 212 while getFormId returns the index key a2.
    List<FormSubmission> pending = dao.findTaskSubmissions("t1", Arrays.asList("PENDING"), false, false, null, "carl",
        Arrays.asList("manager"), null, null, Arrays.asList(APPROVAL), NONE, null);
    assertEquals(1, pending.size());
    FormSubmission a2 = pending.get(0);
    assertTrue(a2 instanceof FlowSubmission);
    assertEquals("a2", a2.getFormId());
    assertEquals("212", a2.getId());
    assertEquals(FormSubmissionState.PENDING_LITERAL, a2.getState());
    assertEquals("carl", a2.getUserIdentifier());
    assertEquals("approval", a2.getFormType().getFormTypeId());
    assertEquals("ann", a2.getFormType().getOwnerId());
    assertFalse(a2.isQuickEnabled());

    FormSubmission a1 = dao.findTaskSubmissions("t1", Arrays.asList("SUBMITTED"), false, false, null, "carl", NONE,
        null, null, Arrays.asList(APPROVAL), null, null).get(0);
    assertEquals("a1", a1.getFormId());
    assertTrue(a1.isQuickEnabled());

    // The true third argument selects error submissions of the order type, and the fourth selects
    // locked ones.
    List<FormSubmission> errors = dao.findTaskSubmissions("t1", NONE, true, false, null, "x", NONE, null, null, NONE,
        Arrays.asList(ORDER), null);
    assertEquals(Arrays.asList("o2"), errors.stream().map(FormSubmission::getFormId).collect(Collectors.toList()));
    List<FormSubmission> locked = dao.findTaskSubmissions("t1", NONE, false, true, null, "x", NONE, null, null, NONE, Arrays.asList(ORDER), null);
    assertEquals(Arrays.asList("o3"), locked.stream().map(FormSubmission::getFormId).collect(Collectors.toList()));
    assertEquals("carl", locked.get(0).getLockUserIdentifier());
    // Naming a locker that holds no lock gives no result.
    assertEquals(0, dao.findTaskSubmissions("t1", NONE, false, true, "dora", "x", NONE, null, null, NONE, Arrays.asList(ORDER), null).size());
    // The since argument takes Solr date math: NOW-1DAY keeps submissions from the last day.
    List<FormSubmission> lastDay = dao.findTaskSubmissions("t1", NONE, false, false, null, "x", NONE, "NOW-1DAY", null, NONE,
        Arrays.asList(ORDER), null);
    assertEquals(Arrays.asList("o4", "o5", "o7"), lastDay.stream().map(FormSubmission::getFormId).sorted().collect(Collectors.toList()));
  }

  @Test
  void exportWritesAHeaderFromTheFieldMetadataAndARowPerDocument() throws Exception {
    StringWriter csv = new StringWriter();
    dao.exportSubmissions(csv, "t1", ORDER, null, null, Arrays.asList("submitteddate", "state", "createddate", "dc1_s"), SUBMITTED_ACME_OR_LARGE,
        new JSONArray("[{field: submitteddate, order: asc}]"), 0, 10);
    // The first line is the header of display labels from the field metadata, for example "Started
    // Date" for createddate and "customer" for dc1_s. It is followed by one row per matching
    // document.
    String[] lines = csv.toString().split("\n");
    assertEquals("\"Submitted Date\",\"State\",\"Started Date\",\"customer\"", lines[0]);
    assertEquals(3, lines.length);
    assertTrue(lines[1].contains("\"SUBMITTED\"") && lines[1].endsWith("\"Acme\""));
    assertTrue(lines[2].endsWith("\"Bolt\""));

    StringWriter all = new StringWriter();
    // With no projection, rule or sort, every projection field is exported, and the 7 lines are
    // the header plus six documents.
    dao.exportSubmissions(all, "t1", ORDER, null, null, null, null, null, 0, 10);
    assertTrue(all.toString().startsWith("\"Submitted Date\",\"Error\",\"customer\",\"amount\",\"sku\",\"State\""));
    assertEquals(7, all.toString().split("\n").length);

    // This overload sends the raw SolrQuery and returns Solr's own CSV: a header line and one row
    // for o1.
    String solrCsv = dao.export("t1", new SolrQuery("id:o1"));
    assertEquals(2, solrCsv.trim().split("\n").length);
    assertTrue(solrCsv.contains("Acme"));
    // every parameter of the query is sent, in any order, as it is
    assertEquals("id,dc1_s\no5,Bolt", dao.export("t1", new SolrQuery().setFields("id", "dc1_s").setQuery("id:(o1 o5)")
        .addFilterQuery("+dc1_s:Bolt")).trim());
  }

  @Test
  void fieldMetadataIsTheMetadataFieldsPlusTheTypesKeyFields() throws Exception {
    List<SearchFieldType> data = dao.dataFields("t1", ORDER);
    assertEquals(Arrays.asList("dc1_s", "dc2_d", "dc3_ss"), data.stream().map(f -> f.id).collect(Collectors.toList()));
    // The serialized SearchFieldType exposes id as name and the label as display. It has a null
    // type, sort false, and the control type p3 its key field came from.
    assertEquals("{\"name\":\"dc3_ss\",\"display\":\"sku\",\"type\":null,\"sort\":false,\"controlTypeId\":\"p3\"}",
        new ObjectMapper().writeValueAsString(data.get(2)));
    // The order type has 11 predicate fields and 14 projection fields; both lists are metadata
    // fields plus the type's key fields.
    assertEquals(11, dao.predicateFields("t1", ORDER).size());
    assertEquals(Arrays.asList("submitteddate", "error", "dc1_s", "dc2_d", "dc3_ss", "state"),
        dao.projectionFields("t1", ORDER).stream().limit(6).map(f -> f.id).collect(Collectors.toList()));
    assertEquals(14, dao.projectionFields("t1", ORDER).size());
    // An unknown type gives an empty list rather than an error.
    assertTrue(dao.dataFields("t1", "nope!sales!ann").isEmpty());
  }
}
