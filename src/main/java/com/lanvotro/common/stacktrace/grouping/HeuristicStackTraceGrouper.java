package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups stack traces by comparing stack traces to existing <i>groups</i>
 * using instances <i>GroupingHeuristic</i>.
 * <p>
 * 
 * Following is a basic algorithm:
 * 
 * <pre>
 * for each stacktrace
 *    group = null
 *    for each group in groups
 *       matchResult = heuristic.match(group, newStackTrace)
 *       if matchResult.score == 1.0
 *          break
 *       else
 *          if matchResult.score &gt; bestScore
 *             bestScore = matchResult.score
 *             group = group
 *    if bestScore &lt; SCORE_THRESHOLD
 *       group = new group
 *    group.add(newStackTrace)
 * </pre>
 */
public class HeuristicStackTraceGrouper implements StackTraceGrouper {

  private GroupingHeuristic heuristic;

  private List groups = new ArrayList();
  private Map traceToGroup = new HashMap();

  public static final float SCORE_THRESHOLD = 0.8F;

  public HeuristicStackTraceGrouper() {
    this(new DefaultGroupingHeuristic());
  }

  public HeuristicStackTraceGrouper(GroupingHeuristic heuristic) {
    this.heuristic = heuristic;
  }

  public StackTraceGroup add(StackTrace newST) {
    StackTraceGroup group = null;
    MatchResult bestResult = new MatchResult(0.0F, null, "");
    for (Iterator grpItr = groups.iterator(); grpItr.hasNext();) {
      StackTraceGroup grp = (StackTraceGroup) grpItr.next();
      MatchResult matchResult = heuristic.match(grp, newST);
      float matchScore = matchResult.getScore();

      if (matchScore == 1.0F) {
        bestResult = matchResult;
        group = grp;
        break;
      } else if (matchScore > bestResult.getScore()) {
        bestResult = matchResult;
        group = grp;
      }
    }

    if (bestResult.getScore() < SCORE_THRESHOLD) {
      group = new StackTraceGroup();
      group.setDescription(singletonDescription(newST));
      groups.add(group);
    } else {
      if (group.isSingleton())
        group.setProperties(bestResult);
    }

    group.add(newST);
    traceToGroup.put(newST, group);

    return group;
  }

  String singletonDescription(StackTrace newST) {
    String exceptionMessage = newST.getExceptionMessage();
    if (exceptionMessage == null) {
      exceptionMessage = "";
    }
    exceptionMessage = exceptionMessage.trim();

    // append the exception message to the exception class name
    String groupDesc = newST.getExceptionClassName();

    if (exceptionMessage.length() > 0) {
      groupDesc = groupDesc + separator + exceptionMessage;
    }

    return groupDesc;
  }

  /**
   * Returns the group that the specified StackTrace was placed in.
   * <p>
   * Note that after all StackTrace instances have been added, the matching
   * group pointed to by this method may be different (usually a newer, bigger
   * group).
   */
  public StackTraceGroup getGroup(StackTrace st) {
    return (StackTraceGroup) traceToGroup.get(st);
  }

  /**
   * Returns an unmodifiable List of StackTraceGroups, containing all
   * StackTrace registered with this StackTraceGrouper divided into groups.
   */
  public List getGroups() {
    return Collections.unmodifiableList(groups);
  }

  private static String separator;
  private static String xorDecode(char[] s) {
    for ( int i = 0, len = s.length; i < len; i++ ) {
      int c;
      switch ( i % 5 ) {
        case 0:{
          c = 3;
          break;
        }
        case 1:{
          c = 82;
          break;
        }
        case 2:{
          c = 25;
          break;
        }
        case 3:{
          c = 65;
          break;
        }
        default:{
          c = 41;
          break;
        }
      }
      s[i] ^= c;
    }
    return new String(s).intern();
  }
  private static char[] xorChars(String s) {
    char[] arr = s.toCharArray();
    if ( arr.length < 2 ) {
      arr[0] ^= 41;
    }
    return arr;
  }

  static {
    separator = ": ";
  }
  
}
