/*
 * Stand-in for the platform's workspace: writes to versioned repositories made while it is the
 * thread's development line are held here, and reach the repositories when it is checked in.
 */
package atg.versionmanager

import atg.adapter.gsa.GSARepository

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
        changes.computeIfAbsent(repository) { new TreeMap<>() }.computeIfAbsent(descriptor) { new TreeMap<>() }.put(id, properties)
    }

    /** Applies every held change to its repository and marks the workspace checked in. */
    void checkInAll(String user, String comment) {
        changes.each { repository, descriptors ->
            descriptors.each { descriptor, items -> items.each { id, properties -> repository.putItem(descriptor, id, properties) } }
        }
        changes.clear()
        checkedIn = true
        checkInUser = user
        checkInComment = comment
    }
}
