/* Stand-in for the platform's provider of the loader's content root folder. */
package atg.repository.loader

interface ContentRootPathProvider {
    String getContentRootPath()
}
