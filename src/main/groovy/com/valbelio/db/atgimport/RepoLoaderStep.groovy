package com.valbelio.db.atgimport

/**
 * The RepoLoaderStep class lists repository files or directories to be loaded.
 *
 */
class RepoLoaderStep implements ImportStep {
    /**
     * files defines the file names; comma-separated.
     */
    String files

    /**
     * fileMapping maps the files to the repository;
     * comma-separated with colon inside:
     * repository1:file1,repository2:file2
     */
    String fileMapping

    /**
     * directoryMapping maps directories to repositories;
     * comma-separated with colon inside:
     * repository1:dir1,repository2:dir2
     */
    String directoryMapping
}
