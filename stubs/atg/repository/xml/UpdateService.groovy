/* Stand-in for the platform's XML update service: whether an update adds items it finds no match for. */
package atg.repository.xml

class UpdateService {
    boolean addWhenNoMatchedItems
}
