/*
 * Stand-in for the platform's versioned repository: a GSA repository whose writes go into the
 * thread's current workspace, if one is pushed, and reach the items when it is checked in. Its
 * folders are the items of the folder item descriptor, by path.
 */
package atg.adapter.version

import atg.adapter.gsa.GSARepository
import atg.repository.content.ContentRepository
import atg.repository.content.ContentRepositoryFolder
import atg.repository.content.ContentRepositoryFolderImpl
import atg.versionmanager.DevelopmentLine
import atg.versionmanager.VersionManager
import atg.versionmanager.WorkingContext
import atg.versionmanager.Workspace

class VersionRepository extends GSARepository implements ContentRepository {

    VersionManager versionManager
    String folderItemDescriptorName = 'folder'

    @Override
    void writeItem(String descriptor, String id, Map properties) {
        Workspace workspace = currentWorkspace()
        if (workspace != null) {
            workspace.stage(this, descriptor, id, properties)
        } else {
            putItem(descriptor, id, properties)
        }
    }

    /** The checked-in items with the current workspace's changes laid over them. */
    @Override
    Map<String, Map> itemsOf(String descriptor) {
        Map<String, Map> view = super.itemsOf(descriptor)
        currentWorkspace()?.changes?.get(this)?.get(descriptor)?.each { id, properties ->
            properties == null ? view.remove(id) : view.put(id, properties)
        }
        return view
    }

    ContentRepositoryFolder getRootFolder() {
        return getFolderByPath('/')
    }

    ContentRepositoryFolder getFolderByPath(String path) {
        return itemsOf(folderItemDescriptorName).containsKey(path) ? new ContentRepositoryFolderImpl(this, path) : null
    }

    private static Workspace currentWorkspace() {
        DevelopmentLine line = WorkingContext.developmentLine
        return line instanceof Workspace ? line : null
    }
}
