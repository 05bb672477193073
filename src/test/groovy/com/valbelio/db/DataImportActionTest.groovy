/*
 * Tests DataImportAction end to end. Each test builds a migration root with MigrationRoots, starts
 * the platform without running the service's importer, calls performAction, and then resolves
 * components from the global nucleus. The checks cover repository items, the workspaces and their
 * check-in state, and that no development line stays pushed on the thread. Each test gets a fresh
 * temporary root and a fresh nucleus.
 */
package com.valbelio.db

import atg.nucleus.Nucleus
import atg.versionmanager.WorkingContext
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static com.valbelio.db.MigrationRoots.*
import static org.junit.jupiter.api.Assertions.*

class DataImportActionTest {

    @TempDir
    File root

    // Collects the logger's output. Only the missing-data-folder test reads it.
    def log = new ByteArrayOutputStream()

    @Test
    void importsTheDataFilesIntoACheckedInWorkspace() {
        start(create(root), log)
        new DataImportAction(null).performAction()

        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        File scenario = new File(root, 'data/mod/config/atg/scenarios/hello.sdl')
        // In this flow, scenario items are keyed by the absolute path of the .sdl file.
        assertEquals('scenario Hello', component(FILES).items.scenario[scenario.absolutePath].content)
        def workspaces = component('/atg/epub/version/VersionManagerService').workspaces
        assertEquals(['GlasirDbWorkspaceName'], workspaces*.name)
        assertTrue(workspaces[0].checkedIn)
        // The action must pop every development line it pushed, including on success.
        assertNull(WorkingContext.developmentLine)
    }

    @Test
    void secondStartupImportsIntoANewWorkspaceOnceTheFirstIsCheckedIn() {
        start(create(root), log)
        new DataImportAction(null).performAction()
        // Clearing the profiles shows that the second action imports again: u1 comes back. It also
        // shows that because the first workspace is checked in, a second one is made.
        component(PROFILES).items.clear()
        new DataImportAction(null).performAction()

        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        def workspaces = component('/atg/epub/version/VersionManagerService').workspaces
        assertEquals([['ws1', true], ['ws2', true]], workspaces.collect { [it.ID, it.checkedIn] })
    }

    @Test
    void skipsADataImportStepWhoseFileIsMissing() {
        File description = new File(create(root), 'data/import.txt')
        // Puts a step for a missing file first. The later steps must still run and the workspace
        // must still be checked in.
        description.text = "DataImport:Repository:${PROFILES} Path:xml/missing.xml Module:GlasirDb\n" + description.text
        start(root, log)
        new DataImportAction(null).performAction()

        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        assertTrue(component('/atg/epub/version/VersionManagerService').workspaces[0].checkedIn)
    }

    @Test
    void skipsRepositoryLoadingWhenTheServiceDisallowsIt() {
        // start returns the registered service, so the flag is turned off before the action reads
        // it.
        start(create(root), log).allowRepositoryLoader = false
        new DataImportAction(null).performAction()

        assertNull(component(FILES).items.scenario)
        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
    }

    @Test
    void quitsWithoutWorkspaceWhenTheMigrationRootHasNoDataFolder() {
        // create is not called, so the root has no data folder and the action must create no
        // workspace.
        GlasirDbService service = start(root, log)
        new DataImportAction(service).performAction()

        assertTrue(log.toString().contains('Data directory does not exist'))
        assertEquals([], component('/atg/epub/version/VersionManagerService').workspaces)
    }

    @Test
    void failsWithTheFileNamedWhenNoXmlToolsFactoryResolves() {
        start(create(root), log)
        // Without the factory, the first data file, users.xml, fails. The exception must name its
        // absolute path, and the development line must still be popped.
        Nucleus.globalNucleus.components.remove('/atg/dynamo/service/xml/XMLToolsFactory')

        def error = assertThrows(GlasirDbServiceException) { new DataImportAction(null).performAction() }
        assertTrue(error.message.contains(new File(root, 'data/xml/users.xml').absolutePath), error.message)
        assertNull(WorkingContext.developmentLine)
    }

    @Test
    void moduleHelpersFindTheTransitiveDependents() {
        start(root, log)
        def moduleManager = component('/atg/dynamo/dbsetup/module/ModuleManager')
        // A small graph: B needs A, C needs B, D needs A and C, and E stands alone.
        moduleManager.modules = [A: [], B: ['A'], C: ['B'], D: ['A', 'C'], E: []]
        def action = new DataImportAction(null)

        // B depends on A directly, C through B, and D both directly and through C. E is excluded.
        assertEquals(['B', 'C', 'D'] as Set, action.findAllDependents('A', moduleManager))
        assertEquals(['D'] as Set, action.allMyModules(moduleManager, 'C').keySet())
        assertEquals([] as Set, action.allMyModules(moduleManager, 'E').keySet())
    }
}
