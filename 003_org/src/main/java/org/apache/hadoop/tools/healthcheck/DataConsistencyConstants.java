/*
 * Exit codes that DataConsistency returns from run and passes to System.exit, and the
 * configuration keys it and its job share.
 */
package org.apache.hadoop.tools.healthcheck;

public final class DataConsistencyConstants {

  /**
   * Zero means success; every failure code is negative.
   */
  public static final int SUCCESS = 0;
  public static final int INVALID_ARGUMENT = -1;
  public static final int DUPLICATE_INPUT = -2;
  public static final int IOERROR = -3;
  public static final int UNKNOWN_ERROR = -999;


  /**
   * Key for the record count of the file listing, set by doBuildListing.
   */
  public static final String CONF_LABEL_TOTAL_NUMBER_OF_FILES = "mapred.number.of.files";
  public static final String CONF_LABEL_LISTING_FILE_PATH = "dataconsistency.listing.file.path";
  public static final String CONF_LABEL_DATACONSISTENCY_JOB_ID = "dataconsistency.job.id";
  public static final String CONF_LABEL_META_FOLDER = "dataconsistency.meta.folder";
  /**
   * Key for the map count taken from the -m option, default 20.
   */
  public static final String NUM_MAPS = "dataconsistency.job.maps";

  public static final String CONF_LABEL_TARGET_FINAL_PATH = "dataconistency.target.final.path";

  public static final String CONF_LABEL_TARGET_WORK_PATH = "dataconistency.target.work.path";

  // Private constructor to prevent instantiation
  private DataConsistencyConstants() {
  }
}
