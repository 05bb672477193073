package com.valbelio.db.atgimport

/**
 * A context capable of tracking changes for a given resource.
 */
interface TrackCapable {
    /**
     * Track a resource of interest.
     * @return the tracking state for the given resource.
     */
    TrackingState track(File resource, File context)

    /**
     * Determines if the given resource should run for the given context.
     * @return true or false
     */
    boolean shouldRun(File resource, File context)

    /**
     * Record a run for the given resource.
     */
    boolean record(File resource, File context)
}
