/*
 * Runs each importer through GlasirDbService.doStartService, without DataImportAction, and checks
 * repository items, publishing file items, workspaces and the data tracking table. It also checks
 * how CustomOut passes printed lines to the logger. Each run replaces the global nucleus, while
 * files in the temporary root, such as the tracking table, carry over between runs in one test.
 */
package com.valbelio.db.atgimport

import atg.nucleus.Nucleus
import atg.repository.loader.TypeMappingImpl
import atg.versionmanager.WorkingContext
import com.valbelio.db.AtgLogHelper
import com.valbelio.db.CustomOut
import com.valbelio.db.GlasirDbService
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static com.valbelio.db.MigrationRoots.*
import static org.junit.jupiter.api.Assertions.*

class ImporterTest {

    @TempDir
    File root

    def log = new ByteArrayOutputStream()

    // Each call makes a new nucleus with empty repositories but keeps the same root, so the
    // tracking table written by an earlier run still applies.
    private GlasirDbService run(AtgImporter importer) {
        GlasirDbService service = start(root, log)
        service.importer = importer
        service.doStartService()
        return service
    }

    private static List workspaces() {
        return component('/atg/epub/version/VersionManagerService').workspaces
    }

    @Test
    void valbelioImporterLoadsDataAndFilesInItsWorkspace() {
        create(root)
        run(new ValbelioAtgImporter())

        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        // Compares only the item values, so the test does not depend on how the items are keyed.
        assertEquals(['scenario Hello'], component(FILES).items.scenario.values()*.content)
        assertEquals([['GlasirDbWorkspaceName', true]], workspaces().collect { [it.name, it.checkedIn] })
    }

    @Test
    void valbelioImporterTakesANewWorkspaceOnItsSecondRun() {
        create(root)
        GlasirDbService service = run(new ValbelioAtgImporter())
        // Keeps the same nucleus and service. Because the first workspace is already checked in,
        // the second run must take a new one.
        service.importer = new ValbelioAtgImporter()
        service.doStartService()

        assertEquals([['ws1', true], ['ws2', true]], workspaces().collect { [it.ID, it.checkedIn] })
    }

    @Test
    void valbelioImporterRunsUnversionedWithoutAVersionManager() {
        create(root)
        GlasirDbService service = start(root, log)
        // With the version manager removed, the importer must still write items and leave no
        // development line pushed.
        Nucleus.globalNucleus.components.remove('/atg/epub/version/VersionManagerService')
        service.importer = new ValbelioAtgImporter()
        service.doStartService()

        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        assertNull(WorkingContext.developmentLine)
    }

    @Test
    void valbelioLoaderImportUsesTheGivenMappingAndOnlyTheSdlFiles() {
        // A .txt file and a subfolder beside hello.sdl show that only files matching the pattern
        // are loaded.
        write(create(root), 'data/mod/config/atg/scenarios/readme.txt', 'notes')
        new File(root, 'data/mod/config/atg/scenarios/old').mkdir()
        start(root, log)
        def scenarios = component('/atg/epub/file/typemappers/ScenarioTypeMapping')
        // Same repository and content root as the scenario mapping, but the slot descriptor.
        // Passing this path shows the given mapping is used instead of the scenario mapping.
        Nucleus.globalNucleus.register('/test/SlotMapping', new TypeMappingImpl(repository: scenarios.repository,
                itemDescriptorName: 'slot', contentRootPathProvider: scenarios.contentRootPathProvider))
        new ValbelioAtgImporter().doRepositoryLoaderImport(null, Nucleus.globalNucleus, new File(root, 'data'),
                'mod/config/atg/scenarios/*.sdl', '/test/SlotMapping', '/atg/epub/file/typemappers/FileFolderTypeMapping', null)

        assertEquals(['hello.sdl'], component(FILES).items.slot.values()*.name)
        assertNull(component(FILES).items.scenario)
    }

    @Test
    void sampleImporterCopiesLoaderFilesBelowTheContentRootAndChecksIn() {
        create(root)
        run(new SampleAtgImporter())

        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        def files = component(FILES).items
        // The sample importer keys files by their path below the content root and adds a folder
        // item for each ancestor folder.
        assertEquals('scenario Hello', files.scenario['/atg/scenarios/hello.sdl'].content)
        assertEquals(['/', '/atg', '/atg/scenarios'], files.folder.keySet().toList())
        assertTrue(new File(root, 'content/atg/scenarios/hello.sdl').exists())
        assertEquals(1, workspaces().size())
        assertTrue(workspaces()[0].name.startsWith('GlasirWorkspace-'))
        assertTrue(workspaces()[0].checkedIn)
    }

    @Test
    void templateParserImporterChecksInOneWorkspacePerVersionedFileAndSkipsTheLoader() {
        create(root)
        run(new TemplateParserAtgImporter())

        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        assertNull(component(FILES).items.scenario)
        // One workspace, checked in by publishing, and no scenario items because this importer
        // does not run the loader step.
        assertEquals([['workspace', true, 'publishing']], workspaces().collect { [it.name, it.checkedIn, it.checkInUser] })
    }

    @Test
    void trackerSkipsUnchangedFilesAndImportsChangedOnesAgain() {
        File users = create(root).toPath().resolve('data/xml/users.xml').toFile()
        run(new SampleAtgImporter())
        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)

        // The new nucleus starts empty, and the tracking table shows every file unchanged, so
        // nothing is imported.
        run(new SampleAtgImporter())
        assertNull(component(PROFILES).items.user)
        assertNull(component(FILES).items.scenario)

        users.text = users.text.replace('ann', 'bea')
        // Moving the time forward by 5000 ms makes the recorded value differ, so users.xml counts
        // as changed and is imported again. products.xml is unchanged and is still skipped.
        users.lastModified = users.lastModified() + 5000
        run(new SampleAtgImporter())
        assertEquals([login: 'bea'], component(PROFILES).items.user.u1)
        assertNull(component(CATALOG).items.product)
    }

    @Test
    void serviceSkipsDisallowedLoaderStepsAndDataStepsWithoutAFile() {
        File description = new File(create(root), 'data/import.txt')
        description.text = "DataImport:Repository:${PROFILES} Path:xml/missing.xml Module:GlasirDb\n" + description.text
        GlasirDbService service = start(root, log)
        service.allowRepositoryLoader = false
        service.importer = new ValbelioAtgImporter()
        service.doStartService()

        assertNull(component(FILES).items.scenario)
        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        assertTrue(workspaces()[0].checkedIn)
    }

    @Test
    void customOutPassesPrintedLinesToTheLogger() {
        PrintStream oldOut = System.out
        // With CustomOut installed, println goes to the logger as one info line carrying the
        // logger's prefix.
        System.setOut(new CustomOut(oldOut, new AtgLogHelper(new PrintStream(log, true))))
        try {
            println("line ${1 + 1}")
        } finally {
            System.setOut(oldOut)
        }
        assertEquals("**** info\tline 2${System.lineSeparator()}".toString(), log.toString())
    }
}
