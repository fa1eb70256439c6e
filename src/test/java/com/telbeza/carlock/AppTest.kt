package com.telbeza.carlock

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.data.StoreManager
import com.telbeza.carlock.stubs.Phone
import com.telbeza.carlock.stubs.Phone.advance
import com.telbeza.carlock.stubs.Phone.advanceUntil
import com.telbeza.carlock.stubs.SimulatedCar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule

/** What the tests share: the phone, the car in range, the app started from MainActivity. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * By default the app and the car get the same 64-hex-digit key, so start() leads to
     * authentication unless a test passes another appKey.
     */
    val key = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"
    val car by lazy { SimulatedCar(key) }
    val store by lazy { StoreManager(ApplicationProvider.getApplicationContext()) }
    val ble by lazy { BleManager.getInstance(ApplicationProvider.getApplicationContext()) }

    fun start(appKey: String? = key, carInRange: Boolean = true, bluetoothOn: Boolean = true): ActivityScenario<MainActivity> {
        Phone.prepare(bluetoothOn)
        // A null appKey leaves the store untouched rather than writing an empty key.
        if (appKey != null) runBlocking { store.saveSecretHex(appKey) }
        if (carInRange) car.placeInRange()
        // 300 ms of app time lets the activity compose before the test looks for nodes.
        return ActivityScenario.launch(MainActivity::class.java).also { compose.advance(300) }
    }

    fun tap(label: String, settleMs: Long = 500) {
        // The unmerged tree finds a Text inside a Button by its own label.
        compose.onNodeWithText(label, useUnmergedTree = true).performClick()
        compose.advance(settleMs)
    }

    /** Lets time go by until [done], then a little more, so that the screen shows it too. */
    fun await(what: String, done: () -> Boolean) {
        // The failure message carries the console lines, which show where the exchange stopped.
        assertTrue("$what; console: ${ble.logs.value}", compose.advanceUntil(done = done))
        compose.advance(100)
    }

    fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.first().layoutInput.style.color
    }

    fun connect() {
        tap("Conectar")
        // This only passes from DISCONNECTED with the car in range and a matching key; otherwise
        // the await fails after 20 s of app time.
        await("authenticated") { ble.connectionState.value == BleManager.State.AUTHENTICATED }
    }
}
