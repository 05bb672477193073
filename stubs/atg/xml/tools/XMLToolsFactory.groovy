/* Stand-in for the platform's XML tools factory component. */
package atg.xml.tools

class XMLToolsFactory {
    XMLToDOMParser createXMLToDOMParser() {
        return new XMLToDOMParser()
    }
}
