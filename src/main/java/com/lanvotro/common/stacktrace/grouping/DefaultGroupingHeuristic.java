package com.lanvotro.common.stacktrace.grouping;

/**
 * Heuristic that applies all of the default heuristics.
 */
public final class DefaultGroupingHeuristic extends MultiGroupingHeuristic {

  public DefaultGroupingHeuristic() {
    super(MultiGroupingHeuristic.FIRST_MATCH, 0.8F);
    add(new MockingbirdTestExceptionHeuristic());
    add(new StackFrameGroupingHeuristic());
    add(new MessageGroupingHeuristic());
  }
}
