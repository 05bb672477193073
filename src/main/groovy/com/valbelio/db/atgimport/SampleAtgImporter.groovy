/*
 * Imports data into ATG repositories in two ways: single template files through TemplateParser,
 * and whole directory trees through the repository loader. Anything a TrackCapable tracker already
 * knows is skipped. doBeforeImport must run first: it relaxes the VersionedLoaderEventListener,
 * resolves the LoaderManager and, when waiting is enabled, attaches a
 * RepositoryLoaderJobEventListener. doDataImport creates one VersioningContext on first use,
 * shares it with every later call and remembers the first versioned repository, so that
 * doAfterImport can check the workspace in. doRepositoryLoaderImport copies each selected source
 * tree under the file mapping content root, gathers untracked directories and files into one
 * loader call per selector, records them and finally waits for the loader jobs.
 */
package com.valbelio.db.atgimport

import atg.adapter.gsa.GSARepository
import atg.adapter.gsa.xml.TemplateParser
import atg.adapter.gsa.xml.VersioningContext
import atg.adapter.version.VersionRepository
import atg.core.io.FileUtils
import atg.epub.project.CreateProject
import atg.nucleus.Nucleus
import atg.repository.RepositoryException
import atg.repository.content.ContentRepository
import atg.repository.content.ContentRepositoryFolder
import atg.repository.content.ContentRepositoryFolderImpl
import atg.repository.loader.LoaderException
import atg.repository.loader.LoaderManager
import atg.repository.loader.LoaderManagerImpl
import atg.repository.loader.TypeMapping
import atg.repository.loader.TypeMappingImpl
import atg.repository.xml.UpdateService
import atg.versionmanager.DevelopmentLine
import atg.versionmanager.VersionManager
import atg.versionmanager.Workspace
import atg.versionmanager.WorkingContext
import atg.versionmanager.exceptions.VersionException

import com.valbelio.db.AtgLogHelper

/**
 * An AtgImporter that imports single data files with the TemplateParser, using a versioning context for versioned
 * repositories, and imports directories with the repository loader. Imported files and directories are recorded
 * with the given tracker so that they are not imported again.
 */
class SampleAtgImporter implements AtgImporter {

    // State kept between the import hooks
    def context
    /**
     * Holds the workspace looked up by name during the most recent versioned doDataImport call; it
     * is passed to the pre checkin validation there.
     */
    Workspace workspace
    /**
     * Reset by doBeforeImport and set once a versioned import has run; while true, a failed
     * TemplateParser import pops the development line from WorkingContext.
     */
    boolean pushedWorkspace = false
    /**
     * A date-time string is appended to this prefix when the context is created, so each import
     * run gets a new workspace name.
     */
    final String WORKSPACE_NAME = "GlasirWorkspace-"
    final String VERSION_MANAGER_PATH = "atg/epub/version/VersionManagerService"
    /**
     * The first VersionRepository seen by doDataImport; doAfterImport checks in all of its changes
     * under the shared context's workspace name.
     */
    VersionRepository firstVersionedRepository
    RepositoryLoaderJobEventListener jobEventListener // Custom job event listener used to wait for loader jobs
    /**
     * Resolved in doBeforeImport and handed to processDirectory, so doRepositoryLoaderImport
     * depends on doBeforeImport having run first.
     */
    LoaderManager loaderManager
    boolean waitForImportToComplete = true // Use custom JobEventListener to detect import completion

