/*
 * Stand-in for the platform's versioning context: the workspace (or development line) that a
 * template import works in, and the versioned repositories it was set for.
 */
package atg.adapter.gsa.xml

import atg.adapter.version.VersionRepository

class VersioningContext {

    String workspaceName
    String comment
    Boolean doCheckIn
    String developmentLineID
    String user
    String processName
    String workflowName
    List<VersionRepository> repositories = []

    VersioningContext(String workspaceName, String comment, Boolean doCheckIn) {
        this.workspaceName = workspaceName
        this.comment = comment
        this.doCheckIn = doCheckIn
    }
}
