/*
 * Imports data into ATG repositories, optionally inside a versioned workspace. doBeforeImport
 * looks up the version manager, builds a versioning context, finds or creates a workspace on the
 * "main" branch and pushes it as the current development line. doDataImport then feeds XML
 * template files through the template parser, and doRepositoryLoaderImport hands directories of
 * files to the loader manager. doAfterImport checks a pushed workspace in and pops the development
 * line. The versioningContext and workspace fields carry state between these calls, so
 * doBeforeImport must run before the others when versioning is wanted, and each push must be
 * matched by a pop.
 */
package com.valbelio.db.atgimport

import atg.adapter.gsa.GSARepository
import atg.adapter.gsa.xml.TemplateParser
import atg.adapter.gsa.xml.VersioningContext
import atg.adapter.version.VersionRepository
import atg.nucleus.Nucleus
import atg.repository.loader.LoaderManager
import atg.repository.loader.TypeMapping
import atg.versionmanager.Branch
import atg.versionmanager.DevelopmentLine
import atg.versionmanager.VersionManager
import atg.versionmanager.WorkingContext
import atg.versionmanager.Workspace
import atg.versionmanager.exceptions.VersionException
import atg.xml.tools.XMLToDOMParser
import atg.xml.tools.XMLToolsFactory

import com.valbelio.db.AtgLogHelper
import com.valbelio.db.GlasirDbServiceException

class ValbelioAtgImporter implements AtgImporter {

    /**
     * Set only by doBeforeImport, and only when a version manager resolves; otherwise it stays
     * null and doDataImport passes null to the template parser.
     */
    VersioningContext versioningContext

    /**
     * The workspace that doBeforeImport pushes as the development line; doAfterImport checks it
     * in.
     */
    Workspace workspace

    /**
     * Resolved again from the given mapping name on each doRepositoryLoaderImport call and passed
     * to the loader manager for every file.
     */
    TypeMapping pFileMapping

    TypeMapping pFolderMapping

    /**
     * Do something before importing begins.
     *
     * @param logger logging wrapper object.
     * @param nucleus Nucleus of the module.
     */
    void doBeforeImport(AtgLogHelper logger, Nucleus nucleus) {

        String vmName = "atg/epub/version/VersionManagerService"
        // resolveName yields null when no component exists at that path, which leads to the debug
        // branch below so the import goes on without versioning.
        VersionManager versionManager = nucleus.resolveName(vmName) as VersionManager
        if (versionManager != null) {
            Boolean doCheckIn = Boolean.TRUE
            logger?.debug(" Found version manager component.")

            // The workspace name and comment are fixed strings, so every run looks up the same
            // workspace by name.
            versioningContext = new VersioningContext("GlasirDbWorkspaceName", "workspace_comment", doCheckIn)
            logger?.info(" Using VersioningContext: ${versioningContextToString(versioningContext)}")

            // getWorkspace either returns an open workspace with this name or creates one on
            // "main"; a lookup failure throws instead of returning null.
            workspace = getWorkspace(logger, versionManager, versioningContext)
            versioningContext.workspaceName = workspace.name

            if (workspace != null) {
                logger?.info(" Pushing Development Line. Workspace: ${workspace}")
                // Makes later repository work on this thread happen inside the workspace;
                // doAfterImport pops it again.
                WorkingContext.pushDevelopmentLine(workspace)
            }
            else {
                logger?.warning(" No workspace!")
            }
        }
        else {
            logger?.debug(" Lookup failed for version manager component at \"${vmName}\".")

        }

    }

    /**
     * Do the import of the data file.
     *
     * @param logger logging wrapper object.
     * @param nucleus Nucleus of the module.
     * @param repository Repository into which the data shoud be imported.
     * @param moduleName name of the module whose database is being imported.
     * @param baseDir root directory of the GlasirDB exploded directory structure.
     * @param file data file to be imported into the repository.
     * @param tracker tracks imports.
     */
    void doDataImport(AtgLogHelper logger, Nucleus nucleus, GSARepository repository, String moduleName,
                      File baseDir, File file, TrackCapable tracker) {

        logger?.debug(" Import file \"${file.name}\" into repository \"${repository.absoluteName}\".")

        // getXmlToDomParser throws GlasirDbServiceException rather than returning null, so the
        // check below is a second guard.
        XMLToDOMParser parser = getXmlToDomParser(repository)

        if (parser == null) {
            String message = "Could not get parser for repository \"${repository?.absoluteName}\"."
            logger?.error(message)
            throw new Exception(message)
        }

        // Throw away the printwriter output to dev null.
        def nullWriter = new PrintWriter(new StringWriter())

        Boolean doWithoutTransaction = Boolean.TRUE
        // withInputStream closes the stream when the closure ends, even on an exception, and
        // returns the closure's last value, here the result of addToTemplate.
        def closureResult = file.withInputStream { pResourceStream ->
            String fileNameDiff = file.absolutePath - baseDir.absolutePath
            String logText = " Importing XML file: \"${fileNameDiff}\", Repository: ${repository.absoluteName}"
            logger?.info(logText)
            logger?.debug(" Parser: ${parser.class.name}")
            // The absolute path is passed as the file name, and the discarded writer receives the
            // parser's text output.
            TemplateParser.addToTemplate(pResourceStream, file.absolutePath, parser,
                    repository, 0, doWithoutTransaction, nullWriter, versioningContext)
        }
        logger?.debug("closureResult: ${closureResult}")
    }

