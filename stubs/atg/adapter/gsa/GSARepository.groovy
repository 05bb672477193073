/*
 * Stand-in for the platform's GSA repository: items kept in memory, by item descriptor and id,
 * each a map of property names to values.
 */
package atg.adapter.gsa

class GSARepository {

    String name
    String absoluteName

    /** Item descriptor name -> item id -> properties. */
    final Map<String, Map<String, Map>> items = new TreeMap<>()

    String getRepositoryName() {
        return name
    }

    /** Stores or, for null properties, removes an item. */
    void putItem(String descriptor, String id, Map properties) {
        if (properties == null) {
            items[descriptor]?.remove(id)
        } else {
            items.computeIfAbsent(descriptor) { new TreeMap<>() }.put(id, properties)
        }
    }

    /** Writes an item as the importers see it; a versioned repository writes into the workspace. */
    void writeItem(String descriptor, String id, Map properties) {
        putItem(descriptor, id, properties)
    }

    /** The items of a descriptor as the importers see them. */
    Map<String, Map> itemsOf(String descriptor) {
        return new TreeMap<>(items[descriptor] ?: [:])
    }

    Map readItem(String descriptor, String id) {
        return itemsOf(descriptor)[id]
    }

    String toString() {
        return absoluteName
    }
}
