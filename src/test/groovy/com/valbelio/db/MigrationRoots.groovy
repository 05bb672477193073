/*
 * Gives tests a small migration root and a started platform: create writes one import description,
 * two repository template files and one scenario file, and start builds the components through
 * ExampleHost.startPlatform, with a logger writing into a given stream. component resolves a path
 * in whatever global nucleus the latest start made.
 */
package com.valbelio.db

import atg.nucleus.Nucleus
import atg.versionmanager.WorkingContext
import com.valbelio.db.example.ExampleHost

/** Builds a small migration root and the platform around it, as the example host does. */
class MigrationRoots {

    /**
     * These match the absoluteName values under which startPlatform registers the repositories.
     */
    static final String PROFILES = '/atg/userprofiling/ProfileAdapterRepository'
    static final String CATALOG = '/atg/commerce/catalog/ProductCatalog'
    static final String FILES = '/atg/epub/file/PublishingFileRepository'

    static File create(File root) {
        // Two DataImport steps, users then products, and one RepoLoader step whose pattern matches
        // the scenario file written below, relative to the data folder.
        write(root, 'data/import.txt', """# test import
Datasource name:TestDS
DataImport:Repository:${PROFILES} Path:xml/users.xml Module:GlasirDb
DataImport:Repository:${CATALOG} Path:xml/products.xml Module:GlasirDb
RepoLoader:files="mod/config/atg/scenarios/*.sdl"
""")
        // users.xml gives the property as element text and products.xml gives it as a value
        // attribute, so both forms the template parser reads are covered.
        write(root, 'data/xml/users.xml', '<gsa-template><add-item item-descriptor="user" id="u1"><set-property name="login">ann</set-property></add-item></gsa-template>')
        write(root, 'data/xml/products.xml', '<gsa-template><add-item item-descriptor="product" id="p1"><set-property name="displayName" value="Tea"/></add-item></gsa-template>')
        write(root, 'data/mod/config/atg/scenarios/hello.sdl', 'scenario Hello')
        return root
    }

    static File write(File root, String path, String text) {
        File file = new File(root, path)
        file.parentFile.mkdirs()
        file.text = text
        return file
    }

    /** The platform with a logger writing to the given stream; clears this thread's development lines. */
    static GlasirDbService start(File root, OutputStream log) {
        // Pops until nothing is left, so a development line left on this thread by an earlier test
        // cannot leak into this one.
        while (WorkingContext.popDevelopmentLine() != null) { }
        // Returns the registered service without starting it.
        return ExampleHost.startPlatform(root, new AtgLogHelper(new PrintStream(log, true)))
    }

    static def component(String path) {
        return Nucleus.globalNucleus.resolveName(path)
    }
}
