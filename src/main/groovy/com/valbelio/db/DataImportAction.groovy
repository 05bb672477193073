/*
 * Runs as an ATG post-startup action that imports data files listed in import description (.txt)
 * files in the data folder under the migration root of the Glasir DB service. Each description is
 * parsed by ImportDescription into steps. A DataImport step resolves a GSA repository and streams
 * one XML file through TemplateParser.addToTemplate. A RepoLoader step expands ' & '-separated
 * folder specs and hands the files in them to the Loader Manager. When a version manager
 * component resolves, getWorkspace and createWorkspace supply a workspace, which is pushed as the
 * thread's development line before the imports and checked in and popped after them. Separate
 * helpers walk module dependencies and print module-manager details.
 */
package com.valbelio.db

import atg.adapter.gsa.GSARepository
import atg.adapter.gsa.xml.TemplateParser
import atg.adapter.gsa.xml.VersioningContext
import atg.adapter.version.VersionRepository
import atg.applauncher.MultiInstallLocalAppModuleManager
import atg.nucleus.Nucleus
import atg.nucleus.PostStartupAction
import atg.repository.loader.LoaderManagerImpl
import atg.repository.loader.TypeMapping
import atg.versionmanager.Branch
import atg.versionmanager.VersionManager
import atg.versionmanager.WorkingContext
import atg.versionmanager.Workspace
import atg.versionmanager.exceptions.VersionException
import atg.xml.tools.XMLToDOMParser
import atg.xml.tools.XMLToolsFactory

/**
 * PostStartupAction that runs the glasir.db data import. It reads the import descriptions (*.txt) in the data
 * directory below the migration root of the GlasirDbService and imports the listed files, either as XML files
 * into repositories or through the Repository Loader.
 */
class DataImportAction implements PostStartupAction {

    /**
     * May be null; performAction then looks the service up in Nucleus instead.
     */
    GlasirDbService glasirService
    /**
     * A null service is accepted here because performAction resolves one itself.
     */
    DataImportAction(GlasirDbService dbService) {
        this.glasirService = dbService
    }

