package com.selrifen.www.selflearning.module.mine.message

/**
 * Puts the shared stand-in server's seeded message state back (it has no call for that): M2 unread, newbie's
 * invitation M5 pending and unread, newbie out of class C3 again; takes a student out of a class, offers another
 * app version. Reached by reflection, as the server lives in the system class loader.
 */
object ServerState {
    private val backend: Any by lazy {
        val type = Class.forName("com.selrifen.www.selflearning.server.Backend", true, ClassLoader.getSystemClassLoader())
        type.getDeclaredField("shared").apply { isAccessible = true }.get(null)
    }

    private fun row(table: String, id: String): Any =
            (backend.javaClass.getDeclaredField(table).apply { isAccessible = true }.get(backend) as Map<*, *>)[id]!!

    private fun call(target: Any, name: String, vararg args: Any): Any? =
            target.javaClass.methods.first { m -> m.name == name && m.parameterCount == args.size &&
                    m.parameterTypes.indices.all { m.parameterTypes[it] == args[it].javaClass || (m.parameterTypes[it] == Int::class.javaPrimitiveType && args[it] is Int) } }
                    .invoke(target, *args)

    fun restoreInvitation() {
        synchronized(backend) {
            call(row("messages", "M2"), "addProperty", "read", "0")
            call(row("messages", "M5"), "addProperty", "read", "0")
            call(row("messages", "M5"), "addProperty", "invitationStatus", "1")
            call(row("users", "U4"), "remove", "defaultClassId")
            leaveClass("U4", "C3")
        }
    }

    /** Has the server offer app version [code] (the seed's is the installed one). */
    fun offerVersion(code: Int) {
        synchronized(backend) {
            val app = call(backend.javaClass.getDeclaredField("seed").apply { isAccessible = true }.get(backend)!!, "getAsJsonObject", "app")!!
            app.javaClass.getMethod("addProperty", String::class.java, Number::class.java).invoke(app, "versionCode", code)
        }
    }

    /** Takes [user] out of the students of class [classId]. */
    fun leaveClass(user: String, classId: String) {
        synchronized(backend) {
            val students = call(row("classes", classId), "getAsJsonArray", "students")!!
            for (i in (call(students, "size") as Int) - 1 downTo 0) {
                val userId = call(call(call(students, "get", i)!!, "get", "userId")!!, "getAsString")
                if (userId == user) call(students, "remove", i)
            }
        }
    }
}
