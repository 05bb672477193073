/*
 * Example host: plays the platform's part for the glasir.db code. It registers the stand-in
 * components that the action and the importers resolve by name, starts the GlasirDbService (which
 * runs the importer named on the command line), runs DataImportAction as the platform does after
 * startup, and prints each repository's items and the workspaces.
 *
 * Usage: ExampleHost <migration root> [valbelio|sample|templateparser] [--debug]
 */
package com.valbelio.db.example

import atg.adapter.gsa.GSARepository
import atg.adapter.version.VersionRepository
import atg.applauncher.MultiInstallLocalAppModuleManager
import atg.dbsetup.module.ModuleManager
import atg.epub.file.VersionedLoaderEventListener
import atg.nucleus.Nucleus
import atg.repository.loader.LoaderManagerImpl
import atg.repository.loader.TypeMappingImpl
import atg.repository.xml.UpdateService
import atg.versionmanager.VersionManager
import atg.xml.tools.XMLToolsFactory
import com.valbelio.db.AtgLogHelper
import com.valbelio.db.DataImportAction
import com.valbelio.db.GlasirDbService
import com.valbelio.db.atgimport.SampleAtgImporter
import com.valbelio.db.atgimport.TemplateParserAtgImporter
import com.valbelio.db.atgimport.ValbelioAtgImporter

class ExampleHost {

    /**
     * Maps each importer name accepted on the command line to its class. main builds the chosen
     * importer with newInstance, so each class needs a no-argument constructor, and the usage
     * message lists these keys.
     */
    static final Map<String, Class> IMPORTERS = [valbelio: ValbelioAtgImporter, sample: SampleAtgImporter, templateparser: TemplateParserAtgImporter]

    /** The sample modules, each with the modules it requires. */
    static final Map<String, List<String>> MODULES = [DAS: [], DPS: ['DAS'], DSS: ['DPS'], 'Publishing.base': ['DSS'], GlasirDb: ['DSS', 'Publishing.base']]

    static void main(String[] args) {
        // drop(1) skips the migration root, and find takes the first remaining argument that is
        // not --debug. For "root --debug sample" the importer is "sample". For "root --debug" it
        // is null, and arguments after the first match are ignored.
        String importerName = args.drop(1).find { it != '--debug' }
        // Exits with status 2 if there are no arguments at all, or if an importer name is given
        // that is not a key. Giving no importer name is allowed.
        if (!args || (importerName && !IMPORTERS[importerName])) {
            System.err.println("usage: ExampleHost <migration root> [${IMPORTERS.keySet().join('|')}] [--debug]")
            System.exit(2)
        }
        AtgLogHelper logger = new AtgLogHelper(System.out)
        logger.loggingDebug = args.contains('--debug')
        // Must come before anything else: startPlatform sets the global nucleus that the service,
        // the action and the importers resolve their components from.
        GlasirDbService service = startPlatform(new File(args[0]), logger)
        // With a null importer, doStartService only logs that it imports nothing.
        service.importer = importerName ? IMPORTERS[importerName].newInstance() : null
        service.doStartService()

        // Runs after the service start, so the action sees the repositories as the importer left
        // them.
        DataImportAction action = new DataImportAction(null)
        if (logger.loggingDebug) {
            action.showDebugInfo()
            // Resolves the ModuleManager that startPlatform registered. The keys of the returned
            // map are sorted so the printed list is stable.
            println("Modules depending on DAS: ${action.allMyModules(Nucleus.globalNucleus.resolveName('/atg/dynamo/dbsetup/module/ModuleManager'), 'DAS').keySet().sort()}")
        }
        action.performAction()
        printResults(Nucleus.globalNucleus)
    }

