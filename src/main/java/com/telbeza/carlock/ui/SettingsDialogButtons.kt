/*
 * Renders the settings dialog's action buttons and persists the edited settings. The caller owns
 * the three state holders and the coroutine scope; these buttons only read the states when tapped,
 * so the values current at that moment are used. Reset goes straight to the BLE manager and then
 * dismisses. Save hands off to saveSettings, which writes each value through the store before
 * closing the dialog.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telbeza.carlock.R
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.data.StoreManager
import com.telbeza.carlock.ui.theme.Indigo600
import com.telbeza.carlock.ui.theme.Rose700
import com.telbeza.carlock.ui.theme.Slate400
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsDialogButtons(
    bleManager: BleManager,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    storeManager: StoreManager,
    hexInput: MutableState<String>,
    proxEnabled: MutableState<Boolean>,
    proxRssi: MutableFloatState
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Reset calls hardReset before onDismiss, with no confirmation step and no store writes.
        Button(
            onClick = {
                bleManager.hardReset()
                onDismiss()
            },
            colors = ButtonDefaults.buttonColors(containerColor = Rose700),
        ) {
            Text(stringResource(R.string.reset))
        }
        Button(
            onClick = {
                scope.launch {
                    // saveSettings is a suspend function, so it must run inside the caller's scope
                    // rather than directly in the non-suspending onClick.
                    saveSettings(
                        storeManager,
                        bleManager,
                        onDismiss,
                        hexInput,
                        proxEnabled,
                        proxRssi
                    )
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Indigo600),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The null content description marks the icon as decorative, so the label text
                // alone describes the button.
                Icon(
                    Icons.Default.Sync,
                    null,
                    Modifier.size(14.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    stringResource(
                        R.string.save
                    )
                )
            }
        }
    }
}

@Composable
fun SettingsCloseButton(onDismiss: () -> Unit) {
    // Closing only dismisses and writes nothing to the store.
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.close), color = Slate400) }
}

/**
 * Writes the key, the proximity switch and the threshold (as an Int) through the store, then
 * closes the dialog. The next authentication reads the new key.
 */
suspend fun saveSettings(
    storeManager: StoreManager,
    bleManager: BleManager,
    onDismiss: () -> Unit,
    hexInput: MutableState<String>,
    proxEnabled: MutableState<Boolean>,
    proxRssi: MutableFloatState
) {
    // The writes run one after another, and onDismiss comes after them, so if any write throws,
    // the dialog stays open.
    storeManager.saveSecretHex(hexInput.value)
    storeManager.saveProximityEnabled(proxEnabled.value)
    // toInt truncates toward zero, so a slider value of -72.6f is stored as -72.
    storeManager.saveProximityRssi(proxRssi.floatValue.toInt())
    onDismiss()
}
