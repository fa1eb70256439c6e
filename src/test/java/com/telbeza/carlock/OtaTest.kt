/*
 * Tests the firmware update from the main screen: the progress and completion messages, the link
 * dropped a few seconds after completion and then remade, and the red error shown while the engine
 * runs.
 */
package com.telbeza.carlock

import androidx.compose.ui.test.onNodeWithText
import com.telbeza.carlock.ble.BleManager.State
import com.telbeza.carlock.stubs.Phone.advance
import com.telbeza.carlock.ui.theme.Rose400
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaTest : AppTest() {
    /**
     * Substring match that returns false instead of throwing, so it can be polled inside await.
     */
    private fun shown(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun updateShowsProgressCompletesAndDropsTheLink() {
        start()
        connect()
        // Only 100 ms of settling, under the 400 ms before SimulatedCar sends its first progress
        // line, so the starting text is still on screen.
        tap("Actualizar firmware", settleMs = 100)
        compose.onNodeWithText("Iniciando OTA...").assertExists()
        await("progress") { shown("Enviando: 2/5") }
        await("complete") { shown("Actualización completa. Reiniciando...") }
        // Still linked 2.5 s after completion but gone by 3.1 s; SimulatedCar itself drops the
        // link only 5 s after FINISH.
        compose.advance(2_500)
        assertEquals(State.AUTHENTICATED, ble.connectionState.value)
        compose.advance(600)
        compose.onNodeWithText("⚫ Desconectado").assertExists()

        connect()
        compose.onNodeWithText("Actualizar firmware").assertExists()
    }

    @Test
    fun updateWithTheEngineRunningShowsTheError() {
        start()
        connect()
        tap("START")
        await("engine on") { car.engineOn }
        tap("Actualizar firmware")
        await("error") { shown("Error: motor encendido") }
        assertEquals(Rose400, textColor("Error: motor encendido"))
    }
}
