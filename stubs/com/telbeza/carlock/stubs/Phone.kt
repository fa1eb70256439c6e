package com.telbeza.carlock.stubs

// STAND-IN for the phone's part under Robolectric: the permissions the user grants, the
// Bluetooth switch, and time going by while the app works.

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Phone {
    fun prepare(bluetoothOn: Boolean = true) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(bluetoothOn)
    }

    /** Lets [ms] milliseconds of the app's time go by, in small steps, the UI kept up to date. */
    fun ComposeTestRule.advance(ms: Long) {
        mainClock.autoAdvance = false // the screen's clock goes with the looper's, below
        var left = ms
        while (left > 0) {
            Thread.sleep(2) // the store's disk work runs on its own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            mainClock.advanceTimeBy(50, ignoreFrameDuration = true)
            waitForIdle()
            left -= 50
        }
    }

    /** Lets time go by until [done], for at most [ms] milliseconds of the app's time. */
    fun ComposeTestRule.advanceUntil(ms: Long = 20_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done()) {
            if (left <= 0) return false
            advance(50)
            left -= 50
        }
        return true
    }
}
