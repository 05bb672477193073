package com.valbelio.db.atgimport

/**
 * Marker interface for import steps
 */
public interface ImportStep {}
