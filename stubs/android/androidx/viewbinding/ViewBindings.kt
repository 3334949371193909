// Stand-in for androidx.viewbinding's ViewBindings, which no registry here serves.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

/**
 * Lookups that generated bindings use.
 */
object ViewBindings {
    /**
     * The view with the given id among rootView's direct children, or null.
     */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            rootView.getChildAt(i).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
