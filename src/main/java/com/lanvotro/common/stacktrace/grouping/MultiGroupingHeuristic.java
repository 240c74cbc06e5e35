package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Combines several heuristics, using either the first match above the
 * threshold or the best of all the matches.
 */
public class MultiGroupingHeuristic implements GroupingHeuristic {

  /**
   * Use the first match greater than the threshold.
   */
  public static final int FIRST_MATCH = 0;

  /**
   * Use the best of all the matches.
   */
  public static final int BEST_MATCH = 1;

  private List heuristics = new ArrayList();
  private float threshold;
  private int mode;

  public MultiGroupingHeuristic(int mode, float threshold) {
    this.mode = mode;
    this.threshold = threshold;
  }

  public MultiGroupingHeuristic(int mode, float threshold,
      GroupingHeuristic[] heuristics) {
    this(mode, threshold);
    this.heuristics.addAll(Arrays.asList(heuristics));
  }

  public void add(GroupingHeuristic heuristic) {
    heuristics.add(heuristic);
  }

  public MatchResult match(StackTraceGroup grp, StackTrace newST) {
    MatchResult bestResult = null;
    for (Iterator i = heuristics.iterator(); i.hasNext();) {
      GroupingHeuristic next = (GroupingHeuristic) i.next();
      MatchResult nextResult = next.match(grp, newST);
      if (bestResult == null || nextResult.getScore() > bestResult.getScore())
        bestResult = nextResult;
      if (mode == FIRST_MATCH && nextResult.getScore() > threshold)
        break;
    }
    return bestResult;
  }
}
