/*
 * Stand-in for the platform's Nucleus component container: a global nucleus that holds the
 * components the host registers by path and resolves them by name, with or without a leading "/".
 */
package atg.nucleus

class Nucleus {

    static Nucleus globalNucleus = new Nucleus()

    /** Components by absolute path, in the order they were registered. */
    final Map<String, Object> components = new LinkedHashMap<>()

    Object resolveName(String name) {
        return components[absolute(name)]
    }

    void register(String name, Object component) {
        components[absolute(name)] = component
    }

    private static String absolute(String name) {
        return name.startsWith('/') ? name : '/' + name
    }
}
