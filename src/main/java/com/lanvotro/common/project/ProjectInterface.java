/*
 * Shared project constants (default Java arguments, a path separator, directory names for results,
 * pending results, dashboard history and logs, a file extension and a temp prefix), plus a getter
 * and setter for a project's Java argument string.
 */
package com.lanvotro.common.project;

import com.lanvotro.lib.NoObfuscation;

public interface ProjectInterface extends NoObfuscation {

   public static final String DEFAULT_JAVA_ARGS = "";
   public static final String PATH_SEPARATOR = ";";

   public static final String RESULTS_DIR_NAME = ".results";
   public static final String PENDING_RESULTS_DIR_NAME = ".pending_results";
   public static final String SERVER_DASHBOARD_HISTORY_DIR = "dashboard_history";
   public static final String LOGS_DIR_NAME = ".logs";
   public static final String FILE_EXTENSION = "";

   public static final String PREFIX = ".temp$";

   public String getJavaArgs();

   public void setJavaArgs(String inString);
}
