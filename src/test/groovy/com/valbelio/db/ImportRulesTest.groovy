/*
 * Unit tests for three rules used by the import: how ImportDescription parses a description file,
 * how RepoLoaderFileFilter splits and matches a pattern, and how RepositoryLoaderJobEventListener
 * joins a loader manager's listeners and counts jobs.
 */
package com.valbelio.db

import atg.repository.loader.LoaderManagerImpl
import com.valbelio.db.atgimport.RepoLoaderFileFilter
import com.valbelio.db.atgimport.RepositoryLoaderJobEventListener
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class ImportRulesTest {

    @TempDir
    File root

    @Test
    void importDescriptionReadsStepsInOrderAndSkipsMalformedLines() {
        // Mixes a comment, a blank line, a module list, and both valid and malformed step lines.
        File file = MigrationRoots.write(root, 'd.txt', '''# comment

Top level module list:A, B,C
dataimport:Repository:/r/One Path:x/one.xml Module:M trailing
DataImport:Repository:/r/Two Path:x/two.xml
no colon here
RepoLoader:files="a/atg/x/*.sdl & b/atg/y/*.sdl"
RepoLoader:files=unquoted
''')
        def log = new ByteArrayOutputStream()
        def description = new ImportDescription(file, new AtgLogHelper(new PrintStream(log, true)))

        // The list splits only at a comma followed by a space, so "A, B,C" gives ['A', 'B,C'].
        assertEquals(['A', 'B,C'], description.topLevelModuleList)
        // The keyword is kept as written, trailing text after Module is dropped, and the quotes
        // around the files value are removed. The step lacking Module and the unquoted RepoLoader
        // are dropped.
        assertEquals([['dataimport', '/r/One', 'x/one.xml', 'M'], ['RepoLoader', 'a/atg/x/*.sdl & b/atg/y/*.sdl']], description.importSteps)
        // One error line is expected for each of the three malformed step lines.
        assertEquals(3, log.toString().count('**** error'))
    }

    @Test
    void repoLoaderFileFilterSplitsThePatternAndMatchesTheEndingIgnoringCase() {
        def filter = new RepoLoaderFileFilter('mod/config/atg/data/*.sdl')
        // dir is the pattern up to and including its last slash. Matching ignores case and
        // surrounding spaces. An empty pattern accepts any name.
        assertEquals('mod/config/atg/data/', filter.dir)
        assertTrue(filter.accept(root, ' welcome.SDL '))
        assertFalse(filter.accept(root, 'welcome.xml'))
        assertTrue(new RepoLoaderFileFilter('').accept(root, 'anything.xml'))
    }

    @Test
    void jobEventListenerKeepsTheOtherListenersAndCountsJobsUntilTheyComplete() {
        def loaderManager = new LoaderManagerImpl()
        def earlier = new RepositoryLoaderJobEventListener(null)
        earlier.addJobEventListener(loaderManager)
        def listener = new RepositoryLoaderJobEventListener(null)
        listener.addJobEventListener(loaderManager)
        // A later listener is placed ahead of the earlier one, and the earlier one is kept.
        assertEquals([listener, earlier], loaderManager.jobEventListeners.toList())

        // A completed job and a cancelled job each lower the count, so two increments followed by
        // one of each bring it back to 0.
        listener.increaseOperationCount()
        listener.jobCompleted(null)
        listener.increaseOperationCount()
        listener.jobCancelled(null)
        assertEquals(0, listener.operationCount)
    }
}
