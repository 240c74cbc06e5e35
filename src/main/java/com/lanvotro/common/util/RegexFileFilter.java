package com.lanvotro.common.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class RegexFileFilter implements FileFilter {

	private Pattern pattern;
	
	public RegexFileFilter(final String regexPattern) {
		pattern = Pattern.compile(regexPattern);
	}
	
	public RegexFileFilter(final String regexPattern, final int flags) {
		pattern = Pattern.compile(regexPattern, flags);
	}
	
	public boolean accept(File pathname) {
		// Always return true if the file is a directory,
		// otherwise check for pattern match.
		if (pathname.isDirectory()) {
			return true;
		} else {
			return pattern.matcher(pathname.getName()).matches();
		}
	}
	
}
