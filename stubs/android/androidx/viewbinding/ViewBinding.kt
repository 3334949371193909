// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves.
package androidx.viewbinding

import android.view.View

/**
 * A binding of a layout's views; its root is the inflated layout.
 */
interface ViewBinding {
    fun getRoot(): View
}
