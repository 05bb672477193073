/* Stand-in for the platform's repository loader manager: loads files as repository items. */
package atg.repository.loader

interface LoaderManager {
    JobEvent add(File[] files, TypeMapping[] mappings, Properties properties) throws LoaderException
    JobEvent update(File[] files, TypeMapping[] mappings, Properties properties) throws LoaderException
    JobEvent remove(File[] files, TypeMapping[] mappings, Properties properties) throws LoaderException
}
