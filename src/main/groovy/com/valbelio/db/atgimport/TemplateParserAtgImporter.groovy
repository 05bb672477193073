/*
 * Imports one data file per call by running the GSA TemplateParser in-process against the given
 * repository, passing it the configured workspace, comment and user as command-line style
 * arguments. The parser's output is captured in memory and logged after the run. The before and
 * after hooks only log, and the repository-loader import is skipped with a log message.
 */
package com.valbelio.db.atgimport

import atg.adapter.gsa.GSARepository
import atg.adapter.gsa.xml.TemplateParser
import atg.nucleus.Nucleus
import com.valbelio.db.AtgLogHelper

/**
 * Importer that will load files using the TemplateParser into a
 * publishing workspace.
 *
 * This implementation does not perform any repository loader import.
 */
class TemplateParserAtgImporter implements AtgImporter {

    /**
     * Name of workspace to load content into.
     */
    String workspaceName = "workspace"

    /**
     * Comment associated with this import.
     */
    String comment = "initial_data_import"

    /**
     * User associated with this import.
     */
    String userName = "publishing"

    @Override
    void doBeforeImport(AtgLogHelper logger, Nucleus nucleus) {
        logger?.info("${this.class.simpleName} running doBeforeImport")
    }

    @Override
    void doDataImport(AtgLogHelper logger, Nucleus nucleus, GSARepository repository, String moduleName, File baseDir, File file, TrackCapable tracker) {

        // Parser output is buffered in memory so it can be logged as a single message after the
        // run.
        def output = new StringWriter()
        def outputWriter = new PrintWriter(output)

        // Each flag is appended directly before its value; the repository is passed by its
        // absolute name and the file by its absolute path.
        def parameters = []
        parameters << "-m" << moduleName
        parameters << "-workspace" << workspaceName
        parameters << "-comment" << comment
        parameters << "-user" << userName
        parameters << "-repository" << repository.absoluteName
        parameters << "-import" << file.absolutePath

        // This is set JVM-wide before parsing and is not reset here, so it stays in effect
        // afterwards.
        System.setProperty("atg.check.deploy.targets", "false")

        TemplateParser.runParser(parameters.toArray(new String[0]), outputWriter)

        logger?.info("TemplateParser.runParser(${parameters}) printed: ${output.toString()}")
    }

    @Override
    void doRepositoryLoaderImport(AtgLogHelper logger, Nucleus nucleus, File baseDir, String fileSelectors, String fileMapping, String directoryMapping, TrackCapable tracker) {
        logger?.info("*** TemplateParserAtgImporter skipping repository loading for now.")
    }

    @Override
    void doAfterImport(AtgLogHelper logger, Nucleus nucleus) {
        logger?.info("${this.class.simpleName} running doAfterImport")
    }

}
