/*
 * Accepts file names whose trimmed form ends with the suffix taken from a path pattern, ignoring
 * case by default.
 */
package com.valbelio.db.atgimport

class RepoLoaderFileFilter implements FilenameFilter {

	String acceptedEnding = ""
	String dir = ""
	boolean isCaseSensitive = false

	RepoLoaderFileFilter(final String pattern) {
		if (pattern != null) {
			String endEx = pattern
			Integer lastFileSep = pattern.lastIndexOf(File.separator)
			if (lastFileSep >= 0) {
				endEx = pattern.substring(lastFileSep + 1)
				dir = pattern - endEx
			} else {
				dir = pattern
			}
			// drop the leading wildcard of a "*.ext" pattern
			if (endEx.contains("*.")) {
				endEx = endEx.substring(1)
			}
			acceptedEnding = (isCaseSensitive ? endEx : endEx.toUpperCase())
		}
	}

	public boolean accept(final File directory, final String fileName) {
		String myFileName = fileName != null ? fileName.trim() : null
		if (myFileName != null) {
			// A null pattern leaves the ending empty, so every name matches.
			return isCaseSensitive ? myFileName.endsWith(acceptedEnding) : myFileName.toUpperCase().endsWith(acceptedEnding)
		}
		// Null file names are accepted too.
		return true
	}
}
