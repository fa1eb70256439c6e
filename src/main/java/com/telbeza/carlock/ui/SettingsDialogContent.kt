/*
 * Builds the settings dialog for the car lock. It has a key field, a proximity-unlock switch and
 * an RSSI threshold slider. SettingsDialog loads the saved values from private shared preferences
 * into Compose state holders. It then passes those holders to settingsDialogContent, which edits
 * them in place. Only the confirm button acts on the edits: it hands the key text to onApplySecret
 * and writes the proximity values back. While proximity is on, the form also collects BleManager's
 * RSSI and connection-state flows to compare the live signal with the chosen threshold.
 */
package com.telbeza.carlock.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.ui.theme.Emerald400
import com.telbeza.carlock.ui.theme.Emerald500
import com.telbeza.carlock.ui.theme.Emerald600
import com.telbeza.carlock.ui.theme.Emerald900
import com.telbeza.carlock.ui.theme.Rose400
import com.telbeza.carlock.ui.theme.Slate100
import com.telbeza.carlock.ui.theme.Slate300
import com.telbeza.carlock.ui.theme.Slate400
import com.telbeza.carlock.ui.theme.Slate700
import com.telbeza.carlock.ui.theme.Slate900

/**
 * Preference file and key names shared by the load and save steps; renaming one leaves values
 * saved under the old name unread.
 */
private const val PREFS_NAME = "carlock_prefs"
private const val KEY_SHARED_SECRET = "shared_secret_hex"
private const val KEY_PROX_ENABLED = "prox_enabled"
private const val KEY_PROX_RSSI = "prox_rssi"

/**
 * Owns the editable copies of the settings. Because they are created inside remember, preferences
 * are read once when the dialog enters composition, not on every recomposition.
 */
@Composable
private fun SettingsDialog(
    bleManager: BleManager,
    onApplySecret: (String) -> Unit,
    onTestUnlock: () -> Unit,
    onTestLock: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    // The elvis turns the nullable String that getString may return into a non-null String, so the
    // text field always starts with a string; a missing key gives an empty field.
    val hexInput = remember { mutableStateOf(prefs.getString(KEY_SHARED_SECRET, "") ?: "") }
    val proxEnabled = remember { mutableStateOf(prefs.getBoolean(KEY_PROX_ENABLED, false)) }
    // The threshold is stored as an Int but held as a Float because Slider works in floats; with
    // nothing saved it starts at -75.
    val proxRssi = remember { mutableFloatStateOf(prefs.getInt(KEY_PROX_RSSI, -75).toFloat()) }

    // Confirm runs in order: onApplySecret gets the raw field text with no checks here, then
    // apply() queues the preference write without blocking, then onDismiss. Cancel and outside
    // taps call only onDismiss, so nothing is written.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Slate900.copy(alpha = 0.96f),
        title = { settingsDialogTitle() },
        text = { settingsDialogContent(bleManager, hexInput, proxEnabled, proxRssi) },
        confirmButton = {
            Button(
                onClick = {
                    onApplySecret(hexInput.value)
                    prefs.edit()
                        .putBoolean(KEY_PROX_ENABLED, proxEnabled.value)
                        .putInt(KEY_PROX_RSSI, proxRssi.floatValue.toInt())
                        .apply()
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Emerald500)
            ) { Text("Aplicar") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cerrar", color = Slate300) } }
    )
}

@Composable
fun settingsDialogTitle() {
    Text("Ajustes", color = Slate100, fontWeight = FontWeight.Bold)
}

// The settings form: the key field, the proximity switch, the RSSI threshold slider and the live
// signal line. It edits the holders it is given; the dialog's buttons decide what is kept.
@Composable
fun settingsDialogContent(
    bleManager: BleManager,
    hexInputState: MutableState<String>,
    proxEnabledState: MutableState<Boolean>,
    proxRssiState: MutableFloatState
) {
    // Delegating to the caller's holders makes each assignment below write straight into
    // SettingsDialog's state, which is what the confirm button reads.
    var hexInput by hexInputState
    var proxEnabled by proxEnabledState
    var proxRssi by proxRssiState
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Clave compartida", color = Slate300, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("SHARED_SECRET_HEX (64 hex):", color = Slate400, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // The label asks for 64 hex characters, but nothing here enforces length or characters;
        // any text reaches onApplySecret.
        OutlinedTextField(
            value = hexInput,
            onValueChange = { hexInput = it },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Slate100,
                unfocusedTextColor = Slate300
            )
        )

        Spacer(Modifier.height(20.dp))
        HorizontalDivider(color = Slate700)
        Spacer(Modifier.height(16.dp))

        Text("Desbloqueo por proximidad", color = Slate300, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // Toggle on/off
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Activar auto-conexión", color = Slate400, fontSize = 13.sp)
            // Flipping the switch only changes the holder; nothing is saved until confirm.
            Switch(
                checked = proxEnabled,
                onCheckedChange = { proxEnabled = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Emerald500,
                    checkedTrackColor = Emerald900
                )
            )
        }

        // When off, the slider is hidden but its value is kept and is still saved on confirm.
        if (proxEnabled) {
            Spacer(Modifier.height(8.dp))
            Text("Distancia aproximada:", color = Slate400, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))

            // Friendly estimation
            val distEstimate = when {
                proxRssi >= -45 -> "~1-2m (Muy cerca)"
                proxRssi >= -55 -> "~3-4m (Cerca)"
                proxRssi >= -65 -> "~5-7m (Normal)"
                proxRssi >= -75 -> "~8-12m (Lejos)"
                else -> "~15m+ (Máximo rango)"
            }

            Text(
                text = "${proxRssi.toInt()} dBm — $distEstimate",
                color = Emerald400,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )

            // Eight inner steps plus the two ends give ten positions across the 45 dBm range: -85,
            // -80, ... -40. So the value snaps to whole numbers, and toInt above loses nothing.
            Slider(
                value = proxRssi,
                onValueChange = { proxRssi = it },
                valueRange = -85f..-40f,
                steps = 8, // de a 5 dBm
                colors = SliderDefaults.colors(
                    thumbColor = Emerald500,
                    activeTrackColor = Emerald600
                )
            )

            // Live RSSI feedback
            val liveRssi by bleManager.currentRssi.collectAsState()
            val bleState by bleManager.connectionState.collectAsState()
            // Collection happens only while this branch is shown, so switching proximity off stops
            // observing both flows. The line appears only when authenticated and with a negative
            // reading. It turns green when the live signal is at or above the threshold (-60
            // against -75) and red otherwise (-80).
            if (bleState == BleManager.State.AUTHENTICATED && liveRssi < 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "📶 Señal actual: $liveRssi dBm",
                    color = if (liveRssi >= proxRssi.toInt()) Emerald400 else Rose400,
                    fontSize = 12.sp
                )
            }
        }
    }
}
