/*
 * Stand-in for the platform's loader manager. Each call is one job, run at once on the calling
 * thread: every file becomes (or, for remove, stops being) an item of its mapping's item
 * descriptor at its aligned content-root-relative path, a folder for a directory. An update of an
 * item that does not exist adds it only when /atg/repository/xml/LoaderUpdateService says so. The
 * job listeners hear of the job's creation, start and completion, or of its cancelling on failure.
 */
package atg.repository.loader

import atg.nucleus.Nucleus

class LoaderManagerImpl implements LoaderManager {

    JobEventListener[] jobEventListeners
    private int jobCount = 0

    JobEvent add(File[] files, TypeMapping[] mappings, Properties properties) throws LoaderException {
        return runJob('add', files, mappings)
    }

    JobEvent update(File[] files, TypeMapping[] mappings, Properties properties) throws LoaderException {
        return runJob('update', files, mappings)
    }

    JobEvent remove(File[] files, TypeMapping[] mappings, Properties properties) throws LoaderException {
        return runJob('remove', files, mappings)
    }

    private JobEvent runJob(String operation, File[] files, TypeMapping[] mappings) throws LoaderException {
        JobEvent event = new JobEvent(++jobCount, operation, files.length)
        notifyListeners('jobCreated', event)
        notifyListeners('jobStarted', event)
        try {
            files.eachWithIndex { File file, int i -> load(operation, file, mappings[i]) }
        } catch (Exception e) {
            notifyListeners('jobCancelled', event)
            throw new LoaderException("Loader ${event} failed: ${e.message}", e)
        }
        notifyListeners('jobCompleted', event)
        return event
    }

    private static void load(String operation, File file, TypeMapping mapping) {
        String path = mapping.computeAlignedPath(mapping.contentRootRelativePath(file))
        String descriptor = mapping.itemDescriptorName
        if (operation == 'remove') {
            mapping.repository.writeItem(descriptor, path, null)
            return
        }
        boolean addMissing = Nucleus.globalNucleus.resolveName('/atg/repository/xml/LoaderUpdateService')?.addWhenNoMatchedItems
        if (operation == 'update' && mapping.repository.readItem(descriptor, path) == null && !addMissing) {
            return
        }
        Map properties = [name: file.name, parentPath: path == '/' ? null : (path.substring(0, path.lastIndexOf('/')) ?: '/')]
        if (file.isFile()) {
            properties.content = file.text
        }
        mapping.repository.writeItem(descriptor, path, properties)
    }

    private void notifyListeners(String method, JobEvent event) {
        jobEventListeners?.each { it."${method}"(event) }
    }
}
