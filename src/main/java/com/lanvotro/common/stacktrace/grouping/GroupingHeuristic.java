package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

public interface GroupingHeuristic {

  static final String REASON_NO_MATCH = "NO_MATCH";

  /**
   * Compare a single StackTrace to a StackTraceGroup.
   * <p>
   * If the group being tested is empty, or is a 'singleton' (contains only one
   * StackTrace), the heuristic should compare the two StackTrace objects. If
   * the group contains more than one StackTrace the heuristic should compare
   * the stack trace to the group's internal properties.
   */
  MatchResult match(StackTraceGroup grp, StackTrace newST);
}