    /**
     * Runs the data import.
     */
    @Override
    void performAction() {

        Nucleus nucleus = Nucleus.globalNucleus
        GlasirDbService service = glasirService
        if(!service) {
            // No service given, so look up the Glasir DB service component
            service = nucleus.resolveName('/glasir/db/GlasirDbService') as GlasirDbService
        }
        // The logger may be null, and every log call uses ?. so a missing logger only silences
        // output.
        AtgLogHelper logger = service.logger

        // If the data folder is absent the method returns before any workspace is created or
        // pushed, so there is nothing to pop or check in.
        File dataDir = new File(service.migrationRootDir, 'data')
        if(!dataDir.exists()) {
            logger?.info("Data directory does not exist: \"${dataDir}\". Quitting glasir.db data import.")
            return
        }
        logger?.info("glasir.db data import starting")
        logger?.info("Data directory: ${dataDir.absolutePath}")

        /* The module manager is not looked up here */
        def moduleManager = null


        /* Resolve the repository Loader Manager */
        LoaderManagerImpl loaderManager = nucleus.resolveName('/atg/dynamo/service/loader/LoaderManager')
        logger?.debug("Loader manager: ${loaderManager}")

        /**
         * Get the names of the modules running on your AtG server.
         */
        List runningModules = moduleManager?.runningModuleNames?.toList()
        // runningModules is only logged; while moduleManager is null the ?. chain yields null
        // instead of throwing.
        logger?.debug("Running modules: ${runningModules}")

        // This file type mapping is the one handed to the Loader Manager for every file in
        // RepoLoader steps.
        TypeMapping fileMapping = nucleus.resolveName('/atg/epub/file/typemappers/ScenarioTypeMapping') as TypeMapping
        TypeMapping folderMapping = nucleus.resolveName('/atg/epub/file/typemappers/FileFolderTypeMapping') as TypeMapping
        // Stays null when no version manager is found, so importXmlFile passes null to
        // TemplateParser and the imports are unversioned.
        VersioningContext versioningContext = null

        // A non-null workspace marks that a development line was pushed; the block after the
        // import loop decides on check-in and pop from this value alone.
        Workspace workspace = null
        String vmName = 'atg/epub/version/VersionManagerService'
        VersionManager vm = nucleus.resolveName(vmName) as VersionManager

        // The versioning context and workspace are set up only when the version manager component
        // resolves.
        if(vm != null) {
            Boolean doCheckIn = true
            logger?.debug(" Found version manager component.")

            // set up the versioning context
            versioningContext = new VersioningContext("GlasirDbWorkspaceName", "workspace_comment", doCheckIn)
            // The context is built with a fixed workspace name, so every run asks getWorkspace for
            // the same workspace.
            logger?.info(" Using VersioningContext: ${versioningContextToString(versioningContext)}")

            // either create a new workspace or get the existing one
            workspace = getWorkspace(vm, versioningContext, logger)

            versioningContext.workspaceName = workspace.name
            if(workspace != null)
            {
                // Pushing the workspace makes it the current development line for this thread
                // during all later imports; it must be matched by the pop after the loop.
                logger?.info(" Pushing Development Line. Workspace: ${workspace}")
                WorkingContext.pushDevelopmentLine(workspace)
            }
            else
            {
                logger?.warning(" No workspace!")
            }
        }
        else {
            logger?.debug(" Lookup failed for version manager component at \"${vmName}\".")
        }

        // An exception from any import pops the development line pushed above before it is passed
        // on; the workspace is then not checked in.
        try {
            /* Go through every import description in the data directory */
            dataDir.eachFile { File pResource ->

                if(! pResource.isFile() || ! pResource.name.endsWith('.txt')) { return }
                // Only regular files ending in .txt reach here; the XML and SDL data files in the same
                // folder are skipped by the filter above.
                logger?.info("Checking file: \"${pResource.name}\".")

                // Each import step is a list of strings whose first element picks the import kind;
                // steps run in list order, and a step with any other first element matches neither
                // branch and does nothing.
                def importDescription = new ImportDescription(pResource, service.logger)
                logger?.debug(" Required Modules: ${importDescription.topLevelModuleList}")
                importDescription.importSteps.each { List importProperties ->
                    logger?.debug(" Import data: ${importProperties}")

                    // A DataImport step holds the repository Nucleus path at index 1, the data file
                    // path relative to the data folder at index 2, and a module name at index 3 that
                    // is only logged.
                    if(importProperties[0].equals('DataImport')) {               // This is a direct import into a repository
                        String dataFileName = importProperties[2]
                        def dataFile = new File(dataDir, dataFileName)   // Get the file object
                        if(! dataFile.exists())
                        {
                          println(" ERROR: Missing file: '${dataFile}' in path '${dataFile.parent}'.")
                          return
                        }

                        /* try to get the repository */
                        String repositoryName = importProperties[1]
                        GSARepository repository = nucleus.resolveName(repositoryName) as GSARepository
                        String moduleName = importProperties[3]

                        logger?.debug("  repository: name = ${repositoryName}, object = ${repository?:"(N/A)"}, moduleName=${moduleName}")
                        // An unresolved repository skips just this step; return inside the each
                        // closure acts like continue, so later steps and files still run.
                        if(repository == null) {
                            logger?.debug(" Repository \"${repositoryName}\" not found in data import of file \"${dataFile.path}\". Skipping.")
                            return
                        }

                        /* import the Xml file */
                        importXmlFile(dataFile, dataDir, repository, logger, nucleus, versioningContext)

                    }
                    else if(importProperties[0].equals('RepoLoader')) {          // Use Repository Loader to import files
                        // When the service disallows repository loading, return leaves only this
                        // step's closure, so the remaining steps still run.
                        if(! service.allowRepositoryLoader) {
                            // Repository Loading disabled, skip file
                            return
                        }

                        logger?.info(" Repository Loading from ${importProperties[1]}")

                        // Multiple dirs are separated by ' & '
                        String filesValue = importProperties[1]
                        def dirList = filesValue.split(' & ')

                        dirList.each { String dirDefinition ->
                            logger?.debug("  dirDefinition: ${dirDefinition}")

                            // The folders are indicated including wildcards like folder\*.sdl. Discard that part,
                            // looking for folder only
                            String dataHomePathToCheck = dirDefinition - '*.sdl'
                            def dataHome = new File(dataDir, dataHomePathToCheck)

                            if(dataHome.exists()) {
                                logger?.debug("  data file home: ${dataHome}")
                                // Only files are taken, and only *.sdl files when the folder spec names
                                // that pattern; each one is sent to the Loader Manager in its own call.
                                def theFiles = dataHome.listFiles().findAll { it.isFile() && (dataHomePathToCheck == dirDefinition || it.name.endsWith('.sdl')) }
                                logger?.debug("  Files: ${theFiles.collect{it.name}.join(', ')}")

                                theFiles.each { File dataFile ->
                                    importSdlFile(dataFile, loaderManager, fileMapping)
                                }
                            }
                            else {
                                // A missing folder is only logged; the other folders of the same step
                                // are still processed.
                                logger?.error("  Missing data directory \"${dataHome}\".")
                            }

                        }

                    }
                }
            }
        }
        catch(Throwable t) {
            if(workspace != null) { WorkingContext.popDevelopmentLine() }
            throw t
        }

        // Reached only when no exception escaped the import loop.
        if(workspace != null) {
            // Check in the workspace.
            logger?.info(" Checking in workspace: ${workspace}, class = ${workspace.class.simpleName}")

            /* Once all the files have been imported, the workspace is checked in. */
            workspace.checkInAll("abc", "def")

            logger?.info(" Popping Development Line. Workspace: ${workspace}")
            // Pops the development line pushed before the imports, restoring the thread's previous
            // working context.
            WorkingContext.popDevelopmentLine()
        }

        logger?.info("glasir.db data import ends.")
    }

