/*
 * Compose panel that runs a firmware update over BLE, plus small state readers and writers and
 * click handlers for connecting, sending commands and toggling the armed state. OtaPanel holds
 * three remembered states: a status text, a progress fraction and an active flag. Pressing the
 * start button sets the flag and status, then sends the OTA command. Text messages from
 * bleManager.otaResponses then go to a collector that parses them into those same states. After
 * "FINISH" the collector waits three seconds, disconnects and clears the flag and progress, so the
 * start button shows again.
 */
package com.telbeza.carlock.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.CarLockService
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.ble.Protocol
import com.telbeza.carlock.ui.theme.Emerald400
import com.telbeza.carlock.ui.theme.Emerald500
import com.telbeza.carlock.ui.theme.Indigo600
import com.telbeza.carlock.ui.theme.Rose400
import com.telbeza.carlock.ui.theme.Slate700
import com.telbeza.carlock.ui.theme.Slate800
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Each helper here only reads or writes .value, so callers handle State objects without touching
 * .value themselves.
 */
private fun connectionState(state: State<BleManager.State>): BleManager.State {
    return state.value
}

private fun logEntries(logs: State<List<Pair<String, String>>>): List<Pair<String, String>> {
    return logs.value
}

private fun isValetMode(isValet: State<Boolean>): Boolean {
    return isValet.value
}

private fun isSystemArmed(isArmed: State<Boolean>): Boolean {
    return isArmed.value
}

private fun isAlarmRinging(isAlarmActive: State<Boolean>): Boolean {
    return isAlarmActive.value
}

private fun isShowingSettings(showSettings: MutableState<Boolean>): Boolean {
    return showSettings.value
}

private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

private fun closeSettings(showSettings: MutableState<Boolean>) {
    setShowSettings(showSettings, false)
}

private fun openSettings(showSettings: MutableState<Boolean>) {
    setShowSettings(showSettings, true)
}

private fun alphaValue(alpha: State<Float>): Float {
    return alpha.value
}

// Connected and authenticated: disconnect in the background; connected but not
// authenticated: drop the link and stop the service; otherwise start the service.
private fun connectClicked(
    isConnected: Boolean,
    isAuth: Boolean,
    scope: CoroutineScope,
    bleManager: BleManager,
    context: Context
) {
    // The disconnect and service stop run inside a coroutine only when the link is both connected
    // and authenticated; otherwise they run at once on the calling thread.
    if (isConnected) {
        if (isAuth) {
            scope.launch {
                bleManager.disconnect()
                CarLockService.stop(context)
            }
        } else {
            bleManager.disconnect()
            CarLockService.stop(context)
        }
    } else {
        CarLockService.start(context, true)
    }
}

private fun commandClicked(bleManager: BleManager, cmdId: Int, extra: Byte?) {
    bleManager.sendCommand(cmdId, extra)
}

/**
 * Reads the armed state at click time, so one button sends a disarm when the system is armed and
 * an arm otherwise.
 */
private fun armToggleClicked(bleManager: BleManager, isArmed: State<Boolean>) {
    if (isSystemArmed(isArmed)) {
        bleManager.disarmSystemCmd()
    } else {
        bleManager.armSystem()
    }
}

