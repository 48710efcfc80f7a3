package ai.grazie.utils.mpp

/**
 * Paths go to Class.getResource. A leading "/" resolves from the classpath root; without it, the
 * path is relative to this package.
 */
object Resources {
    /**
     * The UTF-8 text of the classpath resource at [path].
     */
    fun text(path: String): String =
        (Resources::class.java.getResource(path) ?: throw IllegalArgumentException("No resource $path")).readText()
}
