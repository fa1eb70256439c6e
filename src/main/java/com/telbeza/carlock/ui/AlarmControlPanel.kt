/*
 * Renders the alarm control panel as a stateless Compose column of buttons that report taps
 * through callbacks and send nothing themselves. Each command button passes a Car command code to
 * onCommand. Remote start first opens a duration dialog, tracked in locally remembered state, and
 * only the dialog's confirmation reaches onCommand. The isArmed and isValet flags are read-only
 * inputs that change only labels and colors, so the caller owns the real alarm state and must
 * recompose the panel with new values.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ble.Car
import com.telbeza.carlock.ui.theme.Amber500
import com.telbeza.carlock.ui.theme.Slate100

/**
 * onCommand receives a command code and an optional byte payload. onToggleArmed is wired only to
 * the bottom status button, so that button never emits a Car command code from here.
 */
@Composable
fun ControlPanel(
    isArmed: Boolean,
    isValet: Boolean,
    onCommand: (Int, Byte?) -> Unit,
    onToggleArmed: () -> Unit
) {
    // Remembered so the dialog stays open while the panel recomposes. Both dialog callbacks reset
    // it, and on confirm it is cleared before the command is forwarded.
    var showRemoteStartDialog by remember { mutableStateOf(false) }

    // --- REMOTE START DIALOG ---
    if (showRemoteStartDialog) {
        // Composed only while the flag is true, so a dismiss just hides the dialog and sends
        // nothing.
        RemoteStartDurationDialog(
            onDismiss = { showRemoteStartDialog = false },
            onConfirm = { duration ->
                showRemoteStartDialog = false
                // Remote start carries the selected run time
                onCommand(Car.COMMAND_REMOTE_START, duration)
            }
        )
    }

    // --- CONTROL PANEL ---
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Weight 1f on each button splits the row width equally, after the 8.dp gap between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Command codes go straight to onCommand with a null payload; only remote start ever
            // carries a byte.
            Button(onClick = { onCommand(Car.COMMAND_ARM, null) }, modifier = Modifier.weight(1f)) {
                Text("ARMAR", fontWeight = FontWeight.Black)
            }
            Button(onClick = { onCommand(Car.COMMAND_DISARM, null) }, modifier = Modifier.weight(1f)) {
                Text("DESARMAR", fontWeight = FontWeight.Black)
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onCommand(Car.COMMAND_TRUNK, null) }, modifier = Modifier.weight(1f)) {
                Text("MALETERO", fontWeight = FontWeight.Black)
            }
            // Unlike the other buttons this sends nothing itself; remote start is sent only after
            // the dialog confirms, with its duration.
            Button(onClick = { showRemoteStartDialog = true }, modifier = Modifier.weight(1f)) {
                Text("INICIO REMOTO", fontWeight = FontWeight.Black)
            }
        }

        // A single weighted button fills the whole row, so panic gets full width.
        Row(modifier = Modifier.fillMaxWidth()) {
            Button(onClick = { onCommand(Car.COMMAND_PANIC, null) }, modifier = Modifier.weight(1f)) {
                Text("PÁNICO", fontWeight = FontWeight.Black)
            }
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            Button(onClick = { onCommand(Car.COMMAND_LOCATE, null) }, modifier = Modifier.weight(1f)) {
                Text("LOCALIZAR", fontWeight = FontWeight.Black)
            }
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            // Valet is sent on every tap; the label only mirrors isValet as passed in, so it
            // changes only when the caller updates that flag.
            OutlinedButton(onClick = { onCommand(Car.COMMAND_VALET, null) }, modifier = Modifier.weight(1f)) {
                // Colors are inverted by state: Slate100 when valet is active, Amber500 otherwise.
                Text(
                    text = if (isValet) "\ud83c\udd7f\ufe0f VALET ACTIVO" else "\ud83c\udd7f\ufe0f MODO VALET",
                    color = if (isValet) Slate100 else Amber500, fontSize = 14.sp, fontWeight = FontWeight.Black
                )
            }
        }

        // Shows isArmed but calls onToggleArmed, not onCommand, so this button's effect depends
        // entirely on the caller.
        OutlinedButton(onClick = onToggleArmed, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = if (isArmed) "\ud83d\udee1\ufe0f SISTEMA ARMADO" else "\ud83d\udd13 SISTEMA DESARMADO",
                color = Slate100, fontSize = 14.sp, fontWeight = FontWeight.Black
            )
        }
    }
}
