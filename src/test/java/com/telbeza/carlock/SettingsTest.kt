/*
 * Tests the settings dialog: the key, proximity switch and threshold are saved to the store and
 * loaded back, Cerrar discards edits, an empty key fails authentication, and the live signal is
 * coloured against the threshold, with Reset closing the dialog and disconnecting.
 */
package com.telbeza.carlock

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertTextEquals
import com.telbeza.carlock.ble.BleManager.State
import com.telbeza.carlock.stubs.Phone.advance
import com.telbeza.carlock.ui.theme.Emerald400
import com.telbeza.carlock.ui.theme.Rose400
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Replaces the text of the only text field; onNode fails if the dialog shows none or more than
     * one.
     */
    private fun typeKey(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun savesTheKeySwitchAndThreshold() {
        start(appKey = null)
        tap("⚙ CONFIG")
        compose.onNodeWithText("Ajustes").assertExists()
        typeKey(key)
        compose.onNode(isToggleable()).performClick()
        compose.advance(200)
        // Finds the slider at its unsaved value -65 over -85..-40 with 8 steps, which gives ten
        // positions 5 dB apart, so -50 is one of them.
        compose.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(-65f, -85f..-40f, 8)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(-50f) }
        tap("Guardar")
        // The dialog closing is the sign the save finished.
        await("saved") { compose.onAllNodesWithText("Ajustes").fetchSemanticsNodes().isEmpty() }
        assertEquals(key, runBlocking { store.getSecretHex.first() })
        assertEquals(true, runBlocking { store.getProximityEnabled.first() })
        assertEquals(-50, runBlocking { store.getProximityRssi.first() })

        tap("⚙ CONFIG")
        // The values appear only once loaded, so the test waits for the saved -50 label before
        // checking the key field.
        await("loaded") { compose.onAllNodesWithText("-50 dBm — ~3-4m (Cerca)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).assertTextEquals(key)
        tap("Cerrar")
        connect()
    }

    @Test
    fun closeDropsEditsAndAnEmptyKeyIsInvalid() {
        start()
        tap("⚙ CONFIG")
        typeKey("abc")
        tap("Cerrar")
        // Cerrar leaves the stored key as it was before "abc" was typed.
        assertEquals(key, runBlocking { store.getSecretHex.first() })

        tap("⚙ CONFIG")
        await("loaded") { compose.onAllNodes(hasSetTextAction() and hasText(key)).fetchSemanticsNodes().isNotEmpty() }
        // The dialog accepts an empty key, but connecting with it then ends in AUTH_FAILED.
        typeKey("")
        tap("Guardar")
        await("saved") { compose.onAllNodesWithText("Ajustes").fetchSemanticsNodes().isEmpty() }
        tap("Conectar")
        await("refused") { ble.connectionState.value == State.AUTH_FAILED }
        compose.onNodeWithText("❌ Clave inválida").assertExists()
    }

    @Test
    fun liveSignalAgainstTheThresholdAndReset() {
        runBlocking {
            store.saveProximityEnabled(true)
            store.saveProximityRssi(-60)
        }
        // -55 dBm is stronger than the saved -60 threshold, so the reading is expected in green;
        // at -70, weaker, in rose.
        car.rssi = -55
        start()
        connect()
        tap("⚙ CONFIG")
        await("signal") { compose.onAllNodesWithText("📶 Señal actual: -55 dBm").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Emerald400, textColor("📶 Señal actual: -55 dBm"))
        car.rssi = -70
        await("weaker") { compose.onAllNodesWithText("📶 Señal actual: -70 dBm").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Rose400, textColor("📶 Señal actual: -70 dBm"))

        tap("Reset")
        compose.onNodeWithText("Ajustes").assertDoesNotExist()
        compose.onNodeWithText("⚫ Desconectado").assertExists()
        // Reset also clears the live signal reading to 0.
        assertEquals(0, ble.currentRssi.value)
    }
}
