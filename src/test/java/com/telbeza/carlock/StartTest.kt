/*
 * Checks the first screen when start gets no app key and carInRange false: disconnected status,
 * the five command buttons disabled, no firmware button and an empty console.
 */
package com.telbeza.carlock

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun opensTheMainScreenDisconnectedWithControlsDisabled() {
        start(appKey = null, carInRange = false)
        compose.onNodeWithText("CarLock Pro").assertExists()
        compose.onNodeWithText("⚫ Desconectado").assertExists()
        compose.onNodeWithText("Conectar").assertExists()
        listOf("LOCK DOORS", "UNLOCK DOORS", "RELEASE TRUNK", "ALARM DISARMED", "TIMED RUN")
            .forEach { compose.onNodeWithText(it).assertIsNotEnabled() }
        // The firmware button appears only once connected, which OtaTest relies on.
        compose.onNodeWithText("Actualizar firmware").assertDoesNotExist()
        compose.onNodeWithText("CONSOLA").assertExists()
        assert(ble.logs.value.isEmpty())
    }
}
