/*
 * Translates a dashboard filter, a JSON object with field, operator, value and an optional type,
 * into a Solr query string. filter dispatches on the operator to small builders. Each builder
 * returns a StringBuilder of the form field:term, field:[a TO b] or a parenthesised group, and
 * negate and join wrap these in place. Values read from the JSON pass through convert, which
 * reformats dates and times and escapes Solr special characters. The public builders append what
 * they are given unless an Enumerator type asks for conversion.
 */
package com.obvefen.forms.insight.client;

import com.gauss.forms.form.type.TextDisplayTypes;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.eclipse.emf.common.util.Enumerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to build expressions for Solr filter queries
 */
public class QueryFilter
{
  /**
   * DURATION and TIME_DURATION are internal types that make convert leave duration text unescaped.
   * TIME_DURATION also selects time-of-day handling in withinDuration.
   */
  private static final String DURATION = "Duration";
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
  private static final String TIME_DURATION = "TimeDuration";
  private static final String TYPE = "type";
  private static final String VALUE = "value";

  private static final String WILDCARD = "*";

  /**
   * Parses XML Schema duration strings such as PT2H30M for the "is within last" operator. It is
   * created in the constructor, which rethrows a configuration failure unchecked.
   */
  private DatatypeFactory dtf;

 
  public QueryFilter() {
    try {
      dtf = DatatypeFactory.newInstance();
    } catch (DatatypeConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Convert dashboard filter expression to Solr filter expression
   * 
   * @param expression
   * @return expression to be passed to Solr facet.query or filter.
   */
  public String convert(JSONObject expression) {
    try {
      return filter(expression);
    } catch (JSONException e) {  
      throw new IllegalArgumentException(e);
    }
  }
  
  private String filter(JSONObject expression) throws JSONException {
      StringBuilder filter = null;
      boolean boundInclusive = true;
      String field = field(expression);
      List<String> values = null;
      
      switch (expression.getString("operator"))
      {
        case "not equal":
          filter = negate(equal(field, value(expression)));
          break;
          
        case "equal":
          filter = equal(field, value(expression));
          break;
    
        case "does not contain":
          filter = negate(contains(field, value(expression)));
          break;
          
        case "contains":
          filter = contains(field, value(expression));
          break;
          
        case "begins with":
          filter = beginsWith(field, value(expression));
          break;
          
        case "ends with":
          filter = endsWith(field, value(expression));
          break;
          
        // Falls through into the next case, so "less" only switches the upper bound to exclusive.
        // Value 5 gives field:[* TO 5}, while "less or equal" gives field:[* TO 5].
        case "less":
          boundInclusive = false;
        case "less or equal":
          filter = range(field, null, true, value(expression), boundInclusive);
          break;
          
        // Same fall-through: "greater" 5 gives field:{5 TO *], while "greater or equal" gives
        // field:[5 TO *].
        case "greater":
          boundInclusive = false;
        case "greater or equal":
          filter = range(field, value(expression), boundInclusive, null, true);
          break;
          
        case "not between":
          // The value must be a JSON array. Only its first two entries are used, and fewer than
          // two throws IndexOutOfBoundsException.
          values = values(expression);
          filter = negate(between(field, values.get(0), values.get(1)));
          break;
          
        case "between":
          values = values(expression);
          filter = between(field, values.get(0), values.get(1));
          break;
          
        case "not in":
          filter = negate(in(field, values(expression)));
          break;
          
        case "in":
          filter = in(field, values(expression));
          break;
          
        case "equal or null":
          // Matches an exact value or documents that lack the field. Value v for field f yields
          // (f:v OR (*:* -f:[* TO *])).
          filter = join("OR", equal(field, value(expression)), negate(notNull(field)));
          break;
          
        case "is null":
          filter = negate(notNull(field));
          break;
          
        case "is not null":
          filter = notNull(field);
          break;
          
        case "is within last":
          // Must run before value(expression). It rewrites the expression's type to a duration
          // type, which keeps the duration text from being escaped.
          String type = setDurationType(expression);
          filter = withinDuration(field, value(expression), type);
          break;
      
        default:
          break;
      }
      
      return filter.toString();
  }

  private String setDurationType(JSONObject expression) throws JSONException {
    /*
     * Time fields are filtered by a time-of-day duration (hours and minutes back from the current time);
     * all other types use a Solr date math duration.
     */
    String type = expression.optString(TYPE).equals(TextDisplayTypes.TIME_LITERAL.getName()) ? TIME_DURATION : DURATION;
    // This writes into the caller's JSONObject, so the same object, if reused, carries the
    // rewritten type.
    expression.put(TYPE, type);
    return type;
  }

  private StringBuilder field(CharSequence field) {
    return new StringBuilder(field).append(":");
  }
  
  private String field(JSONObject expression) throws JSONException {
    return expression.getString("field");
  }
  
  private String value(JSONObject expression) throws JSONException {
    // optString reads a missing type as an empty string rather than null, so convert can compare
    // it without a null check.
    return convert(valueType(expression), expression.getString(VALUE));
  }
  
  private String valueType(JSONObject expression) {
    return expression.optString(TYPE);
  }
  
  private List<String> values(JSONObject expression) throws JSONException {
    JSONArray input = expression.getJSONArray(VALUE);
    List<String> result = new ArrayList<String>(input.length());
    for (int i = 0; i < input.length(); i++) {
      // Every array element is converted with the same type that a single value would get.
      result.add(convert(valueType(expression), input.getString(i)));
    }
    return result;
  }
  
  /**
   * Escape value or convert to specific format
   * @param type is display type in dashboard style
   * @param value
   * @return
   */
  private String convert(String type, String value) {
    String result = value;
    // Date and time values get "Z" appended so they parse as UTC. They are then reformatted with
    // DATE_FORMAT and escaped like any other value, which backslash-escapes their colons.
    if (type.equals(TextDisplayTypes.DATE_LITERAL.getName())) {
      result = DateFormatUtils.formatUTC(DatatypeConverter.parseDate(value+"Z").getTimeInMillis(), DATE_FORMAT);
    } else if (type.equals(TextDisplayTypes.TIME_LITERAL.getName())) {
      result = DateFormatUtils.formatUTC(DatatypeConverter.parseTime(value+"Z").getTimeInMillis(), DATE_FORMAT);
    }
    // Duration text is returned raw. Everything else goes through ClientUtils.escapeQueryChars, so
    // a b becomes a\ b.
    return type.equals(DURATION) || type.equals(TIME_DURATION) ? result : ClientUtils.escapeQueryChars(result);
  }
  
  public StringBuilder equal(CharSequence field, Enumerator type, CharSequence value) {
    // With no type the value is appended verbatim, so callers must pass values that are already
    // escaped or that are meant to carry wildcards.
    return field(field).append(type == null ? value : convert(type.getName(), value.toString()));
  }

  private StringBuilder equal(CharSequence field, CharSequence value) {
    return equal(field, null, value);
  }
  
  public StringBuilder between(CharSequence field, CharSequence start, CharSequence end) {
    return range(field, start, true, end, true);
  }

  public StringBuilder notNull(CharSequence field) {
    // Open bounds on both ends, field:[* TO *], match every document that has any value in the
    // field.
    return range(field, null, true, null, true);
  }

  private StringBuilder in(CharSequence field, Collection<String> values) {
    return in(field, null, values);
  }
  
  public StringBuilder in(CharSequence field, Enumerator type, Collection<String> values) {
    // Values are OR-joined after the field, for example field:(a OR b). A single value gets no
    // parentheses, giving field:a.
    return field(field).append(join("OR", type, values.toArray(new String[values.size()])));
  }
  

  /**
   * Group a list of values using operator, ignoring null values and wrapping sub-group as
   * necessary.
   * 
   * @param operator Boolean AND or OR
   * @param values
   * @return Values joined using operator
   */
  public StringBuilder join(CharSequence operator, CharSequence... values) {
    return join(operator, null, values);
  }
  
  /**
   * Group a list of values using operator, ignoring null values and wrapping sub-group as
   * necessary.
   * 
   * @param operator Boolean AND or OR
   * @param values
   * @return Values joined using operator
   */
  public StringBuilder join(CharSequence operator, Enumerator type, CharSequence...  values) {
    StringBuilder result = new StringBuilder();
    String seperator = " " + operator + " ";
    int i = 0;
    for (CharSequence value : values) {
      // Null entries are skipped without leaving a separator, and parentheses are added only when
      // at least two parts were joined. join("OR", a, null, b) gives (a OR b), and join("OR", a)
      // gives a.
      if (value == null) continue;
      if (i > 0) result.append(seperator);
      result.append(type == null ? value : convert(type.getName(), value.toString()));
      i++;
    }
    if (i > 1) {
      result.insert(0, "(");
      result.append(")");
    }
    return result;
  }

  public StringBuilder withinDuration(CharSequence field, String value, String type) {
    // For time fields only the duration's hour and minute fields are subtracted from the current
    // time of day, so days and seconds are ignored.
    Duration duration = dtf.newDuration(value);
    StringBuilder start = null;
    if (type.equals(TIME_DURATION)) {
      LocalTime current = currentTime();
      LocalTime dt = current;
      if(duration.getHours() > 0) {
        dt = dt.minusHours(duration.getHours());
      }
      if (duration.getMinutes() > 0) {
        dt = dt.minusMinutes(duration.getMinutes());
      }
      // When the subtraction wraps past midnight, the window spans it. At 01:00 with PT2H the
      // start is 23:00, so the filter excludes 01:00 to 23:00 and requires a value. Otherwise the
      // range simply runs from the start to now.
      return dt.isAfter(current) ? join("AND", negate(between(field, dateTime(current), dateTime(dt))), notNull(field))
          : between(field, dateTime(dt), dateTime(current));
    }
    // Other fields use Solr date math, skipping every zero component. For example, P1DT2H yields
    // field:[NOW-1DAYS-2HOURS TO *].
    start = new StringBuilder("NOW");
    if (duration.getYears() > 0) {
      start.append("-").append(duration.getYears()).append("YEARS");
    }
    if (duration.getMonths() > 0) {
      start.append("-").append(duration.getMonths()).append("MONTHS");
    }
    if (duration.getDays() > 0) {
      start.append("-").append(duration.getDays()).append("DAYS");
    } 
    if (duration.getHours() > 0) {
      start.append("-").append(duration.getHours()).append("HOURS");
    }
    if (duration.getMinutes() > 0) {
      start.append("-").append(duration.getMinutes()).append("MINUTES");
    }
    if (duration.getSeconds() > 0) {
      start.append("-").append(duration.getSeconds()).append("SECONDS");
    }
    return between(field, start, null);
  }

  private LocalTime currentTime() {
    // Takes the hour and minute in the JVM's default zone, drops the seconds, and relabels them as
    // UTC on the epoch date. Comparisons therefore use the local wall clock.
    ZonedDateTime current = ZonedDateTime.now();
    ZonedDateTime dt = ZonedDateTime.of(1970, 1, 1, current.getHour(),
        current.getMinute(), 0, 0, ZoneId.of("UTC"));
    return dt.toLocalTime();
  }

  private StringBuilder dateTime(LocalTime time) {
    // Formats a time of day as a UTC timestamp on the fixed epoch date, so 23:00 becomes that date
    // followed by T23:00:00Z.
    return new StringBuilder("1970-01-01T").append(TIME_FORMAT.format(time)).append('Z');
  }

  public StringBuilder negate(StringBuilder filter) {
    // Modifies and returns the given builder. Prefixing *:* gives the exclusion a full document
    // set to subtract from, so f:v becomes (*:* -f:v), which also works when nested.
    filter.insert(0, "(*:* -");
    return filter.append(")");
  }

  public StringBuilder range(CharSequence field, CharSequence start, boolean startInclusive, CharSequence end, boolean endInclusive) {
    // Square brackets make a bound inclusive and braces make it exclusive. A null bound becomes *,
    // meaning open-ended.
    return field(field).append(startInclusive ? "[" : "{")
        .append(start == null ? WILDCARD : start).append(" TO ")
        .append(end == null ? WILDCARD : end)
        .append(endInclusive ? "]" : "}");
  }

  public StringBuilder beginsWithText(CharSequence field, String value) {
    // The public text variants escape the value first and leave the wildcard unescaped, so
    // beginsWithText(f, "a b") gives f:a\ b*. The private variants take values that value() has
    // already converted.
    return beginsWith(field, ClientUtils.escapeQueryChars(value));
  }
  
  private StringBuilder beginsWith(CharSequence field, String value) {
    return equal(field, beginsWith(value));
  }

  public CharSequence beginsWith(String value) {
    return new StringBuilder(value).append(WILDCARD);
  }

  public StringBuilder endsWithText(CharSequence field, String value) {
    return endsWith(field, ClientUtils.escapeQueryChars(value));
  }
  
  private StringBuilder endsWith(CharSequence field, String value) {
    return equal(field, WILDCARD + value);
  }

  private StringBuilder contains(String field, String value) {
    return equal(field, WILDCARD + value + WILDCARD);
  }

  public StringBuilder containsText(String field, String value) {
    return contains(field, ClientUtils.escapeQueryChars(value));
  }
}
