/* Stand-in for the platform's loader job event listener. */
package atg.repository.loader

interface JobEventListener {
    void jobCreated(JobEvent jobEvent)
    void jobStarted(JobEvent jobEvent)
    void jobCancelled(JobEvent jobEvent)
    void jobCompleted(JobEvent jobEvent)
    void jobSuspended(JobEvent jobEvent)
}
