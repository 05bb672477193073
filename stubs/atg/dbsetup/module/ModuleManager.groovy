/*
 * Stand-in for the platform's module manager (/atg/dynamo/dbsetup/module/ModuleManager): the
 * host gives it the modules with the modules each requires, and the running ones; the dependency
 * questions are answered by walking that list.
 */
package atg.dbsetup.module

class ModuleManager {

    /** Each module's name with the names of the modules it requires. */
    Map<String, List<String>> modules = [:]
    List<String> runningModuleNames = []
    def appModuleManager

    String getModulePath() {
        return runningModuleNames.collect { appModuleManager.getResourceFile(it, '').path }.join(File.pathSeparator)
    }

    String[] getInstalledModuleNames() {
        return modules.keySet() as String[]
    }

    /** The modules that require the given one directly. */
    String[] getDependentModuleNames(String name) {
        return modules.findAll { it.value.contains(name) }.keySet() as String[]
    }

    String[] getDependentModuleNames(Collection<String> names) {
        return names.collectMany { getDependentModuleNames(it).toList() }.unique() as String[]
    }

    /** The given modules' setup tasks on the database, each after the modules it requires. */
    List<String> getModuleTaskInfo(Collection<String> names, String database) {
        List<String> order = []
        Closure visit
        visit = { String name ->
            if (!order.contains(name)) {
                modules[name]?.each(visit)
                order << name
            }
        }
        names.each(visit)
        return order.findAll { names.contains(it) }.collect { "${it} on ${database}".toString() }
    }
}