    /** Registers the platform's components in a new global nucleus; returns the registered service. */
    static GlasirDbService startPlatform(File migrationRoot, AtgLogHelper logger) {
        // Replacing the global nucleus means each call starts with no components, which lets each
        // test call this for a fresh platform.
        Nucleus nucleus = new Nucleus()
        Nucleus.globalNucleus = nucleus
        // One VersionManager is shared by both versioned repositories, and printResults reads the
        // workspaces from it.
        VersionManager versionManager = new VersionManager()
        nucleus.register('/atg/epub/version/VersionManagerService', versionManager)
        // Kept in a variable because both type mappings below point at it.
        VersionRepository fileRepository = new VersionRepository(name: 'PublishingFileRepository', absoluteName: '/atg/epub/file/PublishingFileRepository', versionManager: versionManager)
        // Each repository is registered under its absoluteName, so a DataImport step's Repository
        // value must be exactly one of these paths.
        [new GSARepository(name: 'ProfileAdapterRepository', absoluteName: '/atg/userprofiling/ProfileAdapterRepository'),
         new VersionRepository(name: 'ProductCatalog', absoluteName: '/atg/commerce/catalog/ProductCatalog', versionManager: versionManager),
         fileRepository].each { nucleus.register(it.absoluteName, it) }

        // The content root is the content folder under the migration root. Both type mappings take
        // it from this listener.
        def loaderListener = new VersionedLoaderEventListener(contentRootPath: new File(migrationRoot, 'content').absolutePath)
        nucleus.register('/atg/epub/file/VersionedLoaderEventListener', loaderListener)
        // These two paths are the file and directory mappings that GlasirDbService gives every
        // RepoLoader step. The two mappings differ only in item descriptor.
        nucleus.register('/atg/epub/file/typemappers/ScenarioTypeMapping', new TypeMappingImpl(repository: fileRepository, itemDescriptorName: 'scenario', contentRootPathProvider: loaderListener))
        nucleus.register('/atg/epub/file/typemappers/FileFolderTypeMapping', new TypeMappingImpl(repository: fileRepository, itemDescriptorName: 'folder', contentRootPathProvider: loaderListener))
        nucleus.register('/atg/dynamo/service/loader/LoaderManager', new LoaderManagerImpl())
        nucleus.register('/atg/repository/xml/LoaderUpdateService', new UpdateService())
        nucleus.register('/atg/dynamo/service/xml/XMLToolsFactory', new XMLToolsFactory())
        def appModuleManager = new MultiInstallLocalAppModuleManager(migrationRoot.absolutePath, migrationRoot, 'GlasirDb')
        // Every sample module is listed as running, with its required modules taken from MODULES.
        nucleus.register('/atg/dynamo/dbsetup/module/ModuleManager', new ModuleManager(modules: MODULES, runningModuleNames: MODULES.keySet().toList(), appModuleManager: appModuleManager))

        // allowRepositoryLoader starts true, so RepoLoader steps run unless a caller turns it off
        // on the returned service.
        GlasirDbService service = new GlasirDbService(logger: logger, migrationRootDir: migrationRoot, allowRepositoryLoader: true)
        nucleus.register('/glasir/db/GlasirDbService', service)
        return service
    }

    /**
     * Prints only the components that are GSARepository instances, then the workspaces of the
     * VersionManager at its registered path.
     */
    static void printResults(Nucleus nucleus) {
        nucleus.components.each { String path, component ->
            if (component instanceof GSARepository) {
                println("Repository ${path}:")
                // items is descriptor to id to properties, so this prints one line per item, such
                // as "  user u1: [login:ann]".
                component.items.each { descriptor, items -> items.each { id, properties -> println("  ${descriptor} ${id}: ${properties}") } }
            }
        }
        VersionManager versionManager = nucleus.resolveName('/atg/epub/version/VersionManagerService') as VersionManager
        versionManager.workspaces.each { workspace ->
            int pending = workspace.changes.values().sum(0) { descriptors -> descriptors.values().sum(0) { it.size() } }
            println("Workspace ${workspace.name} (${workspace.ID}): ${workspace.checkedIn ? "checked in by ${workspace.checkInUser}: ${workspace.checkInComment}" : "open, ${pending} pending changes"}")
        }
    }
}
