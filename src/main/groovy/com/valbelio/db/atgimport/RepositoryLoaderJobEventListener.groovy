/*
 * Tracks outstanding repository loader jobs with a counter so that a caller can block until they
 * finish. The listener is registered on a LoaderManagerImpl through addJobEventListener. The count
 * is raised only through increaseOperationCount, and cancelled, completed and suspended job events
 * each lower it. Created and started events are only logged. waitForCompletion polls until the
 * count is zero or below.
 */
package com.valbelio.db.atgimport

import atg.repository.loader.JobEvent
import atg.repository.loader.JobEventListener
import atg.repository.loader.LoaderManagerImpl

import com.valbelio.db.AtgLogHelper

/**
 * This class keeps track of outstanding Loader jobs, so that callers
 * can wait until the Loader is complete before they continue.
 *
 */
class RepositoryLoaderJobEventListener implements JobEventListener {

    /**
     * Read by the waiting thread and changed by loader callbacks; it is only written through the
     * synchronized increase and decrease methods, and volatile so that the waiter sees each change.
     */
    private volatile int outstandingOperationCount = 0
    private AtgLogHelper logger

    RepositoryLoaderJobEventListener(AtgLogHelper logger) {
        this.logger = logger
    }

    int getOperationCount() {
        return outstandingOperationCount
    }

    synchronized increaseOperationCount() {
        ++outstandingOperationCount
    }

    synchronized decreaseOperationCount() {
        --outstandingOperationCount
    }

    void addJobEventListener(LoaderManagerImpl loaderManagerImpl) {
        logger?.info("Adding Job Event Listener.")

        JobEventListener[] jel = loaderManagerImpl.getJobEventListeners()
        JobEventListener[] newJel = null
        if (jel == null) {
            newJel = new JobEventListener[1]
            newJel[0] = this
        }
        else {
            // Makes the array one slot longer, puts this listener first and copies the earlier
            // listeners after it, so none are dropped; two existing listeners give a three-element
            // array.
            newJel = new JobEventListener[jel.length + 1]
            newJel[0] = this
            System.arraycopy(jel, 0, newJel, 1, jel.length)
        }

        loaderManagerImpl.setJobEventListeners(newJel)
    }

    /**
     * Sleeps in a loop until the count is no longer positive; an interrupt ends the wait early
     * with an error log rather than propagating.
     */
    void waitForCompletion(long sleepPeriodMS = 50L) {
        // keep the polling period between 10 ms and 1 s
        if (sleepPeriodMS < 10L) sleepPeriodMS = 10L
        // For example, 5 becomes 10 and 5000 becomes 1000.
        if (sleepPeriodMS > 1000L) sleepPeriodMS = 1000L

        if (outstandingOperationCount > 0) {
            logger?.info("Repository Loader Job Event Listener is waiting for $outstandingOperationCount jobs to complete.")
        }

        try {
            while (outstandingOperationCount > 0) {
                sleep(sleepPeriodMS)
            }
            logger?.info("Repository Loader Job Event Listener: all jobs have returned.")
        }
        catch (InterruptedException ie) {
            logger?.error("Repository Loader Event Listener was interrupted while waiting for all events to complete. " +
                    "Current OperationCount=$outstandingOperationCount. Message: ${ie.message}")
        }
    }

    @Override
    void jobCreated(JobEvent jobEvent) {
        logger?.debug("Job created: $jobEvent")
    }

    @Override
    void jobStarted(JobEvent jobEvent) {
        logger?.debug("Job started: $jobEvent")
    }

    @Override
    void jobCancelled(JobEvent jobEvent) {
        logger?.info("Job cancelled: $jobEvent")
        // Cancelled and suspended jobs count as finished, so the wait does not block on them.
        decreaseOperationCount()
    }

    @Override
    void jobCompleted(JobEvent jobEvent) {
        logger?.debug("Job completed: $jobEvent")
        decreaseOperationCount()
    }

    @Override
    void jobSuspended(JobEvent jobEvent) {
        logger?.info("Job suspended: $jobEvent")
        decreaseOperationCount()
    }

}
