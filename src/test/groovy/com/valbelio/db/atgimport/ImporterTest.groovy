package com.valbelio.db.atgimport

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
        assertEquals(['scenario Hello'], component(FILES).items.scenario.values()*.content)
        assertEquals([['GlasirDbWorkspaceName', true]], workspaces().collect { [it.name, it.checkedIn] })
    }

    @Test
    void sampleImporterCopiesLoaderFilesBelowTheContentRootAndChecksIn() {
        create(root)
        run(new SampleAtgImporter())

        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
        assertEquals([displayName: 'Tea'], component(CATALOG).items.product.p1)
        def files = component(FILES).items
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
        assertEquals([['workspace', true, 'publishing']], workspaces().collect { [it.name, it.checkedIn, it.checkInUser] })
    }

    @Test
    void trackerSkipsUnchangedFilesAndImportsChangedOnesAgain() {
        File users = create(root).toPath().resolve('data/xml/users.xml').toFile()
        run(new SampleAtgImporter())
        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)

        run(new SampleAtgImporter())
        assertNull(component(PROFILES).items.user)
        assertNull(component(FILES).items.scenario)

        users.text = users.text.replace('ann', 'bea')
        users.lastModified = users.lastModified() + 5000
        run(new SampleAtgImporter())
        assertEquals([login: 'bea'], component(PROFILES).items.user.u1)
        assertNull(component(CATALOG).items.product)
    }

    @Test
    void serviceSkipsLoaderStepsWhenRepositoryLoadingIsNotAllowed() {
        create(root)
        GlasirDbService service = start(root, log)
        service.allowRepositoryLoader = false
        service.importer = new ValbelioAtgImporter()
        service.doStartService()

        assertNull(component(FILES).items.scenario)
        assertEquals([login: 'ann'], component(PROFILES).items.user.u1)
    }

    @Test
    void customOutPassesPrintedLinesToTheLogger() {
        PrintStream oldOut = System.out
        System.setOut(new CustomOut(oldOut, new AtgLogHelper(new PrintStream(log, true))))
        try {
            println("line ${1 + 1}")
        } finally {
            System.setOut(oldOut)
        }
        assertEquals("**** info\tline 2${System.lineSeparator()}".toString(), log.toString())
    }
}
