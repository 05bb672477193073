/* Stand-in for the platform's file utilities. */
package atg.core.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class FileUtils {

    /** Copies the source folder's tree into the destination, keeping each file's last-modified time. */
    static void copyDir(String source, String destination) {
        Path from = Paths.get(source)
        Path to = Paths.get(destination)
        Files.walk(from).withCloseable { stream ->
            stream.forEach { Path path ->
                Path target = to.resolve(from.relativize(path).toString())
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target)
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                }
            }
        }
    }
}