    /**
     * Must precede the other hooks, because it fills loaderManager and jobEventListener, which
     * doRepositoryLoaderImport and executeOperation read.
     */
    void doBeforeImport(AtgLogHelper logger, Nucleus nucleus) {
        logger?.debug(" ${this.class.simpleName} in doBeforeImport(). Nucleus=$nucleus")

        // Set push workspace flag to false. It will be set to true when a workspace is used.
        pushedWorkspace = false

        // Configure the VersionedLoaderEventListener. setDisallowWorkspaceImportAfterTargetCreation(false) to allow ourselves to
        // add data to a workspace created in another VersionedLoaderEventListener / VersionedFileLoader pair.

        String eventListenerPath = "/atg/epub/file/VersionedLoaderEventListener"
        // The component is dynamically typed, so the setter below is resolved at runtime; when the
        // name does not resolve, the null-safe call skips it.
        def component = nucleus.resolveName(eventListenerPath)
        logger?.info("resolved \"/atg/epub/file/VersionedLoaderEventListener\" to class \"${component?.class?.name}\" with contentRootPath \"${component?.contentRootPath}\".")
        // Any Throwable from the setter is only logged, so a component that rejects or lacks the
        // setter does not stop the import.
        try {
            component?.setDisallowWorkspaceImportAfterTargetCreation(false)
        } catch (Throwable setterError) {
            logger?.error("Error calling setDisallowWorkspaceImportAfterTargetCreation( false ) : ${setterError.message}")
        }

        // Initialize members { loaderManager, jobEventListener }
        loaderManager = nucleus.resolveName("/atg/dynamo/service/loader/LoaderManager") as LoaderManager
        logger?.debug("Loader manager: ${loaderManager}")
        // When waiting is off, jobEventListener stays null, and both executeOperation and
        // doRepositoryLoaderImport skip counting and waiting.
        if ( waitForImportToComplete ) {
            // Members associated with the custom JobEventListener that is used to detect when import of data is finished.
            if ( loaderManager == null ) {
                logger?.warning("The loaderManager is NULL.")
            } else if ( !( loaderManager instanceof LoaderManagerImpl ) ) {
                logger?.warning("The loaderManager is an instance of class ${loaderManager.class.name}, expected class atg.repository.loader.LoaderManagerImpl. Waiting for repository loader imports to complete will not work.")
            } else {
                // A listener is only created for a LoaderManagerImpl, since that is the type it
                // registers with; in every other case loader imports start without being waited
                // for.
                jobEventListener = new RepositoryLoaderJobEventListener( logger )
                jobEventListener.addJobEventListener( loaderManager as LoaderManagerImpl )
            }
        }
    }

