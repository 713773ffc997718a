package com.garlatro.android

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.garlatro.android.ui.main.MainActivity
import com.sangam.thakur.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the host's part (Android's, here Robolectric's): creates the manifest's content providers
 * as Android does before the app starts, starts the launcher activity that the manifest names and
 * the activities it starts in turn, and runs the main looper and the app's background threads.
 */
object AppHost {

    /**
     * Each test that starts without launch calls this first, before any activity.
     */
    fun startProviders() {
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        // providers is null when the manifest declares none.
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    private fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity is the launcher.
        val activity = context.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(query).setClassName(activity.packageName, activity.name)
    }

    fun idle(millis: Long = 500) {
        // The sleep gives background threads time to post to the main looper. idleFor then runs
        // the tasks due within millis.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs until [from] starts another activity, and returns that activity's intent. */
    fun nextStarted(from: Activity): Intent {
        // Up to 100 rounds of 500 ms of looper time before failing.
        repeat(100) {
            idle()
            shadowOf(from).nextStartedActivity?.let { return it }
        }
        throw AssertionError("${from.javaClass.simpleName} started no activity")
    }

    /** Starts MainActivity with [intent] and runs until its WebView has loaded a page. */
    fun startMain(intent: Intent): MainActivity {
        return waitForPage(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
    }

    fun waitForPage(main: MainActivity): MainActivity {
        repeat(100) {
            // Checked before idling, so a page that has already loaded returns at once.
            if (shadowOf(webView(main)).lastLoadedUrl != null) return main
            idle()
        }
        throw AssertionError("MainActivity loaded no page")
    }

    /** The app from its start: providers, the launcher activity, then the MainActivity it opens. */
    fun launch(): MainActivity {
        startProviders()
        val intent = launcherIntent()
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, intent).setup().get()
        // startMain builds MainActivity whatever class the splash's intent names.
        return startMain(nextStarted(splash))
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.actMain_webView)
}
