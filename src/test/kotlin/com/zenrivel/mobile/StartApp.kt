/*
 * Drives the app's launch as a device would: it finds the launcher activity, follows each screen
 * that finishes after starting another, then prints the last screen's visible texts and draws its
 * window into a PNG.
 */
package com.zenrivel.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The program's start under Robolectric (build/start.sh): the launcher activity of the manifest,
 * its visible texts printed and a screenshot written to target/start.png. Not a test: surefire
 * runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("started: ${app.javaClass.name}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when the package declares no launcher activity.
        val name = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        // A launcher named in the manifest but missing from the classpath ends the run early
        // instead of failing it.
        val type = try {
            Class.forName(name).asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("launcher $name is not in the build yet: the application alone started")
            return
        }
        var activity: Activity = Robolectric.buildActivity(type, launch).setup().get()
        // Runs the work the screen posted to the main thread during setup, so any finish or start
        // it schedules is seen before the loop checks.
        ShadowLooper.idleMainLooper()
        // follows the screens that the launcher hands on to, as Android would show them
        while (activity.isFinishing) {
            // The loop stops when a finishing screen started nothing, and that screen is the one
            // reported.
            val next = Shadows.shadowOf(activity).nextStartedActivity ?: break
            println("screen: ${activity.javaClass.name}, which started ${next.component?.className}")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        println("screen: ${activity.javaClass.name}")
        val root = activity.window.decorView
        texts(root).forEach { println("  text: $it") }
        // A view that was never laid out has a width or height of 0; coercing it to 1 keeps
        // createBitmap from throwing on a zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    /**
     * Collects non-blank texts depth-first in child order; an invisible view hides its whole
     * subtree, and a view that is neither a TextView nor a group adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
