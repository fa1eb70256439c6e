package com.telbeza.carlock

import android.content.ClipboardManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.telbeza.carlock.ble.BleManager.State
import com.telbeza.carlock.stubs.Phone.advance
import com.telbeza.carlock.ui.theme.Slate600
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppTest() {
    @Test
    fun connectsAuthenticatesAndDisconnects() {
        start()
        connect()
        compose.onNodeWithText("🔓 Autenticado").assertExists()
        // Exactly two ticks once authenticated: one on the Cifrado badge and one on the Auth
        // badge.
        compose.onAllNodesWithText("✓").assertCountEquals(2)
        tap("Desconectar")
        compose.onNodeWithText("⚫ Desconectado").assertExists()
        assertEquals(State.DISCONNECTED, ble.connectionState.value)
    }

    @Test
    fun anotherKeyOrNoKeyIsAnInvalidKey() {
        // This key is well formed but differs from the car's, so the car answers AUTH:FAIL.
        start(appKey = "ff".repeat(32))
        tap("Conectar")
        await("refused") { ble.connectionState.value == State.AUTH_FAILED }
        compose.onNodeWithText("❌ Clave inválida").assertExists()
        compose.onNodeWithText("✗").assertExists()
        assertTrue(ble.logs.value.contains("BLE" to "El coche rechazó la clave"))

        // An empty key fails the app's 64-hex check before anything is sent, yet the panel keeps
        // showing the invalid-key state.
        kotlinx.coroutines.runBlocking { store.saveSecretHex("") }
        tap("Desconectar") // while not authenticated, a tap runs the authentication again
        await("no key") { ble.logs.value.last() == ("SYSTEM" to "Clave no guardada o no válida (64 hex)") }
        compose.onNodeWithText("❌ Clave inválida").assertExists()
    }

    @Test
    fun bluetoothOffShowsTheToast() {
        start(bluetoothOn = false)
        tap("Conectar")
        // With Bluetooth off the app only shows the toast, and the state never leaves
        // DISCONNECTED.
        assertEquals("Bluetooth no disponible o permisos insuficientes", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("⚫ Desconectado").assertExists()
    }

    @Test
    fun noCarGivesUpAndADroppedLinkDisconnects() {
        start(carInRange = false)
        tap("Conectar")
        // By 16 s of app time the search with no car has given up and the state is back to
        // DISCONNECTED.
        compose.advance(16_000)
        assertEquals(State.DISCONNECTED, ble.connectionState.value)
        assertTrue(ble.logs.value.contains("BLE" to "Coche no encontrado: búsqueda terminada"))

        car.placeInRange()
        connect()
        car.dropLink()
        // dropLink calls the app's callback directly; 200 ms lets the state and the console catch
        // up.
        compose.advance(200)
        compose.onNodeWithText("⚫ Desconectado").assertExists()
        assertEquals("BLE" to "Enlace CAÍDO", ble.logs.value.last())
    }

    @Test
    fun consoleColoursCopiesAndClears() {
        start()
        connect()
        compose.advance(500) // the console follows its newest line
        // Pairing lines are purple at 0.9 alpha, LCLICK lines are white at 0.7 and SYSTEM lines
        // are Slate600.
        assertEquals(Color(0xFFC084FC).copy(alpha = 0.9f), textColor("Emparejado: clave verificada"))
        tap("RELEASE TRUNK")
        await("trunk") { ble.logs.value.last() == ("LCLICK" to "maletero abierto") }
        compose.advance(500)
        assertEquals(Color.White.copy(alpha = 0.7f), textColor("maletero abierto"))
        ble.log("SYSTEM", "nota")
        compose.advance(200)
        assertEquals(Slate600, textColor("nota"))

        tap("COPIAR")
        val clip = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds every console line as "[tag]: text", one per line, oldest first.
        assertEquals(ble.logs.value.joinToString("\n") { "[${it.first}]: ${it.second}" }, clip)
        assertTrue(clip.startsWith("[BLE]: Buscando el coche..."))
        tap("BORRAR")
        assertTrue(ble.logs.value.isEmpty())
        compose.onNodeWithText("nota").assertDoesNotExist()
    }
}
