/*
 * The data tracking table of a migration root: a plain properties file under the root that maps
 * each imported resource, by its path relative to its context, to its last-modified time when it
 * was imported.
 */
package com.valbelio.db.atgimport

class DataTrackingTable implements TrackCapable {

    final File tableFile
    private final Properties table = new Properties()

    DataTrackingTable(File migrationRootDir) {
        tableFile = new File(migrationRootDir, 'data-tracking-table.properties')
        if (tableFile.exists()) {
            tableFile.withInputStream { table.load(it) }
        }
    }

    TrackingState track(File resource, File context) {
        String recorded = table.getProperty(key(resource, context))
        if (recorded == null) {
            return TrackingState.NOT_FOUND
        }
        return recorded == String.valueOf(resource.lastModified()) ? TrackingState.UNCHANGED : TrackingState.CHANGED
    }

    boolean shouldRun(File resource, File context) {
        return track(resource, context) != TrackingState.UNCHANGED
    }

    boolean record(File resource, File context) {
        table.setProperty(key(resource, context), String.valueOf(resource.lastModified()))
        tableFile.withOutputStream { table.store(it, 'Imported resources: path relative to their context = last modified') }
        return true
    }

    private static String key(File resource, File context) {
        return context.toPath().toAbsolutePath().normalize().relativize(resource.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/' as char)
    }
}
