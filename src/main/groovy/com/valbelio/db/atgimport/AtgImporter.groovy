/*
 * Declares the contract an importer implements, where every method receives the log helper and
 * Nucleus, with before and after hooks alongside two import methods that report to a TrackCapable
 * tracker.
 */
package com.valbelio.db.atgimport

import atg.adapter.gsa.GSARepository
import atg.nucleus.Nucleus

import com.valbelio.db.AtgLogHelper

interface AtgImporter {

    public void doBeforeImport(final AtgLogHelper logger, final Nucleus nucleus)

    /**
     * Unlike the loader variant below, this one gets the repository as a GSARepository object and
     * also a base directory.
     */
    public void doDataImport(final AtgLogHelper logger, final Nucleus nucleus,
                             final GSARepository repository, final String module, final File baseDir, final File file,
                             final TrackCapable tracker)

    public void doRepositoryLoaderImport(final AtgLogHelper logger, final Nucleus nucleus,
                                         final File dataDir, final String fileSelection, final String fileMapping, final String directoryMapping,
                                         final TrackCapable tracker)

    public void doAfterImport(final AtgLogHelper logger, final Nucleus nucleus)
}