    /**
     * Imports one file with TemplateParser.importFiles. The file is recorded only if importFiles
     * returns without throwing, so a failed file is offered again on the next run.
     */
    void doDataImport(AtgLogHelper logger, Nucleus nucleus, GSARepository repository, String moduleName, File baseDir, File file, TrackCapable tracker) {

        // Fail fast if the tracker says the file should not be imported
        String fileName = file.absolutePath - baseDir.absolutePath
        // fileName is only used for logging; the Groovy string minus drops the base path, so
        // "/data/mod/x.xml" minus "/data" gives "/mod/x.xml".
        if ( !tracker.shouldRun( file, baseDir ) ) {
            logger?.debug( "File has already been imported: ${fileName}" )
            return
        }
        logger?.info("Import \"${fileName}\" into repository \"${repository.absoluteName}\" and module \"${moduleName}\".")

        // Execute the import
        def writer = new StringWriter()
        // importFiles writes its output into this writer, and the collected text is only logged at
        // debug level.
        def outputWriter = new PrintWriter( writer )

        // Versioned repositories need a versioning context
        if ( repository instanceof VersionRepository ) {

            // Create the versioning context if necessary
            if ( context == null ) {
                // The context does not check in by itself; checking in happens once, in
                // doAfterImport, through TemplateParser.checkInAll.
                Boolean doCheckIn = false
                String workspaceName = WORKSPACE_NAME + new Date().getDateTimeString()
                logger?.info("Creating versioning context \"${workspaceName}\".")
                // The context lives in a field, so every later versioned import in this run reuses
                // the same workspace name.
                context = new VersioningContext(workspaceName, "Workspace for automated Glasir import", doCheckIn)
            }

            VersionRepository versionRepository = repository

            // Remember the first versioned repository, it is checked in by doAfterImport()
            if ( firstVersionedRepository == null ) {
                firstVersionedRepository =  versionRepository
            }
            // Binds the shared context to this repository before the import; the same context
            // object is passed to importFiles below.
            TemplateParser.setVersioningContext( context, versionRepository )

            VersionManager versionManager = versionRepository.getVersionManager()
            logger?.debug("Version manager (from repository) = ${versionManager}")

            // Get the workspace
            logger?.info("versioningContext.getWorkspaceName() = ${context.getWorkspaceName()}")
            // The workspace is found by the context's name on the repository's own version
            // manager.
            workspace = versionManager.getWorkspaceByName( context.getWorkspaceName() )
            logger?.info("workspace = ${workspace}")

            // Mark that a workspace is in use, so that it is popped again if the import fails
            pushedWorkspace = true

            // Run pre checkin validations
            CreateProject.performPreCheckinValidations(workspace, null)
        }

        // Run the import and catch any error
        try {
            // The file goes in as a one-element path array. A non-versioned repository still
            // receives context, which is null only if no versioned import has run yet.
            Integer importCode = TemplateParser.importFiles( repository, [ file.absolutePath ] as String[], outputWriter, false, context )
            // Recording happens only after importFiles returns, so a thrown error leaves the file
            // untracked.
            tracker.record( file, baseDir )

            logger?.debug("importFiles() return code = ${importCode}")
            logger?.debug("Output:\n ${ writer.toString() }")
        } catch ( Throwable importError ) {
            logger?.error("Error from importFiles:\n ${ importError.message }")

            // Make sure that if we set a workspace, but got an error, then we restore the data import state again
            if ( pushedWorkspace ) {
                // Pops the development line only when a versioned import has marked
                // pushedWorkspace; non-versioned failures are just logged.
                WorkingContext.popDevelopmentLine()
            }
        }
    }

