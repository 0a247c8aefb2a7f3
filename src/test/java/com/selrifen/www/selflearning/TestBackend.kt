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
    private val storeContext = com.selrifen.www.selflearning.util.PreferenceStore::class.java.getDeclaredField("context").apply { isAccessible = true }

    @JvmStatic
    fun start(): String {
        val name = "com.selrifen.www.selflearning.server.Backend"
        val backend = try {
            Class.forName(name, true, ClassLoader.getSystemClassLoader())
        } catch (e: ClassNotFoundException) {
            Class.forName(name, true, javaClass.classLoader)
        }
        val url = backend.getMethod("shared").invoke(null) as String
        // PreferenceStore keeps the application of the test that first used it; each test has its own.
        val store = com.selrifen.www.selflearning.util.PreferenceStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val kept = store.get(null)
        if (kept != null && storeContext.get(kept) !== org.robolectric.RuntimeEnvironment.getApplication()) store.set(null, null)
        // FileProvider keeps each authority's folders for the process; each test has folders of its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // PictureSelector's guard against quick second taps keeps the time of the last pick; each test's clock starts anew.
        com.luck.picture.lib.tools.DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        System.setProperty("selflearning.baseHost", url)
        try {
            Class.forName("com.selrifen.www.selflearning.net.HttpService", false, javaClass.classLoader)
                    .getField("BASE_HOST").set(null, url)
        } catch (e: ClassNotFoundException) {
        } catch (e: NoSuchFieldException) {
        }
        return url
    }

    /** Logs in through the app's own LoginViewModel (token, currentUser, the cached user and the current class are stored as on a phone). */
    @JvmStatic
    fun loginAs(loginName: String, password: String = "123456"): LoginData {
        start()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val data = LoginViewModel(UserRepository.getInstance(app)).login(loginName, password).blockingFirst().data!!
        // As LoginActivity does: the new user's default class becomes the current class (the repository outlives one test).
        com.selrifen.www.selflearning.repository.UserClassRepository.getInstance().updateCurrentClass(data.alUser?.classId ?: "", data.alUser?.className ?: "")
        return data
    }

    /** Copies the server's stored user [userId] (e.g. "U4"); calling the returned function puts that copy back. */
    @JvmStatic
    fun keepUser(userId: String): () -> Unit = keep("users", userId)

    /** Copies the server's stored row [id] of [table] ("users", "classes", ...); calling the returned function puts that copy back. */
    @JvmStatic
    fun keep(table: String, id: String): () -> Unit {
        start()
        val backend = Class.forName("com.selrifen.www.selflearning.server.Backend", true, ClassLoader.getSystemClassLoader())
        val shared = backend.getDeclaredField("shared").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        val rows = backend.getDeclaredField(table).apply { isAccessible = true }.get(shared) as MutableMap<String, Any>
        val row = rows.getValue(id)
        val copy = row.javaClass.getMethod("deepCopy").invoke(row)
        return { synchronized(shared) { rows[id] = copy } }
    }
}
