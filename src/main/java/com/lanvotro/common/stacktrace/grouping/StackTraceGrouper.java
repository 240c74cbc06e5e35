package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

import java.util.List;

/**
 * Divides stack traces into groups of related traces.
 */
public interface StackTraceGrouper {

  /**
   * Places a stack trace in a group and returns that group.
   */
  StackTraceGroup add(StackTrace newST);

  /**
   * Returns the group that the stack trace was placed in, or null.
   */
  StackTraceGroup getGroup(StackTrace st);

  /**
   * Returns the List of StackTraceGroups.
   */
  List getGroups();
}