    /**
     * Runs the repository loader once for each selector in fileSelectors. Selectors are split on
     * the literal " & ", so "a/atg/x & b/atg/y" gives two selectors.
     */
    void doRepositoryLoaderImport( AtgLogHelper logger, Nucleus nucleus, File baseDir, String fileSelectors,
                                   String fileMappingName, String folderMappingName, TrackCapable tracker ) {

        // Lookup the file and folder type mappings to use for the repository loader import
        TypeMappingImpl fileMapping = nucleus.resolveName( fileMappingName ) as TypeMappingImpl
        TypeMappingImpl folderMapping = nucleus.resolveName( folderMappingName ) as TypeMappingImpl

        def versionedLoaderEventListener =
            nucleus.resolveName( '/atg/epub/file/VersionedLoaderEventListener' )
        // The listener is set through a dynamic property; if the name does not resolve, the
        // setting is skipped.
        if ( versionedLoaderEventListener != null ) {
            versionedLoaderEventListener.checkinOnCompletion = true
        }

        // Validate both file and folder type mappings
        fileMapping.isValidConfig()
        folderMapping.isValidConfig()

        // Repository loader operations: add: 1, update: 2 and remove: 3. Update is used here.
        Integer operation = 2

        // Set up the update service
        initializeUpdateService(logger, operation)

        logger?.debug("Repository loader custom baseDir = \"${baseDir}\".")

        logMappingInfo( logger, fileMapping, fileMappingName )
        logMappingInfo( logger, folderMapping, folderMappingName )

        // Handle each file selector in the given file selectors string
        def dirList = fileSelectors.split(" & ")
        // Each selector is handled on its own: copy, collect, one loader call, tracker update. A
        // missing data directory only logs an error, and the next selector still runs.
        dirList.each { String dirDefinition ->
            logger?.info("Loading from: ${ dirDefinition }")

            // The file filter gives the directory part of the selector, relative to baseDir
            def fileFilter = new RepoLoaderFileFilter( dirDefinition )
            String sdlHome = fileFilter.dir
            def dataFileHome = new File(baseDir, sdlHome)

            // Source directory is the part of sdlHome before "/atg/", the target is the file mapping content root
            def fileMappingRoot = new File( fileMapping.contentRootPathProvider.contentRootPath )
            // The selector must contain "/atg/", or substring(-1) throws. For example,
            // "modA/config/atg/data" gives atgPos 11, noModulesDir "/atg/data" and modulesDir
            // "modA/config".
            Integer atgPos = sdlHome.lastIndexOf("/atg/")
            String noModulesDir = sdlHome.substring(atgPos)
            String modulesDir = sdlHome.substring(0,atgPos)
            // The whole module directory is copied, so the "atg/..." tree ends up below the file
            // mapping content root.
            def sourceDir = new File( baseDir, modulesDir )

            // Log values
            logger?.debug(" - sdlHome:      ${ sdlHome }")
            logger?.debug(" - sourceDir:    ${ sourceDir }")
            logger?.debug(" - targetDir:    ${ fileMappingRoot }")
            logger?.debug(" - noModulesDir: ${ noModulesDir }")

            // Existence is checked on the full selector path under baseDir, but the copy uses its
            // module part.
            if ( dataFileHome.exists() ) {
                logger?.debug(" Data file home found: ${ dataFileHome.absolutePath }")

                // Copy all files from sourceDir to targetDir
                File importDir = copyImportFiles(logger, sourceDir, fileMappingRoot, noModulesDir)

                // Collect the directories and files to import in a local list
                def writer = new StringWriter()
                def outputWriter = new PrintWriter( writer )
                // One list is shared by addDirectoriesToList and processDirectory, so parent
                // directories and the new tree's contents go into a single loader call.
                def fileList = new ArrayList( 100 )
                addDirectoriesToList( logger, tracker, fileList, importDir, folderMapping )
                // processDirectory gets isTopLevel true, so it issues the loader call itself; the
                // list it returns includes the parent directories added just before.
                List importedFiles = processDirectory(logger, fileMappingRoot, importDir, loaderManager, fileMapping, folderMapping, operation, outputWriter, true, fileList, tracker)
                logger?.debug( " Result of processDirectory:\n${ writer.toString() }" )

                logger?.debug("Updating tracker with file mapping \"${ fileMapping }\", folder mapping \"${ folderMapping }\" and files: ${ importedFiles }")

                // Only entries still untracked are recorded, relative to their mapping's content
                // root.
                updateTrackingTableAfterRepositoryLoaderImport(tracker, importedFiles, fileMapping, folderMapping)
            } else {
                logger?.error(" Missing data directory \"${ dataFileHome.path }\".")
            }
        }

        // Wait until the job event listener reports that the loader jobs are complete
        if ( waitForImportToComplete && jobEventListener ) {
            // Waiting happens once, after all selectors, and only if doBeforeImport created a
            // listener.
            jobEventListener.waitForCompletion()
        }
    }

    // Record each imported file and directory that the tracker does not know yet
    void updateTrackingTableAfterRepositoryLoaderImport(TrackCapable tracker, List< File > importedFiles,
                                                        TypeMapping fileMapping, TypeMapping folderMapping) {
        // Directories are tracked relative to the folder mapping root and files relative to the
        // file mapping root, matching the checks in processDirectory.
        def folderRoot = new File( folderMapping.contentRootPathProvider.contentRootPath )
        def fileRoot = new File( fileMapping.contentRootPathProvider.contentRootPath )
        File baseDir = null // baseDir for fileMapping or folderMapping
        importedFiles.each { File file ->
            if ( file.isDirectory() ) {
                baseDir = folderRoot
            } else {
                baseDir = fileRoot
            }

            // Only entries in the NOT_FOUND state are recorded; entries the tracker already knows
            // are left unchanged.
            if ( tracker.track( file, baseDir ) == TrackingState.NOT_FOUND ) {
                tracker.record(file, baseDir)
            }
        }
    }

