/* Stand-in for the platform's content repository folder. */
package atg.repository.content

interface ContentRepositoryFolder {
    String getFolderId()
    String getItemDisplayName()
    String getItemPath()
    List<String> getChildFolderPaths()
}
