/* Stand-in for the platform's loader type mapping: which repository item a file becomes. */
package atg.repository.loader

import atg.adapter.gsa.GSARepository

interface TypeMapping {
    GSARepository getRepository()
    String getItemDescriptorName()
    String contentRootRelativePath(File file)
    String computeAlignedPath(String path)
}
