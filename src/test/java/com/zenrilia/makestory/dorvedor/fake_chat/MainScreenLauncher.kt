/*
 * Creates the application and the launcher screen under Robolectric, then prints the application
 * class, the screen title and the view tree, indenting two spaces per nesting level.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric launches App and then MainActivity, the launcher, and this prints what
 * the main screen shows. Run it with -Dtest=MainScreenLauncher (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenLauncher {

    private fun show(view: View, depth: Int = 0) {
        // Only TextView and its subclasses, such as buttons and edit fields, add their text and
        // any hint. Other views print only their class name.
        val shown = (view as? TextView)?.let { " \"${it.text}\"" + (it.hint?.let { hint -> " (hint: $hint)" } ?: "") } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + shown)
        // Recurses into each child in order, one level deeper.
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), depth + 1) }
    }

    @Test
    fun launch() {
        println("Application: " + RuntimeEnvironment.getApplication().javaClass.name)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Main screen: " + main.title)
        show(main.findViewById(android.R.id.content))
    }
}