    // Let the update service add items that have no match
    void initializeUpdateService(AtgLogHelper logger, int operation) {

        // Only need to interact with the update service for update (2) imports
        if (operation == 2) {
            // This uses the global Nucleus, not the one passed to the import hooks.
            UpdateService updateService = Nucleus.globalNucleus.resolveName("/atg/repository/xml/LoaderUpdateService")
            // If the service does not resolve, the import still goes on, just without this flag
            // being set.
            if (updateService == null) {
                logger?.error("Error: Failed to resolve UpdateService component for import.")
            } else {
                updateService.setAddWhenNoMatchedItems(true)
            }
        }
    }

    // Add each directory level between the mapping content root and importDir to the import list, unless already tracked
    void addDirectoriesToList(AtgLogHelper logger, TrackCapable tracker, List< File > importList, File importDir, TypeMappingImpl mapping) {

        def mappingContentRoot = new File( mapping.contentRootPathProvider.contentRootPath )

        String myDirDiff = importDir.absolutePath - mappingContentRoot.absolutePath
        // The relative path is split on File.separator. For root "/content" and importDir
        // "/content/atg/data", the diff "/atg/data" splits into "", "atg" and "data".
        def myDirs = myDirDiff.split( File.separator )
        String subDir = '' // imported dir relative from root
        logger?.debug("Adding directories below root \"${ mappingContentRoot.absolutePath }\"")
        logger?.debug( "Adding directories: ${ myDirs } to TypeMapping." )
        // With that example, the loop builds "", "atg/" and "atg/data/", so the root itself,
        // root/atg and root/atg/data are each offered in turn.
        myDirs?.eachWithIndex { String dirName, int loopIndex ->
            subDir += dirName
            if ( loopIndex > 0 ) {
                subDir += File.separator
            }

            // Add directory if not already processed
            def dir = new File( mappingContentRoot, subDir )
            // shouldRun is asked relative to the mapping content root, the same base that
            // updateTrackingTableAfterRepositoryLoaderImport records directories with.
            if ( tracker.shouldRun( dir, mappingContentRoot ) ) {
                logger?.info( "Adding directory \"${ subDir }\"" )
                importList.add( dir )
            } else {
                logger?.debug( "Skipping directory \"${ subDir }\" because it was found in the data tracking table." )
            }

            // Log details for debug
            if ( logger?.isLoggingDebug() ) {
                File parentFile = dir.getParentFile()
                def parentPath = mapping.contentRootRelativePath( parentFile )
                parentPath = mapping.computeAlignedPath( parentPath )
                ContentRepository contentRepository = (ContentRepository) mapping.getRepository()
                def parentFolderItem = contentRepository.getFolderByPath( parentPath )

                logger?.debug(" addDirectoriesToList: parentPath=\"${parentPath}\"")
                logger?.debug(" addDirectoriesToList: contentRepository=\"${contentRepository}\"")
                logger?.debug(" addDirectoriesToList: parentFolderItem=\"${parentFolderItem}\"")
            }
        }
        logger?.debug( " mapping.contentRootPathProvider.contentRootPath = ${ mapping.contentRootPathProvider.contentRootPath }" )
    }


    /** Copy all files from source dir to destination home dir, being available for import via ATG "versioned file loader" */
    File copyImportFiles(AtgLogHelper logger, File sourceDir, File destinationDir, String importDir) {

        // Create the destination directory if it is missing
        if (!destinationDir.exists()) {
            logger?.info(" DestinationDir: \"${ destinationDir }\" not found, creating directories...")
            // mkdirs also creates any missing parent directories.
            destinationDir.mkdirs()
        }

        // Copy files
        String source = sourceDir.path
        String destination = destinationDir.path
        logger?.info("Copying data import files from \"${ source }\" to \"${ destination }\".")
        // copyDir copies the whole source tree into the destination.
        FileUtils.copyDir(source, destination)
        // importDir is the part starting at "/atg/", such as "/atg/data", so this gives that
        // subtree inside the destination.
        def newImportDir = new File( destinationDir, importDir )

        // Log error if any of the destination directories is not found after import
        if (!destinationDir.exists()) {
            logger?.error("newImportFileHome: \"${ newImportDir }\" not found!")
        }
        if (!destinationDir.exists()) {
            logger?.error("New import file base directory: \"${ destinationDir }\", does not exist after copy operation.")
        }
        if (!newImportDir.exists()) {
            logger?.error("New import file directory: \"${ newImportDir }\", does not exist after copy operation.")
        }

        // Return import directory
        return newImportDir
    }

