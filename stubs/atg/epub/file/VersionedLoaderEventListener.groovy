/*
 * Stand-in for the platform's versioned loader event listener component: it holds the loader's
 * content root and the settings the importers make; the loader itself writes into the thread's
 * workspace.
 */
package atg.epub.file

import atg.repository.loader.ContentRootPathProvider

class VersionedLoaderEventListener implements ContentRootPathProvider {
    String contentRootPath
    boolean disallowWorkspaceImportAfterTargetCreation = true
    boolean checkinOnCompletion
}