    /**
     * Imports data using the Loader Manager.
     *
     * Each entry of the file selection names a directory whose files are
     * handed to the loader manager in turn.
     *
     * @param logger logging wrapper object.
     * @param nucleus Nucleus of the module.
     * @param dataDir root directory for the Glasir-db directory structure.
     * @param fileSelection loader file selection.
     * @param fileMapping loader file mapper.
     * @param directoryMapping loader directory mapper.
     * @param tracker tracks imports.
     */
    void doRepositoryLoaderImport(AtgLogHelper logger, Nucleus nucleus, File dataDir, String fileSelection,
                                  String fileMapping, String directoryMapping, TrackCapable tracker) {

        pFileMapping = nucleus.resolveName(fileMapping) as TypeMapping
        pFolderMapping = nucleus.resolveName(directoryMapping) as TypeMapping

        LoaderManager manager = nucleus.resolveName("/atg/dynamo/service/loader/LoaderManager") as LoaderManager

        logger?.debug("Loader manager: ${manager}")

        def dirList = fileSelection.split(" & ")

        dirList.each { String dirDefinition ->
            logger?.debug(" dirDefinition: ${dirDefinition}")
            String sdlHome = dirDefinition - "*.sdl"

            def dataHome = new File(dataDir, sdlHome)
            if (dataHome.exists()) {
                logger?.debug(" Data file home: ${dataHome.absolutePath}")
                // Only files are taken, and only *.sdl files when the entry names that pattern;
                // each one is sent to the loader manager on its own.
                def theFiles = dataHome.listFiles().findAll { it.isFile() && (sdlHome == dirDefinition || it.name.endsWith(".sdl")) }
                logger?.debug(" Files: ${theFiles.collect { it.name }.join(", ")}")
                theFiles.each { File dataFile ->
                    importSdlFile(logger, dataFile, manager, pFileMapping)
                }
            }
            else {
                // A missing directory is only logged; the remaining entries are still processed.
                logger?.error(" Missing data directory \"${dataHome.path}\".")
            }
        }
    }

    /**
     * Checks-in the workspace after then loading is complete.
     *
     * @param logger logging wrapper object.
     * @param nucleus Nucleus of the module.
     */
    void doAfterImport(AtgLogHelper logger, Nucleus nucleus) {

        // Without a version manager doBeforeImport pushed no workspace, so there is nothing to do.
        if (workspace == null) {
            return
        }
        logger?.info(" Checking in workspace: ${workspace}, class = ${workspace.class.simpleName}")
        // Depends on the workspace set by doBeforeImport; the user and comment passed here are
        // fixed strings.
        workspace.checkInAll("publisher", "def")


        logger?.info(" Popping Development Line. Workspace: ${workspace}")
        // Pops the top of the working context stack, which is the line pushed in doBeforeImport
        // when the calls are balanced.
        DevelopmentLine devLine = WorkingContext.popDevelopmentLine()

        logger?.info(" Popped Development Line: ${devLine}")
    }

    /**
     * Imports a file using the Loader Manager.
     *
     * @param logger logging wrapper object.
     * @param dataFile file to load.
     * @param loaderManager loader manager that loads the data.
     * @param pFileMapping type mapping for the file.
     * @return result of the loader manager's add call.
     */
    private importSdlFile(AtgLogHelper logger, File dataFile, LoaderManager loaderManager, TypeMapping pFileMapping) {

        logger?.info("   * Sending file ${dataFile.name} to the Loader Manager..")

        // Wraps the single file and mapping in one-element arrays and passes empty properties.
        loaderManager.add([dataFile] as File[], [pFileMapping] as TypeMapping[], new Properties())
    }

