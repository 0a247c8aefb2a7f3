/*
 * Runs under Robolectric with a plain Application, so no app-specific startup code runs. It pins
 * the generated fl_root id to a fixed number, then inflates activity_base and checks that Kotlin
 * synthetic properties find the same views as findViewById.
 */
package com.selrifen.www.selflearning

import android.app.Application
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import kotlinx.android.synthetic.main.activity_base.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildPipelineTest {

    @Test
    fun dialogContainerLiteralIsTheShellsRootAndSyntheticsResolve() {
        // UiHelper shows bottom dialogs in the container 2131230891: it must be the shell's fl_root.
        assertEquals(2131230891, R.id.fl_root)
        // With no parent, the layout's root is the returned view, which is why shell itself must
        // be fl_root.
        val shell = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.activity_base, null)
        assertSame(shell.findViewById(R.id.fl_activity_content), shell.fl_activity_content)
        assertSame(shell, shell.fl_root)
    }
}
