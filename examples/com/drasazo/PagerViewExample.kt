/*
 * Builds a PagerViewPackage on a Robolectric application context, creates a pager from its view
 * manager, adds three text pages and prints each page as shown or hidden after selecting the first
 * and then the third. It then prints the package's native modules and calls createViewManagers
 * with a null context, printing the message of any NullPointerException that call throws.
 */
package com.drasazo

import android.view.View
import android.widget.TextView
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A short React Native host: takes the package's view managers and native modules and makes the pager view. */
@RunWith(RobolectricTestRunner::class)
class PagerViewExample {
    @Test
    fun run() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val reactPackage: ReactPackage = PagerViewPackage()
        // single() throws unless the package returns exactly one view manager, and the cast
        // requires that manager to be a PagerViewViewManager.
        val manager = reactPackage.createViewManagers(context).single() as PagerViewViewManager
        println("view manager: ${manager.name}")
        val pager = manager.createViewInstance(context)
        (1..3).forEach { page -> pager.addView(TextView(context).apply { text = "page $page" }) }
        for (index in listOf(0, 2)) {
            pager.currentItem = index
            println("current item $index: " + (0 until pager.childCount).joinToString { child ->
                val page = pager.getChildAt(child) as TextView
                "${page.text} ${if (page.visibility == View.VISIBLE) "shown" else "hidden"}"
            })
        }
        println("native modules: ${reactPackage.createNativeModules(context)}")
        try {
            reactPackage.createViewManagers(null)
        } catch (error: NullPointerException) {
            println("null context refused: ${error.message}")
        }
    }
}
