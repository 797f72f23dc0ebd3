/*
 * Checks the display names the resolver derives from a command and its arguments. For java and
 * python it uses the main class, jar, module or script; for node, deno and ruby it uses the
 * script; otherwise it uses the command's base name.
 */
package app.memory

import kotlin.test.Test
import kotlin.test.assertEquals

class ProcessNameResolverTest {
    private fun name(command: String?, vararg args: String) = ProcessNameResolver.resolve(command, args.toList())

    @Test
    fun `java names its main class, jar or module and skips option values`() {
        // The -cp value lib.jar is skipped, so the bare argument com.example.Main gives its last
        // dotted part.
        assertEquals("Main", name("/usr/bin/java", "-Xmx1g", "-cp", "lib.jar", "com.example.Main"))
        assertEquals("server", name("java", "-classpath", "a.jar", "-jar", "/opt/server.jar"))
        assertEquals("Main", name("javaw", "--module", "app.core/com.example.Main"))
        // A module with no class after -m gives its last dotted segment.
        assertEquals("example", name("java", "-p", "mods", "-m", "com.example"))
        assertEquals("Tool", name("java", "--module=app/org.Tool"))
        assertEquals("java", name("java", "-version"))
    }

    @Test
    fun `script interpreters name their script`() {
        assertEquals("index", name("/usr/local/bin/node", "--inspect", "/srv/app/index.js"))
        assertEquals("main", name("deno", "run", "--allow-net", "main.ts"))
        // The leading dot of .irbrc is kept, not read as an extension.
        assertEquals(".irbrc", name("ruby", "/home/u/.irbrc"))
        assertEquals("perl", name("perl"))
    }

    @Test
    fun `python names its module or script`() {
        // Unlike java's -m, python keeps the module name whole, dots included.
        assertEquals("http.server", name("python3", "-u", "-m", "http.server", "8000"))
        assertEquals("tool", name("/usr/bin/python3.11", "/opt/tool.py"))
    }

    @Test
    fun `other commands give their base name, and none gives Process`() {
        // Backslash paths are split too, and .exe is dropped.
        assertEquals("app", name("C:\\Program Files\\App\\app.exe"))
        assertEquals("sleep", name("/usr/bin/sleep", "30"))
        assertEquals("Process", name(null))
        assertEquals("Process", name("  "))
    }
}
