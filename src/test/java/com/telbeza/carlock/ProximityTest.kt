/*
 * Tests the proximity mode: when it is on, the app asks for CarLockService, which connects and
 * unlocks once, and only while the car's signal is stronger than the saved -65 dBm threshold; when
 * it is off, nothing is started or connected.
 */
package com.telbeza.carlock

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telbeza.carlock.ble.BleManager.State
import com.telbeza.carlock.ble.Car
import com.telbeza.carlock.stubs.Phone.advance
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProximityTest : AppTest() {
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    /** Launches the app with proximity [enabled] and plays the system: runs the service it asks for. */
    private fun launch(enabled: Boolean) = run {
        // Saved before start so the app reads them on launch.
        runBlocking {
            store.saveProximityEnabled(enabled)
            store.saveProximityRssi(-65)
        }
        start()
        if (enabled) await("service started") { app.peekNextStartedService() != null }
        // Robolectric only records a started service; building and starting it here runs it, and
        // the result is the service controller, or null when none was asked for.
        app.nextStartedService?.let { Robolectric.buildService(CarLockService::class.java, it).create().startCommand(0, 1) }
    }

    @Test
    fun nearCarIsConnectedAndUnlockedOnceFromLaunch() {
        car.rssi = -50
        val service = launch(true)
        assertNotNull(service)
        await("unlocked") { car.accepted == listOf(Car.COMMAND_UNLOCK) }
        // Ten more seconds with the car still near must not send a second unlock.
        compose.advance(10_000)
        assertEquals(listOf(Car.COMMAND_UNLOCK), car.accepted)
        assertTrue(ble.logs.value.any { it.second.startsWith("MODO CERO-CLICK") })

        tap("Desconectar", settleMs = 0)
        assertNotNull(app.nextStoppedService)
        // Robolectric does not destroy a stopped service, so the test does; afterwards nothing
        // reconnects.
        service!!.destroy()
        compose.advance(10_000)
        assertEquals(State.DISCONNECTED, ble.connectionState.value)
    }

    @Test
    fun farCarIsNotUnlockedUntilTheSignalRises() {
        car.rssi = -80
        launch(true)
        await("authenticated") { ble.connectionState.value == State.AUTHENTICATED }
        compose.advance(10_000)
        assertTrue(car.accepted.isEmpty())
        // -60 is above the -65 threshold; the car's rssi setter also updates the connection's RSSI
        // reads.
        car.rssi = -60
        await("unlocked") { car.accepted == listOf(Car.COMMAND_UNLOCK) }
    }

    @Test
    fun switchOffConnectsNothing() {
        launch(false)
        compose.advance(10_000)
        assertNull(app.peekNextStartedService())
        assertEquals(State.DISCONNECTED, ble.connectionState.value)
    }
}
