/*
 * The Glasir DB service component (/glasir/db/GlasirDbService). It holds the migration root, the
 * logger and whether repository loading is allowed, which DataImportAction reads. On start it runs
 * its importer, if it has one, over the import descriptions in the data folder: doBeforeImport,
 * then each description's steps in order (a data step whose file is missing is skipped), then
 * doAfterImport, with System.out routed through a CustomOut over the logger while it runs.
 */
package com.valbelio.db

import atg.adapter.gsa.GSARepository
import atg.nucleus.Nucleus
import com.valbelio.db.atgimport.AtgImporter
import com.valbelio.db.atgimport.DataImportStep
import com.valbelio.db.atgimport.DataTrackingTable
import com.valbelio.db.atgimport.ImportStep
import com.valbelio.db.atgimport.RepoLoaderStep
import com.valbelio.db.atgimport.TrackCapable

class GlasirDbService {

    AtgLogHelper logger
    File migrationRootDir
    boolean allowRepositoryLoader
    AtgImporter importer

    void doStartService() {
        File dataDir = new File(migrationRootDir, 'data')
        if (importer == null || !dataDir.exists()) {
            logger?.info("No importer or no data directory \"${dataDir}\": the service imports nothing on start.")
            return
        }
        PrintStream oldOut = System.out
        System.setOut(new CustomOut(oldOut, logger))
        try {
            Nucleus nucleus = Nucleus.globalNucleus
            TrackCapable tracker = new DataTrackingTable(migrationRootDir)
            importer.doBeforeImport(logger, nucleus)
            dataDir.eachFile { File description ->
                if (description.isFile() && description.name.endsWith('.txt')) {
                    new ImportDescription(description, logger).importSteps.each { List properties ->
                        runStep(toStep(properties), nucleus, dataDir, tracker)
                    }
                }
            }
            importer.doAfterImport(logger, nucleus)
        } finally {
            System.setOut(oldOut)
        }
    }

    /** A step list of ImportDescription as the step it names, or null for any other name. */
    static ImportStep toStep(List properties) {
        if (properties[0] == 'DataImport') {
            return new DataImportStep(repository: properties[1], path: properties[2], module: properties[3])
        }
        if (properties[0] == 'RepoLoader') {
            return new RepoLoaderStep(files: properties[1], fileMapping: '/atg/epub/file/typemappers/ScenarioTypeMapping',
                    directoryMapping: '/atg/epub/file/typemappers/FileFolderTypeMapping')
        }
        return null
    }

    private void runStep(ImportStep step, Nucleus nucleus, File dataDir, TrackCapable tracker) {
        if (step instanceof DataImportStep) {
            GSARepository repository = nucleus.resolveName(step.repository) as GSARepository
            if (repository == null) {
                logger?.warning("Repository \"${step.repository}\" not found for data file \"${step.path}\". Skipping.")
                return
            }
            File dataFile = new File(dataDir, step.path)
            if (!dataFile.exists()) {
                logger?.error("Missing data file \"${dataFile}\". Skipping.")
                return
            }
            importer.doDataImport(logger, nucleus, repository, step.module, dataDir, dataFile, tracker)
        } else if (step instanceof RepoLoaderStep && allowRepositoryLoader) {
            importer.doRepositoryLoaderImport(logger, nucleus, dataDir, step.files, step.fileMapping, step.directoryMapping, tracker)
        }
    }
}
