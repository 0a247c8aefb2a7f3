package com.selrifen.www.selflearning

/**
 * Starts the backend stand-in (stubs/server) once per JVM on a free loopback port and points the app at it.
 * The server is loaded by the system class loader, so every Robolectric sandbox shares the one instance
 * and its stored data; a test that changes stored data (password, default class, ...) puts it back.
 */
object TestBackend {
    @JvmStatic
    fun start(): String {
        val name = "com.selrifen.www.selflearning.server.Backend"
        val backend = try {
            Class.forName(name, true, ClassLoader.getSystemClassLoader())
        } catch (e: ClassNotFoundException) {
            Class.forName(name, true, javaClass.classLoader)
        }
        val url = backend.getMethod("shared").invoke(null) as String
        System.setProperty("selflearning.baseHost", url)
        try {
            Class.forName("com.selrifen.www.selflearning.net.HttpService", false, javaClass.classLoader)
                    .getField("BASE_HOST").set(null, url)
        } catch (e: ClassNotFoundException) {
        } catch (e: NoSuchFieldException) {
        }
        return url
    }
}
