package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

final public class RangeValidator {

  private RangeValidator() {
  }

  /**
   * Checks whether the value lies within [min, max].
   * A value that cannot be parsed is not valid.
   */
  public static boolean isValidRange(String val, double min, double max) {
    double doubleValue = 0D;
    try {
      doubleValue = Double.parseDouble(val);
    } catch (NumberFormatException e) {
      return false;
    }
    return isValidRange(doubleValue, min, max);
  }

  /**
   * Both bounds are inclusive; NaN fails both comparisons and is never in range.
   */
  public static boolean isValidRange(double doubleValue, double min,
      double max) {

    if ((doubleValue >= min) && (doubleValue <= max)) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the value lies within [min, max].
   * A value that cannot be parsed is not valid.
   */
  public static boolean isValidRange(String val, long min, long max) {
    long longValue = 0;
    try {
      longValue = Long.parseLong(val);
    } catch (NumberFormatException e) {
      return false;
    }
    return isValidRange(longValue, min, max);
  }

  /**
   * Both bounds are inclusive, so a single-value range with min equal to max is allowed.
   */
  public static boolean isValidRange(long longValue, long min,
      long max) {
    if ((longValue >= min) && (longValue <= max)) {
      return true;
    }
    return false;
  }
}
