package com.selrifen.www.selflearning

import com.selrifen.www.selflearning.data.bean.LoginData
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.viewmodel.LoginViewModel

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

    /** Logs in through the app's own LoginViewModel (token, currentUser and the cached user are stored as on a phone). */
    @JvmStatic
    fun loginAs(loginName: String, password: String = "123456"): LoginData {
        start()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        return LoginViewModel(UserRepository.getInstance(app)).login(loginName, password).blockingFirst().data!!
    }

    /** Copies the server's stored user [userId] (e.g. "U4"); calling the returned function puts that copy back. */
    @JvmStatic
    fun keepUser(userId: String): () -> Unit {
        start()
        val backend = Class.forName("com.selrifen.www.selflearning.server.Backend", true, ClassLoader.getSystemClassLoader())
        val shared = backend.getDeclaredField("shared").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        val users = backend.getDeclaredField("users").apply { isAccessible = true }.get(shared) as MutableMap<String, Any>
        val user = users.getValue(userId)
        val copy = user.javaClass.getMethod("deepCopy").invoke(user)
        return { synchronized(shared) { users[userId] = copy } }
    }
}
