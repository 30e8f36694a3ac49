/*
 * Runs as a Robolectric test: setup() creates, starts and resumes MainActivity, and settle() lets
 * its database queries fill the screen. Then the window is drawn, saved, and its visible texts are
 * printed depth first, each parent before its children.
 */
package com.tellavio.fakechat.fakenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: Robolectric is its host. Run by name (see README), not part of the plain test run.
 * Starts MainActivity on a phone-sized screen, saves target/screens/main.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val root = activity.window.decorView
        // The decor view is laid out by this point; at 360×740 dp and xhdpi's density of 2, it is
        // about 720×1480 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // This is a relative path, so the PNG lands under the test JVM's working directory.
        val file = File("target/screens/main.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