    /**
     * Walks the content folder tree depth first and logs each folder, indented two spaces per
     * level. Children are looked up by path through the mapping's repository; a path that does not
     * resolve is logged as NULL and is not descended into.
     */
    private void logTree(AtgLogHelper logger, ContentRepositoryFolder folder, TypeMappingImpl mapping, int level) {
        logger?.debug("  " * level + "${ folder?.folderId } - ${ folder?.itemDisplayName } - ${ folder?.itemPath }")
        folder?.childFolderPaths?.each{ String path ->
            ContentRepositoryFolder childFolder =
                ((ContentRepository) mapping.getRepository()).getFolderByPath( path )
            if ( childFolder == null ) {
                logger?.info("NULL: ${path}")
            } else {
                logTree(logger, childFolder, mapping, level+1)
            }
        }
    }

    /**
     * Writes the mapping's settings to the debug log. For a versioned repository, the root folder
     * tree is walked with logTree when the root is null or is not a ContentRepositoryFolderImpl;
     * otherwise only the root's debug string and child ids are logged.
     */
    private void logMappingInfo( AtgLogHelper logger, TypeMappingImpl mapping, String name ) {
        logger?.debug("TypeMapping values for mapping \"${ name }\":")
        logger?.debug("  mapping.itemDescriptorName = ${ mapping.itemDescriptorName }")
        logger?.debug("  mapping.repository = ${ mapping.repository }")
        logger?.debug("  mapping.repository.class = ${ mapping.repository.class.name }")

        if ( mapping.repository instanceof VersionRepository ) {
            VersionRepository vr = (mapping.repository as VersionRepository)
            ContentRepositoryFolder rf = vr.getRootFolder()

            if ( rf == null || !(rf instanceof ContentRepositoryFolderImpl) ) {
                logger?.debug("    RootFolder = ${rf}")
                logger?.debug("    RootFolder.class = ${rf?.class}")
                logger?.debug("    RootFolder.folderId = ${rf?.folderId}")
                // With a null root folder, logTree logs null values and stops, because the child
                // paths resolve to null through safe navigation.
                logTree(logger, rf, mapping, 3)
            } else {
                def impl = rf as ContentRepositoryFolderImpl
                logger?.debug("  mapping.repository.rootFolder = ${ impl.toDebugString() }")
                logger?.debug("    children: ${ impl.childFolderIds }")
            }
        }
        logger?.debug("  mapping.repository.repositoryName = ${ mapping.repository.repositoryName }")
        logger?.debug("  mapping.restrictAutoPathSeparatorResolver = ${ mapping.restrictAutoPathSeparatorResolver }")
        logger?.debug("  mapping.contentRootPathProvider = ${ mapping.contentRootPathProvider }")
        logger?.debug("  mapping.contentRootPathProvider.getContentRootPath() = ${ mapping.contentRootPathProvider.getContentRootPath() }")
    }

