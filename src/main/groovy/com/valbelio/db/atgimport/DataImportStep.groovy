/*
 * A plain ImportStep record of repository, path and module strings.
 */
package com.valbelio.db.atgimport

/**
 * Holds the repository, path and module of an imported data item
 */
public class DataImportStep implements ImportStep {
	String repository, path, module
}