    /**
     * Get the workspace to use for this import. If it is a
     * new workspace, it will be created in the main development line. If
     * it already exists and is not checked in, it will be returned.
     *
     * @param pVersionManager - VersionManager service
     * @param pVersioningContext - holds the name of the workspace
     * @param logger - log helper
     *
     * @return Workspace a Workspace.
     */
    Workspace getWorkspace(VersionManager pVersionManager, VersioningContext pVersioningContext, AtgLogHelper logger) {

        // The name comes from the versioning context, so repeated runs look up the same workspace
        // and reuse it while it is not checked in.
        String lWorkspaceName = pVersioningContext.workspaceName

        logger?.info(" Getting workspace. Name: \"${lWorkspaceName}\".")

        Workspace ws = null
        try {
            // A VersionException is rethrown as a plain Exception carrying only the message, which
            // ends the whole import run.
            ws = pVersionManager.getWorkspaceByName(lWorkspaceName)
        }
        catch(VersionException ve) {
            String error = "Could not get workspace \"${lWorkspaceName}\" from VersionManager."
            logger?.warning(error)
            throw new Exception(error)
        }

        // A checked-in workspace takes no more imports, so it is warned about and a new one is made.
        if(ws != null && ws.isCheckedIn()) {
            logger?.warning("Can not use checked-in workspace. Name: \"${ws.name}\", id:\"${ws.getID()}\".")
            ws = null
        }

        // A workspace is created on the 'main' branch when none that is open exists under that name.
        if(ws == null) {
            logger?.info("Creating workspace \"${lWorkspaceName}\".")
            ws = createWorkspace(pVersionManager, lWorkspaceName, 'main')

        }

        return ws
    }



    /**
     * Creates a workspace.
     *
     * @param pVersionManager - VersionManager on which the workspace should be created.
     * @param pName - the name of the workspace, cannot be already used.
     * @param pParentLineName - the workspace's parent BranchName.
     */
    Workspace createWorkspace(VersionManager pVersionManager, String pName, String pParentLineName) {

        // Each failure below is turned into a plain Exception, so callers get no VersionException
        // from this method.
        if(pVersionManager == null) {
            throw new Exception("Unable to create workspace: VersionManager is null.")
        }

        Branch parent = null
        try {
            // Both a VersionException and a null result from the branch lookup stop creation
            // before any workspace is made.
            parent = pVersionManager.getBranchByName(pParentLineName)
        }
        catch(VersionException ve) {
            throw new Exception("Failed to create workspace: invalid parent branch: ${pParentLineName}")
        }

        if(parent == null) {
            throw new Exception("Parent branch not found: ${pParentLineName}")
        }

        Workspace ws = null
        try {
            // Any VersionException from creation is rethrown with the name-in-use message.
            ws = pVersionManager.createWorkspace(pName, parent)
        }
        catch(VersionException ve) {
            throw new Exception("Failed to create workspace: name already in use: \"${pName}\".")
        }

        return ws
    }

    /**
     * Sends a single SDL file to the Loader Manager.
     */
    private importSdlFile(File pDataFile, LoaderManagerImpl loaderManager, TypeMapping pFileMapping) {
        // Progress goes to standard output rather than the logger.
        println("   * Sending file ${pDataFile.name} to the Loader Manager..")
        // Wraps the single file and mapping into one-element arrays with empty Properties; the
        // caller's closure ignores the returned value.
        return loaderManager.add([pDataFile] as File[], [pFileMapping] as TypeMapping[], new Properties())
    }

