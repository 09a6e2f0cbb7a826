/*
 * Checks at runtime whether a class is present, turning load and link failures into false instead
 * of throwing.
 */
package util

object ClassUtil {
    /**
     * Whether the class can be loaded, with every class that it needs.
     */
    @JvmStatic
    fun isClassAvailable(className: String): Boolean =
        try {
            // forName also runs the static initializer; if it fails, ExceptionInInitializerError
            // is a LinkageError, so that also gives false.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: LinkageError) {
            false
        }
}
