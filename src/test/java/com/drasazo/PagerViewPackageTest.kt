/*
 * Runs under Robolectric to check that the package supplies exactly one pager view manager and no
 * native modules, and that a pager it creates keeps only the child at its current index visible.
 */
package com.drasazo

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PagerViewPackageTest {
    @Test
    fun packageHandsOverOnePagerThatShowsOnePageAtATime() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val pagerPackage = PagerViewPackage()
        val manager = pagerPackage.createViewManagers(context).single() as PagerViewViewManager
        assertTrue(pagerPackage.createNativeModules(context).isEmpty())
        val pager = manager.createViewInstance(context)
        // The index is set before any child exists; the assertion expects the second of the three
        // children added afterwards to be VISIBLE and the others GONE.
        pager.currentItem = 1
        repeat(3) { pager.addView(View(context)) }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0 until 3).map { pager.getChildAt(it).visibility })
        assertThrows(NullPointerException::class.java) { pagerPackage.createNativeModules(null) }
    }
}