    /**
     * Imports files into repositories
     *
     * @param file File object of the Xml file.
     * @param baseDir Absolute File object of the parent dir.
     * @param repository Repository to import into.
     * @param logger Log helper.
     * @param versioningContext VersioningContext handed to the template parser, or null.
     */
    void importXmlFile(File file, File baseDir, GSARepository repository, AtgLogHelper logger, Nucleus nucleus, VersioningContext versioningContext) {

        // Callers pass a non-null repository, since its absolute name is read here without a null
        // check.
        logger?.debug(" Import file \"${file.name}\" into repository \"${repository.absoluteName}\".")

        // getXmlToDomParser already throws when it gets no parser, so the null check below is a
        // second guard.
        XMLToDOMParser parser = getXmlToDomParser(repository, file)
        if(parser == null) {
            String message = "Could not get parser for repository \"${repository?.absoluteName}\"."
            logger?.error(message)
            throw new Exception(message)
        }

        // TemplateParser writes its report into this writer, whose text is never read, so that
        // output is discarded.
        def nullWriter = new PrintWriter( new StringWriter() )
        Boolean doWithoutTransaction = true

        // withInputStream closes the stream after the closure even when addToTemplate throws, and
        // its return value becomes closureResult.
        def closureResult = file.withInputStream { pResourceStream ->
            // Import file contents.
            String fileNameDiff = file.absolutePath - baseDir.absolutePath
            String logText = " Importing XML file: \"${fileNameDiff}\", Repository: ${repository.absoluteName}"
            logger?.info(logText)
            logger?.debug(" Parser: ${parser.class.name}")
            return TemplateParser.addToTemplate(pResourceStream, file.absolutePath, parser, repository, 0, doWithoutTransaction, nullWriter, versioningContext)
        }

        logger?.debug("closureResult: ${closureResult}")

    }

    /**
     * Prepares a version repository so that TemplateParser.addToTemplate recognises the versioning context and
     * repository.
     *
     * Gets or creates the workspace named in the versioning context and pushes it onto the development line.
     *
     * @param repository Versioned repository
     * @param versioningContext VersioningContext holding the workspace name
     * @param logger Log helper
     * @return result of pushing the workspace onto the development line
     */
    private def prepareVersionRepository(VersionRepository repository, VersioningContext versioningContext, AtgLogHelper logger) {
        String workspaceName = versioningContext.workspaceName
        logger?.info(" Preparing VersionRepository: \"${repository.absoluteName}\". Workspace id: \"${workspaceName}\".")
        // Uses the repository's own version manager rather than the component resolved in
        // performAction.
        VersionManager vm = repository.versionManager

        if(vm == null)
        {
            logger?.error("VersionManager not found in repository: '${repository.name}'.")
            vm.getWorkspaceByName(workspaceName)
            Workspace workspace = vm.createWorkspace(workspaceName, vm.getBranchByName('main'))
        }

        // Same lookup rule as getWorkspace: a VersionException is rethrown as a plain Exception,
        // and a checked-in workspace only produces a warning.
        Workspace ws = null
        try {
            ws = vm.getWorkspaceByName(workspaceName)
        }
        catch(VersionException ve) {
            String error = "Could not get workspace \"${workspaceName}\" from versioningContext when importing into repository \"${repository.getAbsoluteName()}\"."
            logger?.warning(error)
            throw new Exception(error)
        }

        if(ws != null && ws.isCheckedIn()) {
            logger?.warning("Can not use checked-in workspace \"${ws.name}\".")
        }

        if(ws == null)
        {
            // A missing workspace is created through TemplateParser on the 'main' branch rather
            // than through createWorkspace.
            ws = TemplateParser.createWorkspace(repository, workspaceName, 'main')
        }
        // Pushes the workspace as the current development line; a later
        // WorkingContext.popDevelopmentLine is needed to restore the previous one.
        return WorkingContext.pushDevelopmentLine(ws)
    }


    /**
     * Builds a new XMLToDOMParser from the XMLToolsFactory component on each call; the repository
     * and file arguments are used only in the error message.
     */
    private XMLToDOMParser getXmlToDomParser(final GSARepository repository, final File file) {
        String xmlFactoryName = '/atg/dynamo/service/xml/XMLToolsFactory'

        XMLToolsFactory xmlToolsFactory = Nucleus.globalNucleus.resolveName( xmlFactoryName ) as XMLToolsFactory
        XMLToDOMParser parser = xmlToolsFactory?.createXMLToDOMParser()
        if(!parser) {
            throw new GlasirDbServiceException( "Failed to resolve XMLToolsFactory from name \"${xmlFactoryName}\" during XML file import of file \"${file.absolutePath}\" into repository \"${repository}\"." )
        }
        return parser
    }


