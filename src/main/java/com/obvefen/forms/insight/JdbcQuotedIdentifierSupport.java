/*
 * Builds quoted SQL identifiers and strips them again, using the quote string the database reports
 * once, at construction, through one borrowed connection. The paging reader uses unquoted to find
 * sort key columns in a result set by their bare names.
 */
package com.obvefen.forms.insight;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Quotes SQL identifiers with the database's own identifier quote string, so that lower case names
 * are taken as they are written.
 */
public class JdbcQuotedIdentifierSupport {

  private final String quote;

  public JdbcQuotedIdentifierSupport(DataSource dataSource) {
    try (Connection connection = dataSource.getConnection()) {
      // Trimmed because JDBC reports a single space when identifier quoting is not supported; the
      // quote is then empty and names pass through unchanged.
      this.quote = connection.getMetaData().getIdentifierQuoteString().trim();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** "name" */
  public String quoted(String name) {
    return quote + name + quote;
  }

  /** alias."name", or "name" when the alias is null. */
  public String quoted(String alias, String name) {
    return alias == null ? quoted(name) : alias + "." + quoted(name);
  }

  /** alias."a",alias."b" */
  public String quotedList(String alias, List<String> names) {
    return names.stream().map(name -> quoted(alias, name)).collect(Collectors.joining(","));
  }

  /** The bare name of a quoted identifier, as a result set knows its column. */
  public String unquoted(String name) {
    // Removes every occurrence of the quote, not only the outer pair, so a name that itself
    // contains the quote string loses those characters too.
    return StringUtils.remove(name, quote);
  }
}