    /**
     * Called after all imports have run. Checks in the first versioned repository and each repository of the
     * versioning context into the context's workspace.
     */
    void doAfterImport( AtgLogHelper logger, Nucleus nucleus ) {
        logger?.info("SampleAtgImporter.doAfterImport")

        // firstVersionedRepository is only set after the context has been created, so context is
        // non-null inside this branch.
        if ( firstVersionedRepository ) {
            TemplateParser.checkInAll( firstVersionedRepository, context.getWorkspaceName(), context.getComment() )
        }

        // Every repository held by the context is checked in as well, each under the same
        // workspace name and comment.
        if ( context != null && context?.getRepositories() != null && !context?.getRepositories()?.isEmpty() ) {
            for ( VersionRepository repository in context.getRepositories() ) {
                TemplateParser.checkInAll( repository, context.getWorkspaceName(), context.getComment() )
            }
        }
    }

    // Push the workspace or development line of the given versioning context to the working context
    private static void setVersioningContext( VersioningContext pContext,  VersionRepository pRepository ) throws RepositoryException {

        // Pushes a workspace or a development line onto WorkingContext, depending on what the
        // context names; a workspace name takes precedence over a development line id.
        VersionManager vm = pRepository.getVersionManager()
        if ( vm == null ) {
            throw new RepositoryException("Failed to set workspace: VersionManager is not set for repository \"${pRepository.name}\".")
        }

        String workspaceName = pContext.getWorkspaceName()
        String devLineID = pContext.getDevelopmentLineID()

        if ( workspaceName != null ) { // Work in a workspace
            Workspace ws = null

            try {
                ws = vm.getWorkspaceByName( workspaceName )
            } catch ( VersionException ve ) {
                throw new RepositoryException("Failed to get workspace: \"${workspaceName}\"",ve)
            }
            // A workspace that has already been checked in is rejected rather than reused.
            if ( ws != null && ws.isCheckedIn() ) {
                throw new RepositoryException("Attempted to use checked-in workspace \"${ws.name}\".")
            }
            if ( ws == null ) {
                // A workspace that does not exist yet is created on the "main" line.
                ws = TemplateParser.createWorkspace(pRepository, workspaceName, "main")
            }

            // The pushed line stays on WorkingContext until popDevelopmentLine is called, which
            // doDataImport does after a failed import.
            WorkingContext.pushDevelopmentLine(ws)
        }
        else if ( devLineID != null ) { // Work on a development line
            DevelopmentLine line = null
            try {
                line = vm.getLineByID( devLineID )
            } catch ( VersionException ve ) {
                throw new RepositoryException("Failed to get development line \"${devLineID}\".",ve)
            }
            // A null result and a VersionException both end in a RepositoryException, so nothing
            // is pushed.
            if ( line == null ) {
                throw new RepositoryException("Found no development line with id \"${devLineID}\".")
            }
            WorkingContext.pushDevelopmentLine(line)
        }
    }

