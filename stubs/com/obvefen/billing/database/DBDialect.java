package com.obvefen.billing.database;

/**
 * Stand-in for the platform's database dialects: Oracle and H2, the database this project runs on.
 */
public enum DBDialect {
  ORACLE, H2
}
