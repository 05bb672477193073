/* Stand-in for the platform's loader job event: which job, doing what, on how many files. */
package atg.repository.loader

class JobEvent {
    final int jobId
    final String operation
    final int fileCount

    JobEvent(int jobId, String operation, int fileCount) {
        this.jobId = jobId
        this.operation = operation
        this.fileCount = fileCount
    }

    String toString() {
        return "job ${jobId} (${operation}, ${fileCount} files)"
    }
}
