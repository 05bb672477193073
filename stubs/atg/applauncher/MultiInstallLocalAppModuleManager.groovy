/* Stand-in for the platform's app module manager: modules are folders below one install root. */
package atg.applauncher

class MultiInstallLocalAppModuleManager {

    final String installPath
    final File rootDir
    final String mainModule

    MultiInstallLocalAppModuleManager(String installPath, File rootDir, String mainModule) {
        this.installPath = installPath
        this.rootDir = rootDir
        this.mainModule = mainModule
    }

    File getResourceFile(String module, String path) {
        return new File(new File(rootDir, module), path)
    }

    String toString() {
        return "${getClass().simpleName}[${installPath}, ${mainModule}]"
    }
}
