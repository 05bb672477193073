/* Stand-in for the platform's XML-to-DOM parser: parses through the JDK's JAXP. */
package atg.xml.tools

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

class XMLToDOMParser {
    Document parse(InputStream input) {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
    }
}
