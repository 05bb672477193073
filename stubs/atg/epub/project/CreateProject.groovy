/* Stand-in for the platform's publishing project creation: checks a workspace before check-in. */
package atg.epub.project

import atg.versionmanager.Workspace
import atg.versionmanager.exceptions.VersionException

class CreateProject {
    static void performPreCheckinValidations(Workspace workspace, Object process) throws VersionException {
        if (workspace == null || workspace.checkedIn) {
            throw new VersionException("No open workspace to check in: ${workspace}.")
        }
    }
}
