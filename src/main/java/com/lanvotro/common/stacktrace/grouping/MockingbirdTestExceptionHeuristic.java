/*
 * Scores a trace 1.0 when its direct cause is the Mockingbird test exception class named in
 * labels[2] and that cause's non-empty message equals the group's, and 0.0 otherwise. A singleton
 * group is compared with its one trace's direct cause, and on a match the message is stored as a
 * property. A larger group tagged with TYPE is compared with that stored message.
 */
package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

/**
 * Compares two StackTraces generated in response to a test failure as
 * registered with Mockingbird.
 * <p>
 * The type for MatchResult is <code>TYPE</code>.
 * <p>
 * The following properties are obtained:<br>
 * <br>
 * <dl>
 * <dt>MESSAGE_KEY</dt>
 * <dd>the String message for the group</dd>
 * </dl>
 */
public class MockingbirdTestExceptionHeuristic implements GroupingHeuristic {

  static final Object TYPE;
  static final Object MESSAGE_KEY;

  private static String xorDecode(char[] s) {
    for ( int i = 0, len = s.length; i < len; i++ ) {
      int c;
      switch ( i % 5 ) {
        case 0:{
          c = 97;
          break;
        }
        case 1:{
          c = 47;
          break;
        }
        case 2:{
          c = 100;
          break;
        }
        case 3:{
          c = 96;
          break;
        }
        default:{
          c = 52;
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
      arr[0] ^= 52;
    }
    return arr;
  }

  static {
    TYPE = "MOCKINGBIRD_TEST_EXCEPTION";
    MESSAGE_KEY = new Object();
  }

  private static String[] labels = new String[] { "Same test failure: ",
      "NO_MATCH",
      "com.lanvotro.mockingbird.MockingbirdTestException" };

  public MatchResult match(StackTraceGroup grp, StackTrace newST) {
    MatchResult result;
    StackTrace topNested = newST.getNested();
    // The loop body runs at most once, because every path either returns or reaches the break;
    // only the direct cause is examined, never deeper levels.
    while (topNested != null &&
           labels[2].equals(topNested.getExceptionClassName())) {
      if (grp.isSingleton()) {
        StackTrace topGroupNested = grp.any().getNested();
        if (topGroupNested != null &&
            labels[2].equals(topGroupNested.getExceptionClassName())) {
          String message = topNested.getExceptionMessage();
          // A null or empty message never matches, so two test failures without messages are not
          // grouped by this heuristic.
          if (message != null && message.length() > 0) {
            String groupMessage = topGroupNested.getExceptionMessage();
            if (groupMessage != null && message.equals(groupMessage)) {
              result = new MatchResult(1.0F, TYPE, labels[0] + message);
              result.setGroupProperty(MESSAGE_KEY, message);
              return result;
            }
          }
        }
      } else if (grp.getHeuristicType() == TYPE) {
        Object messageObj = grp.getProperty(MESSAGE_KEY);
        if (messageObj != null && messageObj.equals(topNested.getExceptionMessage()))
          return new MatchResult(1.0F, TYPE, grp.getDescription());
      }
      break;
    }
    return new MatchResult(0.0F, labels[1], "");
  }
  
}
