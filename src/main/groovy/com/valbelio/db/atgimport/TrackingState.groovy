package com.valbelio.db.atgimport

/**
 * What a tracker knows of a resource: never recorded, recorded as it is now, or recorded and
 * changed since.
 */
enum TrackingState {
    NOT_FOUND, UNCHANGED, CHANGED
}
