/*
 * Stand-in for the platform's version manager: a "main" branch and the workspaces created on it,
 * found by name (the newest of that name) or by id.
 */
package atg.versionmanager

import atg.versionmanager.exceptions.VersionException

class VersionManager {

    final Map<String, Branch> branches = [main: new Branch('main')]
    final List<Workspace> workspaces = []

    Workspace getWorkspaceByName(String name) throws VersionException {
        return workspaces.reverse().find { it.name == name }
    }

    Branch getBranchByName(String name) throws VersionException {
        return branches[name]
    }

    DevelopmentLine getLineByID(String id) throws VersionException {
        return (branches.values() + workspaces).find { it.ID == id }
    }

    /** A name may be taken again only once the workspace that had it is checked in. */
    Workspace createWorkspace(String name, Branch parent) throws VersionException {
        if (workspaces.any { it.name == name && !it.checkedIn }) {
            throw new VersionException("Workspace name in use: \"${name}\".")
        }
        Workspace workspace = new Workspace(name, "ws${workspaces.size() + 1}", parent)
        workspaces << workspace
        return workspace
    }
}
