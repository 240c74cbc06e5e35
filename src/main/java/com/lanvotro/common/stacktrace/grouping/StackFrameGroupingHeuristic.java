/*
 * Groups traces by a shared code location. MarkerIterator flattens each trace and its nested
 * causes into markers that pair a frame's class and source location with the class of the
 * exception that frame belongs to, and frames from ignored packages are dropped. A singleton group
 * scores 1.0 when the two traces share a marker, which then becomes a group property. A larger
 * group matches when the new trace contains the stored marker. An empty group or no shared marker
 * scores 0.0, and each trace's marker set is cached.
 */
package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackFrame;
import com.lanvotro.common.stacktrace.StackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StackFrameGroupingHeuristic implements GroupingHeuristic {

  private static String xorDecode(char[] s) {
    for ( int i = 0, len = s.length; i < len; i++ ) {
      int c;
      switch ( i % 5 ) {
        case 0:{
          c = 23;
          break;
        }
        case 1:{
          c = 105;
          break;
        }
        case 2:{
          c = 64;
          break;
        }
        case 3:{
          c = 16;
          break;
        }
        default:{
          c = 87;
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
      arr[0] ^= 87;
    }
    return arr;
  }

  static {
    REASON_EMPTY_GROUP = "EMPTY_GROUP";
    REASON_COMMON_ORIGIN = "COMMON_ORIGIN";
  }

  static final String REASON_EMPTY_GROUP;
  static final String REASON_COMMON_ORIGIN;

  /**
   * Identity key under which the shared StackFrameLocationMarker is stored in the group's
   * properties.
   */
  static final Object LOCATION_KEY = new Object();

  private static String[] labels = new String[] { "NO_MATCH",
      "junit.",
      "sun.",
      "java.",
      "javax.",
      "com.lanvotro.",
      "Common origin: ",
      "jdk." };

  /**
   * Compares stack traces by looking for a common origin.
   */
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
    StackFrameLocationMarker locationMarker = findCommonLocation(existingST,
        newST);

    if (locationMarker != null) {
      float score = 1.0F;
      String type = REASON_COMMON_ORIGIN;
      // The description is the Common origin: label followed by the shared marker's source
      // location text.
      String description = labels[6]
          + locationMarker.getSourceLocation();
      result = new MatchResult(score, type, description);
      result.setGroupProperty(LOCATION_KEY, locationMarker);
    } else {
      result = new MatchResult(0.0F, labels[0], "");
    }

    return result;
  }

  private MatchResult matchExistingGroup(StackTraceGroup grp, StackTrace newST) {
    // Identity comparison with the constant, matching the type set in results built by
    // matchNewGroup.
    if (grp.getHeuristicType() == REASON_COMMON_ORIGIN) {
      StackFrameLocationMarker location = (StackFrameLocationMarker) grp
          .getProperty(LOCATION_KEY);
      if (location != null && containsLocation(newST, location)) {
        return new MatchResult(1.0F, REASON_COMMON_ORIGIN, grp
            .getDescription());
      }
    }
    return new MatchResult(0.0F, labels[0], "");
  }

  /**
   * Strip any unwanted stack frames, leaving only meaningful ones that exist
   * in the users code somewhere.
   */
  List filterStackFrames(List frameList) {
    List filteredList = new ArrayList(frameList.size());
    for (Iterator i = frameList.iterator(); i.hasNext();) {
      StackFrame next = (StackFrame) i.next();
      if (!shouldIgnore(next))
        filteredList.add(next);
    }
    return filteredList;
  }

  private static boolean shouldIgnore(StackFrame aFrame) {
    String className = aFrame.getClassName();
    return shouldIgnore(className);
  }

  /** Whether frames of the given class are left out of the comparison. */
  private static boolean shouldIgnore(String className) {
    // Prefix tests cover java., javax., sun., com.lanvotro. and jdk., but junit. is matched
    // anywhere in the name, so org.junit.Assert is left out as well as junit.framework.Assert.
    return (className.startsWith(labels[3]) ||
        className.startsWith(labels[4]) ||
        className.startsWith(labels[2])
        || className.indexOf(labels[1]) >= 0 ||
        className.startsWith(labels[5]) ||
        className.startsWith(labels[7]));
  }

  /**
   * Maps each StackTrace to its filtered marker set, so comparing one trace against many groups
   * walks its frames only once. Lookups rely on StackTrace's own equals and hashCode.
   */
  private Map locationsCache = new HashMap();

  private Set getLocationsSet(StackTrace st) {
    Set locations = (Set) locationsCache.get(st);
    if (locations == null) {
      // LinkedHashSet keeps MarkerIterator's order, outer trace first, which findCommonLocation
      // relies on; a repeated marker, such as a recursive method's frame, is kept once.
      locations = new LinkedHashSet();
      Iterator locationsItr = new MarkerIterator(st);
      while (locationsItr.hasNext()) {
        StackFrameLocationMarker next = (StackFrameLocationMarker) locationsItr
            .next();
        if (!shouldIgnore(next.getFrameClassName()))
          locations.add(next);
      }
      locationsCache.put(st, locations);
    }
    return locations;
  }

  /**
   * Finds the first location of st1 that also occurs in st2 and returns the
   * StackFrameLocationMarker for it, or null if there is none.
   */
  StackFrameLocationMarker findCommonLocation(StackTrace st1, StackTrace st2) {
    Set firstSet = getLocationsSet(st1);
    Set secondSet = getLocationsSet(st2);
    Iterator firstItr = firstSet.iterator();
    // The first set is walked in order, so the location reported is the earliest one in st1, and
    // st1's own frames win over its causes' frames.
    while (firstItr.hasNext()) {
      StackFrameLocationMarker next = (StackFrameLocationMarker) firstItr
          .next();
      if (secondSet.contains(next))
        return next;
    }
    return null;
  }

  boolean containsLocation(StackTrace propertiesST,
      StackFrameLocationMarker locationMarker) {
    // Unlike getLocationsSet, this walks the markers unfiltered and uncached, looking up the
    // stored marker among every frame of propertiesST and its causes.
    Iterator locationsItr = new MarkerIterator(propertiesST);
    while (locationsItr.hasNext()) {
      StackFrameLocationMarker next = (StackFrameLocationMarker) locationsItr
          .next();
      if (locationMarker.equals(next))
        return true;
    }
    return false;
  }

  /**
   * Yields one StackFrameLocationMarker per frame: first all frames of the starting trace, then
   * those of each nested cause in turn. currentST always points at the trace whose frames frameItr
   * is walking.
   */
  final class MarkerIterator implements Iterator {

    public MarkerIterator(StackTrace curr) {
      currentST = curr;
      frameItr = currentST.getFrames().iterator();
    }

    StackTrace currentST;

    Iterator frameItr;

    public boolean hasNext() {
      if (frameItr.hasNext())
        return true;
      else {
        StackTrace nextST = currentST.getNested();
        // Looks only one level ahead, so a cause with no frames ends the iteration even when a
        // deeper cause has frames.
        return (nextST != null && nextST.getFrames().size() > 0);
      }
    }

    public Object next() {
      // a trace without frames of its own goes straight to its cause
      if ( ! frameItr.hasNext()) {
        currentST = currentST.getNested();
        frameItr = currentST.getFrames().iterator();
      }
      StackFrame nextFrame = (StackFrame) frameItr.next();
      // Read before the switch below, so the marker carries the exception of the trace this frame
      // came from, not that of its cause.
      String exceptionClassName = currentST.getExceptionClassName();
      // update currentST if this is the end of a nested block
      if ( ! frameItr.hasNext() && currentST.getNested() != null) {
        currentST = currentST.getNested();
        frameItr = currentST.getFrames().iterator();
      }
      return new StackFrameLocationMarker(exceptionClassName, nextFrame);
    }

    public StackFrameLocationMarker nextMarker() {
      return (StackFrameLocationMarker) next();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  static final class StackFrameLocationMarker {

    private String sourceLocation;
    private String frameClassName;

    private String exceptionClass;

    public StackFrameLocationMarker(String exceptionClassName, StackFrame sf) {
      exceptionClass = exceptionClassName;
      sourceLocation = sf.getSourceLocation();
      frameClassName = sf.getClassName();
    }

    public String getSourceLocation() {
      return sourceLocation;
    }

    public String getFrameClassName() {
      return frameClassName;
    }

    public String getExceptionClassName() {
      return exceptionClass;
    }

    /**
     * hashCode and equals use the same three fields and treat null as a value, keeping set lookups
     * and containsLocation consistent. The same class and location under different exception
     * classes gives two distinct markers.
     */
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result
          + ((exceptionClass == null) ? 0 : exceptionClass.hashCode());
      result = prime * result
          + ((frameClassName == null) ? 0 : frameClassName.hashCode());
      result = prime * result
          + ((sourceLocation == null) ? 0 : sourceLocation.hashCode());
      return result;
    }

    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      final StackFrameLocationMarker other = (StackFrameLocationMarker) obj;
      if (exceptionClass == null) {
        if (other.exceptionClass != null)
          return false;
      } else if (!exceptionClass.equals(other.exceptionClass))
        return false;
      if (frameClassName == null) {
        if (other.frameClassName != null)
          return false;
      } else if (!frameClassName.equals(other.frameClassName))
        return false;
      if (sourceLocation == null) {
        if (other.sourceLocation != null)
          return false;
      } else if (!sourceLocation.equals(other.sourceLocation))
        return false;
      return true;
    }
  }

}
