package com.lanvotro.common.stacktrace;

import java.util.List;

/**
 * Represents a stack trace with possible nested stack traces.
 */
public interface StackTrace {

	public abstract String getExceptionClassName();

	public abstract String getExceptionMessage();

	public abstract List getAllExceptionMessages();

	public abstract List getFrames();

	public abstract List getAllFrames();

	public abstract String getOriginal();

	public abstract String getName();

	/**
	 * @return Returns the nested.
	 */
	public StackTrace getNested();

}
