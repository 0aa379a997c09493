package com.selleza.mobile

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun keyboardButtonTogglesThe25KeyPanel() {
        val activity = start()
        assertTrue(activity.application is BisqueApplication)
        val panel = activity.findViewById<LinearLayout>(R.id.keyboard_panel)
        val fab = activity.findViewById<View>(R.id.fab_keyboard)
        assertEquals(View.GONE, panel.visibility)

        fab.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        val names = (0 until panel.childCount).map { (panel.getChildAt(it) as Button).text.toString() }
        assertEquals(25, names.size)
        assertEquals(listOf("C3", "", "D3", "", "E3", "F3", "", "G3", "", "A3", "", "B3"), names.take(12))
        assertEquals("C4", names[12])
        assertEquals("C5", names[24])

        fab.performClick()
        assertEquals(View.GONE, panel.visibility)
    }
}
