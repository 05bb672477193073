/*
 * Stand-in for the platform's GSA template parser. It reads repository template XML files
 * (add-item, update-item and remove-item elements with set-property children, in document order)
 * and writes the items into the repository; a versioned repository takes them into the thread's
 * current workspace.
 */
package atg.adapter.gsa.xml

import atg.adapter.gsa.GSARepository
import atg.adapter.version.VersionRepository
import atg.nucleus.Nucleus
import atg.repository.RepositoryException
import atg.versionmanager.VersionManager
import atg.versionmanager.WorkingContext
import atg.versionmanager.Workspace
import atg.xml.tools.XMLToDOMParser
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class TemplateParser {

    /** Imports one template from a stream; returns the number of items written. */
    static int addToTemplate(InputStream input, String fileName, XMLToDOMParser parser, GSARepository repository, int mode,
                             Boolean withoutTransaction, PrintWriter out, VersioningContext context) {
        return importDocument(parser.parse(input), repository, fileName, out)
    }

    /** Imports template files by path; returns 0. */
    static Integer importFiles(GSARepository repository, String[] fileNames, PrintWriter out, boolean withoutTransaction,
                               VersioningContext context) {
        XMLToDOMParser parser = new XMLToDOMParser()
        fileNames.each { String fileName ->
            new File(fileName).withInputStream { importDocument(parser.parse(it), repository, fileName, out) }
        }
        return 0
    }

    /** Pushes the context's workspace, created on "main" if missing, for the repository's imports. */
    static void setVersioningContext(VersioningContext context, VersionRepository repository) throws RepositoryException {
        Workspace workspace = repository.versionManager.getWorkspaceByName(context.workspaceName)
        if (workspace?.checkedIn) {
            throw new RepositoryException("Attempted to use checked-in workspace \"${workspace.name}\".")
        }
        WorkingContext.pushDevelopmentLine(workspace ?: createWorkspace(repository, context.workspaceName, 'main'))
        if (!context.repositories.contains(repository)) {
            context.repositories << repository
        }
    }

    static Workspace createWorkspace(VersionRepository repository, String name, String parentLineName) {
        VersionManager versionManager = repository.versionManager
        return versionManager.createWorkspace(name, versionManager.getBranchByName(parentLineName))
    }

    /** Checks in the workspace of that name unless it is checked in already. */
    static void checkInAll(VersionRepository repository, String workspaceName, String comment) {
        Workspace workspace = repository.versionManager.getWorkspaceByName(workspaceName)
        if (workspace != null && !workspace.checkedIn) {
            workspace.checkInAll(null, comment)
        }
    }

    /**
     * The command-line form: -repository names the component, -import the file, and for a versioned
     * repository -workspace the workspace it goes into, checked in with -user and -comment.
     */
    static void runParser(String[] args, PrintWriter out) {
        Map<String, String> options = [:]
        for (int i = 0; i + 1 < args.length; i += 2) {
            options[args[i]] = args[i + 1]
        }
        GSARepository repository = Nucleus.globalNucleus.resolveName(options['-repository']) as GSARepository
        if (repository == null) {
            out.println("No repository \"${options['-repository']}\".")
            return
        }
        Workspace workspace = null
        if (repository instanceof VersionRepository && options['-workspace']) {
            workspace = repository.versionManager.getWorkspaceByName(options['-workspace'])
            if (workspace == null || workspace.checkedIn) {
                workspace = createWorkspace(repository, options['-workspace'], 'main')
            }
            WorkingContext.pushDevelopmentLine(workspace)
        }
        try {
            importFiles(repository, [options['-import']] as String[], out, true, null)
            workspace?.checkInAll(options['-user'], options['-comment'])
        } finally {
            if (workspace != null) {
                WorkingContext.popDevelopmentLine()
            }
        }
    }

    private static int importDocument(Document document, GSARepository repository, String fileName, PrintWriter out) {
        int count = 0
        NodeList elements = document.getElementsByTagName('*')
        for (int i = 0; i < elements.length; i++) {
            Element element = (Element) elements.item(i)
            if (!(element.tagName in ['add-item', 'update-item', 'remove-item'])) {
                continue
            }
            String descriptor = element.getAttribute('item-descriptor')
            String id = element.getAttribute('id')
            Map properties = null
            if (element.tagName != 'remove-item') {
                properties = new LinkedHashMap(repository.readItem(descriptor, id) ?: [:])
                NodeList settings = element.getElementsByTagName('set-property')
                for (int j = 0; j < settings.length; j++) {
                    Element setting = (Element) settings.item(j)
                    properties[setting.getAttribute('name')] = setting.hasAttribute('value') ? setting.getAttribute('value') : setting.textContent.trim()
                }
            }
            repository.writeItem(descriptor, id, properties)
            count++
        }
        out?.println("Imported ${count} items from \"${fileName}\" into ${repository.absoluteName}.")
        return count
    }
}
