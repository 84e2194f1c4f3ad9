package parser

/**
 * Reads the mount point, the fifth field of a /proc/<pid>/mountinfo line. The kernel writes
 * space, tab, newline and backslash there as octal escapes (\040, \011, \012, \134); they are
 * decoded. A line with fewer than five fields gives "".
 */
object MountPointParser {
    private val OCTAL_ESCAPE = Regex("\\\\([0-7]{3})")

    fun parseMountPoint(line: String): String {
        val field = line.trim().split(Regex("\\s+")).getOrNull(4) ?: return ""
        return OCTAL_ESCAPE.replace(field) { it.groupValues[1].toInt(8).toChar().toString() }
    }

    fun extract(line: String): String = parseMountPoint(line)
}
