/*
 * Stand-in for the platform's workspace: writes to versioned repositories made while it is the
 * thread's development line are held here, and reach the repositories when it is checked in.
 * A checked-in workspace is closed: it takes no more changes and no second check-in.
 */
package atg.versionmanager

import atg.adapter.gsa.GSARepository
import atg.versionmanager.exceptions.VersionException

class Workspace extends DevelopmentLine {

    final Branch parent
    boolean checkedIn
    String checkInUser
    String checkInComment

    /** Repository -> item descriptor -> item id -> properties, null for a removed item. */
    final Map<GSARepository, Map<String, Map<String, Map>>> changes = new LinkedHashMap<>()

    Workspace(String name, String id, Branch parent) {
        super(name, id)
        this.parent = parent
    }

    void stage(GSARepository repository, String descriptor, String id, Map properties) {
        refuseWhenCheckedIn()
        changes.computeIfAbsent(repository) { new TreeMap<>() }.computeIfAbsent(descriptor) { new TreeMap<>() }.put(id, properties)
    }

    /** Applies every held change to its repository and marks the workspace checked in. */
    void checkInAll(String user, String comment) {
        refuseWhenCheckedIn()
        changes.each { repository, descriptors ->
            descriptors.each { descriptor, items -> items.each { id, properties -> repository.putItem(descriptor, id, properties) } }
        }
        changes.clear()
        checkedIn = true
        checkInUser = user
        checkInComment = comment
    }

    private void refuseWhenCheckedIn() {
        if (checkedIn) {
            throw new VersionException("Workspace \"${name}\" (${ID}) is checked in.")
        }
    }
}
