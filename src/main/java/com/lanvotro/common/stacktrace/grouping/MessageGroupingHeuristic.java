/*
 * Scores a trace 1.0 against a group when some exception in its cause chain has the same class
 * name and the same non-empty message as the group, and 0.0 otherwise. An empty group always
 * scores 0.0. A singleton group is compared trace to trace, and on a match the message and class
 * name go into the result's properties. A larger group is compared against those stored
 * properties.
 */
package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

/**
 * The type for MatchResult is the String "REASON..." type of the match.
 * <p>
 * The following properties are obtained:<br>
 * <br>
 * <dl>
 * <dt>MESSAGE_KEY</dt>
 * <dd>the String message for the group</dd>
 * <dt>EXCEPTION_KEY</dt>
 * <dd>the exception class name for the group</dd>
 * </dl>
 */
public class MessageGroupingHeuristic implements GroupingHeuristic {

  static final String REASON_MESSAGE_MATCH;
  static final String REASON_EMPTY_GROUP;

  /**
   * Plain Object keys compare by identity, so they cannot clash with another heuristic's keys in a
   * group's property map.
   */
  static final Object MESSAGE_KEY = new Object();
  static final Object EXCEPTION_KEY = new Object();
  /**
   * Messages shorter than this never count as matching; at 1 this rules out only the empty string.
   */
  static final int MIN_MATCHING_MESSAGE_LENGTH = 1;

  private static String[] reasons = { "Same message: \"",
      "NO_MATCH" };

  private static String xorDecode(char[] s) {
    for ( int i = 0, len = s.length; i < len; i++ ) {
      int c;
      switch ( i % 5 ) {
        case 0:{
          c = 89;
          break;
        }
        case 1:{
          c = 46;
          break;
        }
        case 2:{
          c = 103;
          break;
        }
        case 3:{
          c = 40;
          break;
        }
        default:{
          c = 14;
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
      arr[0] ^= 14;
    }
    return arr;
  }

  static {
    REASON_MESSAGE_MATCH = "MESSAGE_MATCH";
    REASON_EMPTY_GROUP = "EMPTY_GROUP";
  }

  /** Compares the exception messages of the stack trace with the group. */
  public MatchResult match(StackTraceGroup grp, StackTrace newST) {
    MatchResult result;

    if (grp.isEmpty()) {
      result = new MatchResult(0.0F, REASON_EMPTY_GROUP, "");
    } else if (grp.isSingleton()) {
      result = matchNewGroup(grp, newST);
    } else {
      result = matchExistingGroup(grp, newST);
    }
    
    return result;
  }

  private MatchResult matchNewGroup(StackTraceGroup grp, StackTrace newST) {
    MatchResult result;
    StackTrace existingST = grp.any();
    String[] messageAndException = findMatchingMessage(existingST, newST);
    if (messageAndException != null) {
      String messageMatch = messageAndException[0];
      String exception = messageAndException[1];
      float score = 1.0F;
      String type = REASON_MESSAGE_MATCH;
      // For a match on the message timeout the description reads Same message: "timeout", with the
      // closing quote added here.
      String description = reasons[0] + messageMatch + "\"";
      result = new MatchResult(score, type, description);
      result.setGroupProperty(MESSAGE_KEY, messageMatch);
      result.setGroupProperty(EXCEPTION_KEY, exception);
    } else {
      result = new MatchResult(0.0F, reasons[1], "");
    }
    
    return result;
  }

  private MatchResult matchExistingGroup(StackTraceGroup grp, StackTrace newST) {
    // Identity comparison: the group's type must be this same String instance, as placed in
    // results built by matchNewGroup.
    if (grp.getHeuristicType() == REASON_MESSAGE_MATCH) {
      Object ex = grp.getProperty(EXCEPTION_KEY);
      if (ex != null) {
        String msg = (String) grp.getProperty(MESSAGE_KEY);
        if (msg != null && messagesMatch(msg, ex, newST)) {
          String type = REASON_MESSAGE_MATCH;
          float score = 1.0F;
          String description = grp.getDescription();
          return new MatchResult(score, type, description);
        }
      }
    }
    return new MatchResult(0.0F, reasons[1], "");
  }

  private boolean messagesMatch(String msg1, String msg2) {
    // Only msg1 is checked for null and length; a null msg2 simply fails equals. For example ("",
    // "") gives false while ("x", "x") gives true.
    return (msg1 != null && msg1.length() >= MIN_MATCHING_MESSAGE_LENGTH && (msg1.equals(msg2)));
  }

  private boolean messagesMatch(String msg1, Object ex, StackTrace newST) {
    StackTrace nextST = newST;
    // Walks from newST down its nested causes and succeeds at the first level whose class name
    // equals the stored exception and whose message matches, so a match buried in a cause still
    // counts.
    while (nextST != null) {
      if (ex.equals(nextST.getExceptionClassName())
          && messagesMatch(msg1, nextST.getExceptionMessage()))
        return true;
      nextST = nextST.getNested();
    }
    return false;
  }

  private String[] findMatchingMessage(StackTrace originST, StackTrace newST) {
    StackTrace nextSTOrigin = originST;
    // Tries every pair of levels, with the origin chain outer and the new chain inner, and returns
    // the first pair with equal class names and matching messages. Example: existing A("x") caused
    // by B("y") and new C("z") caused by B("y") give {"y", "B"}, found on the second level of each
    // chain.
    while (nextSTOrigin != null) {
      StackTrace nextSTNew = newST;
      while (nextSTNew != null) {
        if (nextSTOrigin.getExceptionClassName().equals(
            nextSTNew.getExceptionClassName())) {
          if (messagesMatch(nextSTOrigin.getExceptionMessage(), nextSTNew
              .getExceptionMessage())) {
            return new String[] { nextSTOrigin.getExceptionMessage(),
                nextSTOrigin.getExceptionClassName() };
          }
        }
        nextSTNew = nextSTNew.getNested();
      }
      nextSTOrigin = nextSTOrigin.getNested();
    }
    return null;
  }

}