    /**
     * Gets the atg XML parser.
     *
     * @param repository
     * @return XML parser for the repository.
     */
    protected XMLToDOMParser getXmlToDomParser(GSARepository repository) {

        String xmlFactoryName = "/atg/dynamo/service/xml/XMLToolsFactory"
        // Uses the global Nucleus, not the module nucleus the other methods receive.
        XMLToolsFactory xmlToolsFactory = Nucleus.globalNucleus.resolveName(xmlFactoryName) as XMLToolsFactory

        // Request a parser from the XMLToolsFactory. Returns XMLToDOMParser.
        XMLToDOMParser parser = xmlToolsFactory?.createXMLToDOMParser()

        // Groovy truth treats a null parser as false, so this branch runs when the factory is
        // missing or returns nothing.
        if (!parser) { // Throws exception if parser is null
            throw new GlasirDbServiceException(
                    "Failed to resolve XMLToolsFactory from name \"${xmlFactoryName}\" during XML file import into repository \"${repository}\".")
        }
        return parser
    }

    /**
     * Get the workspace by name or create one.
     *
     * @param logger
     * @param versionManager
     * @param versioningContext
     * @return
     */
    static Workspace getWorkspace(AtgLogHelper logger, VersionManager versionManager, VersioningContext versioningContext) {
        String workspaceName = versioningContext.workspaceName
        logger?.info(" Getting workspace. Name: \"${workspaceName}\".")

        Workspace ws = null
        try {
            // A VersionException is rethrown as a plain Exception that carries only the message.
            ws = versionManager.getWorkspaceByName(workspaceName)
        } catch (VersionException ve) {
            String error = "Could not get workspace \"${workspaceName}\" from VersionManager."
            logger?.warning(error)
            throw new Exception(error)
        }

        // A checked-in workspace takes no more imports, so it is warned about and a new one is made.
        if ((ws != null) && (ws.isCheckedIn())) {
            logger?.warning("Can not use checked-in workspace. Name: \"${ws.name}\", id:\"${ws.getID()}\".")
            ws = null
        }

        if(ws==null) {
            logger?.info("Creating workspace \"${workspaceName}\".")
            // A new workspace always branches from the "main" line.
            ws = createWorkspace(logger, versionManager, workspaceName, "main")
        }
        return ws
    }

    /**
     * Creates a workspace under the name and at the parent branch.
     * @param logger
     * @param versionManager
     * @param name
     * @param parentLineName
     * @return the created workspace.
     */
    static Workspace createWorkspace(AtgLogHelper logger, VersionManager versionManager, String name, String parentLineName) {
        // Each failure below is turned into an Exception with its own message, so callers see
        // which step failed.
        if (versionManager==null) {
            throw new Exception("Unable to create workspace: VersionManager is null.")
        }

        Branch parent = null
        try {
            parent = versionManager.getBranchByName(parentLineName)
        } catch (VersionException ve) {
            throw new Exception("Failed to create workspace: invalid parent branch: ${parentLineName}")
        }
        // getBranchByName can return null without throwing, so this case is checked on its own.
        if (parent==null) {
            throw new Exception("Parent branch not found: ${parentLineName}")
        }

        Workspace ws = null
        try {
            ws = versionManager.createWorkspace(name, parent)
        } catch (VersionException ve) {
            throw new Exception("Failed to create workspace: name already in use: \"${name}\".")
        }
        return ws
    }

    /*
     * For debugging
     */
    static String versioningContextToString(VersioningContext v) {
        // GString interpolation prints "null" for any unset field rather than failing.
        return " developmentLineID: ${v.developmentLineID}, user: ${v.user}, workspaceName: ${v.workspaceName}, processName: ${v.processName}, workflowName: ${v.workflowName}"
    }

    /**
     * Finds the context's workspace in the repository's version manager, creating it on "main"
     * through TemplateParser if absent, then pushes it and returns the result of the push.
     */
    private prepareVersionRepository(VersionRepository repository, VersioningContext versioningContext, AtgLogHelper logger) {

        String workspaceName = versioningContext.workspaceName
        logger?.info(" Preparing VersionRepository: \"${repository.absoluteName}\". Workspace id: \"${workspaceName}\".")

        VersionManager vm = repository.versionManager
        if(vm == null) {
            logger?.error("VersionManager not found in repository: '${repository.name}'.")

            vm.getWorkspaceByName(workspaceName)

            Workspace workspace = vm.createWorkspace(workspaceName, vm.getBranchByName("main"))
            logger?.info("Workspace: ${workspace}")
        }

        Workspace ws = null
        try {
            ws = vm.getWorkspaceByName(workspaceName)
        } catch (VersionException ve) {
            String error = "Could not get workspace \"${workspaceName}\" from versioningContext when importing into repository \"${repository.getAbsoluteName()}\"."
            logger?.warning(error)
            throw new Exception(error)
        }

        // As in getWorkspace, a checked-in workspace is warned about but still pushed.
        if ((ws != null) && (ws.isCheckedIn())) {
            logger?.warning("Can not use checked-in workspace \"${ws.name}\".")
        }

        if(ws==null) {
            ws = TemplateParser.createWorkspace(repository, workspaceName, "main")
        }
        // The caller must later pop this development line to restore the working context.
        return WorkingContext.pushDevelopmentLine(ws)
    }

}
