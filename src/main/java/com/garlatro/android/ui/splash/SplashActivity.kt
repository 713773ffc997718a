/*
 * Splash screen that opens MainActivity and finishes itself once the inherited device-registration
 * flow calls onIdentityResolved. If the device is not registered but identity is already resolved,
 * it waits a fixed two seconds. Otherwise it polls the identity flag every second and moves on as
 * soon as identity is resolved, or unconditionally when the time budget runs out.
 */
package com.garlatro.android.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log

import com.garlatro.android.storage.preferences.AppContainer
import com.garlatro.android.deviceid.DeviceRegistrationActivity
import com.garlatro.android.ui.main.MainActivity

class SplashActivity : DeviceRegistrationActivity() {

    private val SPLASH_DELAY_MILLIS: Long = 2000
    private val MAX_WAIT_MILLIS: Long = 7000


    private fun startMainActivity() {
        // Stops a second MainActivity launch once this activity is already finishing.
        if (isFinishing) return
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)

        // Finish the SplashActivity
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onIdentityResolved() {
        if (!AppContainer.from(applicationContext).isDeviceRegistered())
        {
            if (AppContainer.from(applicationContext).isIdentityResolved())
            {
                object : CountDownTimer(SPLASH_DELAY_MILLIS, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        startMainActivity()
                    }
                }.start()
                return
            }
        }
        // Registered devices and unresolved identities both land here and poll instead of waiting
        // a fixed delay.
        CountdownTicker(MAX_WAIT_MILLIS,1000).start()
    }


    /**
     * The first check happens only after one interval, and each check runs on the looper of the
     * thread that called start.
     */
    inner class CountdownTicker(private var remainingMillis: Long, private val intervalMillis: Long) {
        fun start() {
            // Handler() binds to the current thread's looper, so start must be called on a thread
            // with a looper.
            val handler = Handler()

            Log.v("status", "starting")

            handler.postDelayed(object : Runnable {
                override fun run() {

                    // Worked through with 7000 and 1000: the ticks at 1 to 7 seconds each cut 1000
                    // and check the flag, and the tick at 8 seconds finds 0 and proceeds
                    // regardless.
                    if (remainingMillis <= 0) {

                        startMainActivity()

                        Log.v("status", "done")
                    } else {
                        remainingMillis -= intervalMillis

                        if (AppContainer.from(applicationContext).isIdentityResolved()) {
                            startMainActivity()
                        } else {
                            handler.postDelayed(this, intervalMillis)
                        }
                    }
                }
            }, intervalMillis)
        }

    }

}