    /**
     * This method processes an entire directory recursively. The directory itself, if not tracked yet, and the files
     * that the tracker says should be imported are collected in the given file list, which is returned.
     *
     * @param logger: Instance of AtgLogHelper to be used for debug, info, warning and error logging.
     * @param baseDir: The base directory to be relativised from singular File entries.
     * @param importDir: The directory for which to return files for import.
     * @param loaderManager: The loader manager that runs the repository loader operation.
     * @param fileMapping: The typemapping used for files.
     * @param folderMapping: The typemapping used for directories.
     * @param operation: 1, 2, 3 for the ATG Repository Loader operations ADD, UPDATE and REMOVE, respectively.
     * @param printWriter: Passed on to the recursive calls.
     * @param isTopLevel: Flag indicating whether this call was on top level or on a sublevel (recursively) - if isTopLevel is set to true, then the collected entries are passed to the loader manager.
     * @param fileList: List object for collecting all entries to pass to one single loader manager call. Provide as an empty list for top-level method call.
     * @param tracker: Decides which directories and files need an import.
     */
    protected List< File > processDirectory(AtgLogHelper logger, File baseDir, File importDir, LoaderManager loaderManager, TypeMapping fileMapping,
                                            TypeMapping folderMapping, int operation, PrintWriter printWriter, boolean isTopLevel, List< File > fileList,
                                            TrackCapable tracker) {
        // Subdirectories are gathered first and recursed only after this directory's files, so the
        // list order is: the directory, its files, then each subtree.
        def dirList = new ArrayList()

        def folderRoot = new File( folderMapping.contentRootPathProvider.contentRootPath )
        def fileMappingRoot = new File( fileMapping.contentRootPathProvider.contentRootPath )

        // A directory is added only when the tracker has no entry for it at all, while files go
        // through shouldRun.
        if ( tracker.track( importDir, folderRoot ) == TrackingState.NOT_FOUND ) {
            logger?.info(" Importing directory \"${ importDir.absolutePath - folderRoot.absolutePath }\".")
            fileList.add(importDir)
        }

        // Select all files
        File[] allFiles = importDir.listFiles(new RepoLoaderFileFilter( "" ))

        // Handle each file
        allFiles.each { File file ->
            if (file.isDirectory()) {
                dirList.add(file)
            } else {
                // Files are judged relative to the file mapping root, the same base used when they
                // are recorded afterwards.
                if ( tracker.shouldRun(file, fileMappingRoot) ) {
                    logger?.info(" Importing file \"${file.absolutePath - fileMappingRoot.absolutePath}\".")
                    fileList.add(file)
                } else {
                    logger?.debug(" Skipping file \"${file.absolutePath - fileMappingRoot.absolutePath}\".")
                }
            }
        }
        if (dirList.size() > 0) {
            dirList.each { File subdirectory ->
                processDirectory(logger, baseDir, subdirectory, loaderManager, fileMapping, folderMapping, operation, printWriter, false, fileList, tracker)
            }
        }

        // Run the loader operation once, from the top level call
        try {
            // Recursive calls only append to the shared list; the single loader call happens in
            // the top-level call.
            if ( isTopLevel ) {
                executeOperation(operation, loaderManager, fileList, fileMapping, folderMapping)
            }
        } catch ( LoaderException e ) {
            // A LoaderException prints its stack trace and ends the whole JVM with exit status 1.
            e.printStackTrace()
            System.exit(1)
        }

        // The returned list is the caller's own list, including any entries it held before this
        // call.
        return fileList
    }

    /**
     * Perform the desired ATG repository loader operation.
     */
    protected void executeOperation( int operation, LoaderManager loaderManager, List importList, TypeMapping fileMapping, TypeMapping folderMapping)
            throws LoaderException {

        // Each loader call is counted on the listener before it starts, and waitForCompletion
        // later uses that listener.
        if ( jobEventListener ) {
            jobEventListener.increaseOperationCount()
        }
        // Any operation value other than 1, 2 or 3 matches no case, so nothing is loaded.
        switch (operation) {
            case 1:
                // The File array and the mapping array have the same length and order, so each
                // entry is paired with its mapping by position.
                loaderManager.add(importList.toArray(new File[0]), getTypeMappingArray(importList, fileMapping, folderMapping), new Properties())
                break
            case 2:
                loaderManager.update(importList.toArray(new File[0]), getTypeMappingArray(importList, fileMapping, folderMapping), new Properties())
                break
            case 3:
                loaderManager.remove(importList.toArray(new File[0]), getTypeMappingArray(importList, fileMapping, folderMapping), new Properties())
        }
    }

    /** Return an array with a typemapping entry for each file id in the given import list */
    protected TypeMapping[] getTypeMappingArray(List importList, TypeMapping fileMapping, TypeMapping folderMapping) {
        // Builds a parallel array, decided by isDirectory at call time; for example, [dir, a.xml]
        // maps to [folderMapping, fileMapping].
        TypeMapping[] mappings = new TypeMapping[ importList.size() ]
        importList.eachWithIndex { File file, int i ->
            if ( file.isDirectory() ) {
                mappings[i] = folderMapping
            } else {
                mappings[i] = fileMapping
            }
        }
        return mappings
    }
}
