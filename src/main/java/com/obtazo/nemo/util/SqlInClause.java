package com.obtazo.nemo.util;

public final class SqlInClause {

  private SqlInClause() {
  }

  /**
   * "?,?,?" for 3: the placeholders inside an IN ( ... ) clause, whose values go in the
   * selection arguments; "" for 0, which SQLite reads as an empty set.
   */
  public static String makePlaceholders(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(i == 0 ? "?" : ",?");
    }
    return sb.toString();
  }
}
