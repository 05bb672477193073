/* Stand-in for the platform's branch: a development line that workspaces are created on. */
package atg.versionmanager

class Branch extends DevelopmentLine {
    Branch(String name) { super(name, name) }
}
