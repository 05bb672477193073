/* Stand-in for the platform's content repository: a repository whose items sit in folders. */
package atg.repository.content

interface ContentRepository {
    ContentRepositoryFolder getRootFolder()
    ContentRepositoryFolder getFolderByPath(String path)
}