@Composable
fun OtaPanel(bleManager: BleManager, isAuth: Boolean) {
    // Returning before any remember or LaunchedEffect means nothing is drawn while
    // unauthenticated, and the OTA states and the collector are not kept in the composition.
    if (!isAuth) return

    val scope = rememberCoroutineScope()
    val otaStatus = remember { mutableStateOf("Inactivo") }
    val otaProgress = remember { mutableFloatStateOf(0.0f) }
    val otaActive = remember { mutableStateOf(false) }

    // The Unit key starts the collection once each time the panel enters the composition and
    // cancels it when the panel leaves. collect suspends for as long as the flow runs.
    LaunchedEffect(Unit) {
        bleManager.otaResponses.collect(
            otaResponsesCollector(scope, otaStatus, otaProgress, bleManager, otaActive)
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Slate800.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .border(1.dp, Slate700.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The start button shows only when idle, meaning the flag is clear and the progress is
        // exactly zero. An "ERR:" message leaves the flag set, so the error text stays shown in
        // place of the button.
        if (!isOtaActive(otaActive) && otaProgressValue(otaProgress) == 0.0f) {
            Button(
                onClick = { otaStartClicked(bleManager, otaActive, otaStatus) },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Indigo600)
            ) {
                Text("Actualizar firmware")
            }
        } else {
            Text(
                text = otaStatusText(otaStatus),
                color = if (otaStatusText(otaStatus).startsWith("Error")) Rose400 else Emerald400,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { otaProgressFraction(otaProgress) },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = Emerald500,
                trackColor = Slate700
            )
        }
    }
}

fun otaResponsesCollector(
    scope: CoroutineScope,
    otaStatus: MutableState<String>,
    otaProgress: MutableFloatState,
    bleManager: BleManager,
    otaActive: MutableState<Boolean>
) = FlowCollector<String> { status ->
    when {
        status == "FINISH" -> {
            // This runs in its own coroutine, so the three-second delay does not hold up the
            // collector from taking further messages.
            scope.launch {
                setOtaStatus(otaStatus, "Actualización completa. Reiniciando...")
                setOtaProgress(otaProgress, 1.0f)
                kotlinx.coroutines.delay(3000)
                bleManager.disconnect()
                // Clearing both the flag and the progress is what makes the condition on the
                // button true again.
                setOtaActive(otaActive, false)
                setOtaProgress(otaProgress, 0.0f)
            }
        }
        status.startsWith("PROG:") -> {
            // For example, "PROG:12/48" splits to "12/48" and then to ["12","48"], giving progress
            // 12/48 = 0.25 and the status "Enviando: 12/48". A missing number falls back to 0 for
            // the current count and 1 for the total.
            val parts = status.split(":").getOrNull(1)?.split("/")
            val curr = parts?.getOrNull(0)?.toInt() ?: 0
            val total = parts?.getOrNull(1)?.toInt() ?: 1
            setOtaProgress(otaProgress, curr.toFloat() / total)
            setOtaStatus(otaStatus, "Enviando: $curr/$total")
        }
        // For example, "ERR:timeout" becomes the status "Error: timeout".
        status.startsWith("ERR:") ->
            setOtaStatus(otaStatus, "Error: ${status.substringAfter("ERR:")}")
    }
}

fun otaStartClicked(
    bleManager: BleManager,
    otaActive: MutableState<Boolean>,
    otaStatus: MutableState<String>
) {
    // The flag is set before the command is sent, so the panel switches to the status view at
    // once, without waiting for any reply.
    setOtaActive(otaActive, true)
    setOtaStatus(otaStatus, "Iniciando OTA...")
    bleManager.sendCommand(Protocol.CMD_OTA_UPDATE, null)
}

private fun otaStatusText(otaStatus: MutableState<String>): String {
    return otaStatus.value
}

private fun otaProgressValue(otaProgress: MutableFloatState): Float {
    return otaProgress.floatValue
}

private fun isOtaActive(otaActive: MutableState<Boolean>): Boolean {
    return otaActive.value
}

private fun setOtaActive(otaActive: MutableState<Boolean>, value: Boolean) {
    otaActive.value = value
}

private fun setOtaStatus(otaStatus: MutableState<String>, value: String) {
    otaStatus.value = value
}

private fun setOtaProgress(otaProgress: MutableFloatState, value: Float) {
    otaProgress.floatValue = value
}

/**
 * Returns the stored fraction unchanged. The progress lambda reads it each time the indicator
 * draws, so progress updates show without recomposing the panel.
 */
private fun otaProgressFraction(otaProgress: MutableFloatState): Float {
    return otaProgress.floatValue
}
