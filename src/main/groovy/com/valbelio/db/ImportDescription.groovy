/*
 * Parses a NAME:VALUE description file into a datasource name, a top-level module list and an
 * ordered list of import steps, all filled in by the constructor. Each DATAIMPORT or REPOLOADER
 * line becomes one step list whose first element is the name as written, followed by the fields
 * captured from its value. Malformed lines are logged and skipped rather than ending the scan.
 */
package com.valbelio.db

import java.util.regex.Matcher
import java.util.regex.Pattern

class ImportDescription {
  String dataSourceName
  List<String> topLevelModuleList = []
  /**
   * Keeps file order; each element is a list, with four items for DATAIMPORT and two for
   * REPOLOADER.
   */
  List<Object> importSteps = []

  public ImportDescription(File file, AtgLogHelper log) {
    // Counts only non-blank, non-comment lines, because the early returns skip the increment, so
    // logged numbers differ from file line numbers.
    Integer lineNumber = 0
    try {
      file.eachLine { String line ->
        String s = line.trim()
        if (!s) return // Skip empty lines
        if (s.startsWith("#")) return // Skip comment lines

        // Splits at the first colon and compares the untrimmed name case-insensitively; later
        // colons stay in the value, e.g. "DataImport:Repository:/r Path:p Module:m" yields step
        // ["DataImport", "/r", "p", "m"].
        Integer index = line.indexOf(':')
        if (index<0) {
          log?.error("File format error, missing \":\" character on line ${lineNumber}. Expected format is NAME:VALUE")
        } else {
          String name = line.substring(0, index)
          String value = line.substring(index+1)
          log?.debug("Line ${lineNumber}. Name: \"${name}\". Value: \"${value}\".")
          if( name.toUpperCase().equals("DATASOURCE NAME") ) {
            log?.debug(" Found datasource name on line ${lineNumber}")
            dataSourceName = value.trim()
          }
          else if( name.toUpperCase().equals("TOP LEVEL MODULE LIST") ) {
            log?.debug(" Found module list on line ${lineNumber}")
            value = value.trim()
            // Splits only on comma plus space, so "A,B" stays one entry; repeated lines append to
            // the list.
            topLevelModuleList.addAll(value.split(", "))
            log?.debug("  module list size: ${topLevelModuleList.size()}")
          }
          else if( name.toUpperCase().equals("DATAIMPORT") ) {
            log?.debug(" Found import of type \"${name}\" on line ${lineNumber}")
            value = value.trim()

            Pattern p = ~/Repository:(\S+) Path:(\S+) Module:(\S+).*$/
            Matcher m = value =~ p

            if( m.matches() ) {
              def list = [name, m[0][1], m[0][2], m[0][3]] // Repository, Path, Module
              importSteps.add(list)
            }
            else {
              log?.error("Error parsing \"${name}\" pattern on line ${lineNumber} in file \"${file}\". Data:\"${line}\".")
            }
          }
          else if( name.toUpperCase().equals("REPOLOADER") ) {
            log?.debug(" Found import of type ${name} on line ${lineNumber}")
            value = value.trim()

            // files="..."
            Pattern p = ~/files=\"(.+)\"$/
            Matcher m = value =~ p

            if( m.matches() ) {
              def list = [name, m[0][1]] // files=
              importSteps.add(list)
            }
            else {
              log?.error("Error parsing \"${name}\" pattern on line ${lineNumber} in file \"${file}\". Data:\"${line}\".")
            }
          }
        }
        lineNumber++
      }
    }catch (Throwable t) {
      // Fields keep whatever was parsed before the failure.
      log?.error("Error constructing ImportDescription from file '${file?.path}': ${t}")
    }

    log?.info("Scanned ${lineNumber} lines from file \"${file.name}\". Datasource name: \"${dataSourceName}\". Module list: \"${topLevelModuleList}\".")
  }
}
