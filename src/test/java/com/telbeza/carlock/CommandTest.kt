package com.telbeza.carlock

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbeza.carlock.ble.Car
import com.telbeza.carlock.stubs.Phone.advance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandTest : AppTest() {
    @Test
    fun eachButtonChangesTheCarOnce() {
        start()
        connect()
        tap("START")
        await("engine on") { car.engineOn }
        // More than one node reads "STOP". The final list shows that both [0] here and [1] below
        // send COMMAND_STOP.
        compose.onAllNodesWithText("STOP", useUnmergedTree = true)[0].performClick()
        await("engine off") { !car.engineOn }
        tap("LOCK DOORS")
        // LOCK is not awaited on its own because the car starts locked; only the accepted list
        // below proves that it ran.
        tap("UNLOCK DOORS")
        await("unlocked") { !car.locked }
        tap("RELEASE TRUNK")
        await("trunk") { car.trunkOpen }
        tap("START")
        compose.onAllNodesWithText("STOP", useUnmergedTree = true)[1].performClick()
        // Seven means the six earlier commands plus this STOP. Each one needs a higher counter
        // than the last for the car to accept it.
        await("stopped again") { car.accepted.size == 7 }
        assertEquals(
            listOf(Car.COMMAND_START, Car.COMMAND_STOP, Car.COMMAND_LOCK, Car.COMMAND_UNLOCK, Car.COMMAND_TRUNK, Car.COMMAND_START, Car.COMMAND_STOP),
            car.accepted
        )
        // Console entries are (tag, text) pairs and are matched exactly.
        assertTrue(ble.logs.value.containsAll(listOf("CMD" to "CERRAR (#3)", "BLE" to "LOCK CMD OK", "BLE" to "IGN OFF")))
    }

    @Test
    fun timedRunSendsTheChosenMinutesAndCancelSendsNothing() {
        start()
        connect()
        tap("TIMED RUN")
        tap("Cancelar")
        // The extra wait after Cancelar gives a late command time to reach the car before the
        // empty check.
        compose.advance(500)
        assertTrue(car.accepted.isEmpty())
        tap("TIMED RUN")
        tap("Encender 10 Minutos")
        await("remote start") { car.engineOn }
        assertEquals(listOf(Car.COMMAND_REMOTE_START), car.accepted)
        // The chosen minutes travel in the command's extra byte, and the car keeps them in
        // runMinutes.
        assertEquals(10, car.runMinutes)
    }

    @Test
    fun theCarsStateShowsOnScreen() {
        start()
        connect()
        tap("ALARM DISARMED")
        await("armed") { car.armed }
        compose.advance(300)
        compose.onNodeWithText("ALARM ARMED", useUnmergedTree = true).assertExists()
        tap("ALARM ARMED")
        await("disarmed") { !ble.armedState.value }
        assertFalse(car.armed)

        // These are sent through BleManager directly, without any button.
        ble.sendCommand(Car.COMMAND_PANIC, null)
        await("alarm") { ble.alarmTriggered.value }
        compose.onNodeWithText("🚨 ¡ALARMA ACTIVA!").assertExists()

        // This is checked before valet is toggled, so the later assertExists shows that the toggle
        // brought the warning up.
        compose.onNodeWithText("⚠️ ", useUnmergedTree = true).assertDoesNotExist()
        ble.sendCommand(Car.COMMAND_VALET, null)
        await("valet") { ble.valetMode.value }
        compose.advance(300)
        compose.onNodeWithText("⚠️ ", useUnmergedTree = true).assertExists()
    }

    @Test
    fun counterGoesOnFromTheSavedValueAndReplaysAreRefused() {
        runBlocking { store.saveCounter(41) }
        // The car's replay guard starts at 41, matching the saved counter, so the app's next
        // command must carry 42.
        car.lastCounter = 41 // what the car accepted before the app restarted
        start()
        ble.sendCommand(Car.COMMAND_LOCK, null)
        // Refused in the app before authentication, it never reaches the car and uses no counter
        // value; the one LOCK below still gets 42.
        assertEquals("SYSTEM" to "CERRAR no enviado: sin autenticar", ble.logs.value.last())
        connect()
        tap("LOCK DOORS")
        await("locked") { car.accepted.isNotEmpty() }
        assertEquals(42L, car.lastCounter)
        await("counter saved") { runBlocking { store.getCounter.first() } == 42L }

        // The car records every command frame, refused ones too, so the last frame is the LOCK
        // with counter 42.
        car.replayLastFrame()
        compose.advance(200)
        assertEquals(listOf(Car.COMMAND_LOCK), car.accepted)
        assertEquals("BLE" to "RECHAZADO: contador repetido (42)", ble.logs.value.last())
    }
}