    /**
     * Convenience method to fill the map.
     */
    void addModules(String[] moduleNames, HashMap<String, Object> moduleMap) {

        // Stores each name with the component Nucleus resolves for it; a name that resolves to
        // nothing is stored with null, and a repeated name overwrites its earlier entry.
        Nucleus nucleus = Nucleus.globalNucleus
        moduleNames.each { def m = nucleus.resolveName(it); moduleMap.put(it, m) }
    }

    /**
     * Returns a map with the dependent modules
     */
    Map<String, Object> allMyModules(def moduleManager, String... moduleNames) {
        // For each given module, collects its transitive dependents and maps every dependent name
        // to the Nucleus component of that name; the given names appear only if they are among the
        // dependents.
        def modRet = new HashMap<String, Object>()
        Nucleus nucleus = Nucleus.globalNucleus
        moduleNames.each { String name -> def deps = findAllDependents(name, moduleManager); deps.each { modRet.put(it, nucleus.resolveName(it)) } }
        return modRet
    }
    /**
     * DFS search on the modules
     */
    Set<String> findAllDependents(String moduleName, def moduleManager) {
        // The HashSet merges duplicates, so a dependent reached along several paths appears once,
        // though its subtree is walked each time it is met.
        def nameSet = new HashSet<String>()
        String[] theDeps = moduleManager.getDependentModuleNames(moduleName)
        nameSet.addAll(theDeps)
        theDeps?.each {
            // Only a module listing itself as its own dependent is kept from recursing into
            // itself.
            if(!(it.equals(moduleName)))
            {
                def depSet = findAllDependents(it, moduleManager)
                nameSet.addAll(depSet)
            }
        }
        return nameSet
    }


    /*
     * Printing out of some info about the module system and module manager.
     */


    /**
     * Print available info on the module manager and modules in Module Manager
     */
     void showDebugInfo() {

        // All output of this method goes to standard output, not to the service logger.
        println("Test module manager..")

        Nucleus nucleus = Nucleus.globalNucleus

        // get the module manager
        def moduleManager = nucleus.resolveName('/atg/dynamo/dbsetup/module/ModuleManager')
        println(" moduleManager: ${moduleManager}")
        String modulePath = moduleManager?.modulePath
        println(" module Path: ${modulePath}")

        // do some fiddling with the app manager
        def appManager = moduleManager.getAppModuleManager()
        println(" app Manager: ${appManager}")
        File dasDir = appManager?.getResourceFile('DAS', '')
        File rootDir = dasDir?.parentFile
        println(" das Dir : ${dasDir}")
        println(" root Dir: ${rootDir}")

        // create an app module manager pointing to the parent directory of the DAS directory
        def newAppManager = new MultiInstallLocalAppModuleManager(rootDir.absolutePath, rootDir, 'mybrand.MyAtgModule')
        println(" nam: ${newAppManager}")
        println(" SETTING AppModuleManager")
        // This assignment changes the shared ModuleManager component for every other user too, and
        // the later queries here already see the new module path.
        moduleManager.appModuleManager = newAppManager
        modulePath = moduleManager?.modulePath
        println(" module Path 2: ${modulePath}")

        def inames = moduleManager?.installedModuleNames
        println(" installed modules: ${inames?.join('; ')}")
        def rnames = moduleManager?.runningModuleNames
        println(" running modules: ${rnames?.join('; ')}")
        def dnames = moduleManager?.getDependentModuleNames('DSS')
        println(" dependents: ${dnames?.join('; ')}")
        def alldnames = moduleManager?.getDependentModuleNames(rnames)
        println(" all dependents: ${alldnames?.join('; ')}")

        // The database name is passed straight to getModuleTaskInfo together with the running
        // module names.
        String dbname = "mysql"
        def dtaskinfos = moduleManager?.getModuleTaskInfo(rnames, dbname)
        println(" task infos: ${dtaskinfos?.join('; ')}")
    }

/**
 * Converts the VersioningContext to string for clearer outputting.
 */
String versioningContextToString(VersioningContext v) {
    // Joins five context properties into one line for the log message written when the versioning
    // context is set up.
    return " developmentLineID: ${v.developmentLineID}, user: ${v.user}, workspaceName: ${v.workspaceName}, processName: ${v.processName}, workflowName: ${v.workflowName}"
}

}
