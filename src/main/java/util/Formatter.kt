/*
 * Fills %@ placeholders in order with the vararg values, using string conversion.
 */
package util

object Formatter {
    /**
     * Each %@ in the format takes the next argument.
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        val parts = format.split("%@")
        val result = StringBuilder(parts[0])
        for (i in 1 until parts.size) {
            // format("a%@b%@", 1) splits into [a, b, ""] and gives "a1bnull", because a missing
            // argument is appended as null; extra arguments are ignored.
            result.append(args.getOrNull(i - 1)).append(parts[i])
        }
        return result.toString()
    }
}
