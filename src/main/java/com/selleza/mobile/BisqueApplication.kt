/*
 * Loads two native libraries at startup, copies the bundled asset tree into an "assets" folder
 * under the app's files directory, then runs the native entry point with both paths on a daemon
 * thread. assetsDir is set before loading, so it exists even if loading fails. Extraction finishes
 * on the calling thread before the engine thread starts.
 */
package com.selleza.mobile

import android.app.Application
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class BisqueApplication : Application() {

    companion object {
        /**
         * Lateinit, so reading it before onCreate assigns it throws.
         */
        lateinit var assetsDir: File
            private set
    }

    override fun onCreate() {
        super.onCreate()

        assetsDir = File(filesDir, "assets")

        try {
            System.loadLibrary("bisque")
            System.loadLibrary("bisque_jni")
        } catch (e: UnsatisfiedLinkError) {
            Log.e("Bisque", "Failed to load native libs", e)
            // A link failure skips both extraction and engine start.
            return
        }

        extractAssets(assetsDir)

        thread(isDaemon = true, name = "bisque-engine") {
            bisqueStart(filesDir.absolutePath, assetsDir.absolutePath)
        }
    }

    private fun extractAssets(targetDir: File) {
        targetDir.mkdirs()
        extract("", targetDir)
    }

    // Recursively copies the bundled asset tree under path into dir.
    private fun extract(path: String, dir: File) {
        val children = assets.list(path) ?: return
        // An asset with no listed children is treated as a file and copied.
        if (children.isEmpty()) {
            assets.open(path).use { input ->
                FileOutputStream(File(dir, path.substringAfterLast('/'))).use { input.copyTo(it) }
            }
        } else {
            // The root path maps to dir itself; for example "fonts" creates dir/fonts, and its
            // child "fonts/a.ttf" is written to dir/fonts/a.ttf.
            val target = if (path.isEmpty()) dir else File(dir, path.substringAfterLast('/')).also { it.mkdirs() }
            for (child in children) {
                extract(if (path.isEmpty()) child else "$path/$child", target)
            }
        }
    }

    private external fun bisqueStart(filesDir: String, assetsDir: String)
}
