package com.lanvotro.common.stacktrace.grouping;

import com.lanvotro.common.stacktrace.StackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of related stack traces, with the type of the heuristic match that
 * formed it, a description of why they belong together and the properties the
 * heuristic compares further stack traces against.
 */
public class StackTraceGroup {

  private List traces = new ArrayList();
  private String description = "";
  private Object heuristicType;
  private Map properties = new HashMap();

  public void add(StackTrace st) {
    traces.add(st);
  }

  public boolean isEmpty() {
    return traces.isEmpty();
  }

  public boolean isSingleton() {
    return traces.size() == 1;
  }

  /**
   * Returns a stack trace of the group (the first one added), or null if the
   * group is empty.
   */
  public StackTrace any() {
    return traces.isEmpty() ? null : (StackTrace) traces.get(0);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Object getHeuristicType() {
    return heuristicType;
  }

  public Object getProperty(Object key) {
    return properties.get(key);
  }

  /**
   * Takes the type, description and group properties of a match.
   */
  public void setProperties(MatchResult result) {
    heuristicType = result.getType();
    description = result.getDescription();
    properties.clear();
    if (result.getGroupProperties() != null)
      properties.putAll(result.getGroupProperties());
  }
}
