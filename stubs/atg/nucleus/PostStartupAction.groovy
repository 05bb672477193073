/*
 * Stand-in for the platform's post-startup action: the host calls performAction once its
 * components have started.
 */
package atg.nucleus

interface PostStartupAction {
    void performAction()
}
