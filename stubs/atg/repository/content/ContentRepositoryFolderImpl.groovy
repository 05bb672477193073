/*
 * Stand-in for the platform's folder implementation: a folder item of a version repository, read
 * by its path; its children are the folder items whose parent path is this one.
 */
package atg.repository.content

import atg.adapter.version.VersionRepository

class ContentRepositoryFolderImpl implements ContentRepositoryFolder {

    final VersionRepository repository
    final String itemPath

    ContentRepositoryFolderImpl(VersionRepository repository, String itemPath) {
        this.repository = repository
        this.itemPath = itemPath
    }

    String getFolderId() {
        return itemPath
    }

    String getItemDisplayName() {
        return repository.readItem(repository.folderItemDescriptorName, itemPath)?.name
    }

    List<String> getChildFolderPaths() {
        return repository.itemsOf(repository.folderItemDescriptorName).findAll { id, properties -> properties.parentPath == itemPath }.keySet().toList()
    }

    List<String> getChildFolderIds() {
        return childFolderPaths
    }

    String toDebugString() {
        return "folder ${folderId} (${itemDisplayName}), children: ${childFolderPaths}"
    }
}
