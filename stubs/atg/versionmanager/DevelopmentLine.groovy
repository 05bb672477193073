/* Stand-in for the platform's development line: a named line of versioned work with an id. */
package atg.versionmanager

abstract class DevelopmentLine {

    final String name
    final String ID

    DevelopmentLine(String name, String id) {
        this.name = name
        this.ID = id
    }

    String toString() {
        return "${getClass().simpleName}[name=${name}, id=${ID}]"
    }
}
