/*
 * Turns an executable path and its arguments into a short display name: the base name without
 * .exe, or, for java, script interpreters and python, the jar, main class, module or script being
 * run. It falls back to the base name, or to "Process" when there is no usable path.
 */
package app.memory

object ProcessNameResolver {
    fun resolve(processName: String?, args: List<String>): String {
        val name = processName
            ?.baseFileName()
            ?.removeSuffix(".exe")
            ?.takeIf(String::isNotBlank)
            ?: return "Process"
        // A null or blank result from any resolver falls back to the executable name.
        return when (name) {
            in javaExecutables -> resolveJavaName(args)
            in scriptInterpreters -> resolveInterpreterName(args)
            else -> when {
                name.startsWith("python") -> resolvePythonName(args)
                else -> null
            }
        }
            ?.takeIf(String::isNotBlank)
            ?: name
    }

    /**
     * Scans JVM arguments left to right and returns at the first one that names what runs. E.g.
     * [-cp, lib, com.x.Main] skips -cp and its value, then yields Main.
     */
    private fun resolveJavaName(args: List<String>): String? {
        var index = 0
        while (index < args.size) {
            when (val arg = args[index]) {
                "-jar" -> return args.getOrNull(index + 1)?.baseFileName()?.removeSuffix(".jar")
                "-m", "--module" -> return args.getOrNull(index + 1)?.moduleName()
                else -> when {
                    arg.startsWith("--module=") -> return arg.substringAfter('=').moduleName()
                    // This skips the option's value; the index++ at the loop end then moves past
                    // the option itself.
                    arg in jvmOptionsWithValue -> index++
                    arg.startsWith("-") || arg.startsWith("@") -> Unit
                    else -> return arg.substringAfterLast('.')
                }
            }
            index++
        }
        return null
    }

    /**
     * E.g. app/com.x.Main gives Main, and com.x.mod gives mod.
     */
    private fun String.moduleName(): String = substringAfter('/').substringAfterLast('.')

    private fun resolveInterpreterName(args: List<String>): String? {
        // The first argument that is neither an option nor "run" is taken as the script, e.g.
        // [run, src/main.ts] gives main.
        val script = args.firstOrNull { arg -> !arg.startsWith("-") && arg != "run" } ?: return null
        // If dropping the extension leaves nothing, as for .env, the full base name is kept.
        return script.baseFileName().substringBeforeLast('.').takeIf(String::isNotBlank)
            ?: script.baseFileName()
    }

    private fun resolvePythonName(args: List<String>): String? {
        val moduleIndex = args.indexOf("-m")
        // With -m, the module name is returned as written, or null when -m is the last argument.
        if (moduleIndex >= 0) return args.getOrNull(moduleIndex + 1)
        return resolveInterpreterName(args)
    }

    /**
     * Trailing separators are trimmed first so a directory path still yields its last segment;
     * both / and \ are handled.
     */
    private fun String.baseFileName(): String =
        trimEnd('/', '\\')
            .substringAfterLast('/')
            .substringAfterLast('\\')

    private val javaExecutables = setOf("java", "javaw")
    private val scriptInterpreters = setOf("node", "bun", "deno", "ruby", "perl", "php")
    private val jvmOptionsWithValue = setOf(
        "-cp",
        "-classpath",
        "--class-path",
        "-p",
        "--module-path",
        "--upgrade-module-path",
        "--add-modules",
        "--add-opens",
        "--add-exports",
        "--add-reads",
        "--patch-module",
        "--limit-modules",
        "--enable-native-access",
    )
}
