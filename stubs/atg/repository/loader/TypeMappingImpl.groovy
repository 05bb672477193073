/*
 * Stand-in for the platform's type mapping: files below the content root become items of the
 * item descriptor at their content-root-relative path; a file outside the root keeps its
 * absolute path.
 */
package atg.repository.loader

import atg.adapter.gsa.GSARepository

import java.nio.file.Path
import java.nio.file.Paths

class TypeMappingImpl implements TypeMapping {

    GSARepository repository
    String itemDescriptorName
    ContentRootPathProvider contentRootPathProvider
    boolean restrictAutoPathSeparatorResolver

    boolean isValidConfig() {
        return repository != null && itemDescriptorName && contentRootPathProvider?.contentRootPath
    }

    String contentRootRelativePath(File file) {
        Path root = Paths.get(contentRootPathProvider.contentRootPath).toAbsolutePath().normalize()
        Path path = file.toPath().toAbsolutePath().normalize()
        return (path.startsWith(root) ? root.relativize(path) : path).toString()
    }

    /** Forward slashes, one leading slash and none at the end: "" becomes "/". */
    String computeAlignedPath(String path) {
        return '/' + path.replace(File.separatorChar, '/' as char).split('/').findAll().join('/')
    }
}
