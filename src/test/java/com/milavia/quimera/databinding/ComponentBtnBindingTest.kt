/*
 * Inflates the SDK's button layout through its binding. It checks that btnQuimera is a direct
 * child of the root, with its id and a non-empty label, and that bind on a layout without the
 * button throws a message ending in the missing id's name.
 */
package com.milavia.quimera.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.milavia.quimera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentBtnBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateBindsTheRootAndItsButton() {
        val binding = ComponentBtnBinding.inflate(LayoutInflater.from(context))

        assertSame(binding.root, binding.btnQuimera.parent)
        assertEquals(R.id.btnQuimera, binding.btnQuimera.id)
        assertTrue(binding.btnQuimera.text.isNotEmpty())
    }

    @Test
    fun bindFailsNamingTheMissingButton() {
        // A bare FrameLayout has no children, so the button lookup finds nothing.
        val error = assertThrows(NullPointerException::class.java) { ComponentBtnBinding.bind(FrameLayout(context)) }

        assertTrue(error.message!!.endsWith("id/btnQuimera"))
    }
}
