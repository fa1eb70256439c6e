/*
 * Renders the app's single control screen from the Bluetooth manager's observed state flows, so
 * each new value redraws it. Connection status, valet, armed and alarm values are collected as
 * Compose state. The status-panel tap is the only place that moves the link along: scan, then
 * authenticate, then disconnect. The command and arm callbacks go straight to the Bluetooth
 * manager. A local flag opens the settings dialog from the header badge and closes it from the
 * dialog's dismiss callback.
 */
package com.telbeza.carlock.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.CarLockService
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.data.StoreManager
import com.telbeza.carlock.ui.theme.Blue500
import com.telbeza.carlock.ui.theme.Rose700
import com.telbeza.carlock.ui.theme.Slate400
import com.telbeza.carlock.ui.theme.Slate500
import com.telbeza.carlock.ui.theme.Slate800
import com.telbeza.carlock.ui.theme.Slate900
import com.telbeza.carlock.ui.theme.Slate950
import kotlinx.coroutines.launch

/**
 * Holds no connection logic of its own: it reads the manager's flows and forwards taps to it, so
 * changes to link behaviour belong in the Bluetooth manager.
 */
@Composable
fun MainScreen(bleManager: BleManager, storeManager: StoreManager) {
    // The context is captured by the status-tap lambda for scanning, the failure Toast and
    // stopping the foreground service.
    val context = LocalContext.current
    val status by bleManager.connectionState.collectAsState()
    val logs by bleManager.logs.collectAsState()
    // Authenticated is a subset of connected, because any state other than DISCONNECTED counts as
    // connected. The tap handler's final else branch depends on that ordering.
    val isAuth = status == BleManager.State.AUTHENTICATED
    val isConnected = status != BleManager.State.DISCONNECTED
    val isValet by bleManager.valetMode.collectAsState()
    val isArmed by bleManager.armedState.collectAsState()
    val isAlarmActive by bleManager.alarmTriggered.collectAsState()
    // Plain remember keeps the flag across recompositions but not across activity recreation, so a
    // rotation closes an open settings dialog.
    val showSettings = remember { mutableStateOf(false) }
    // The scope is cancelled when MainScreen leaves composition, which also cancels a scan or
    // authentication launched from it.
    val scope = rememberCoroutineScope()

    // The dialog sits outside the layout Column. It is drawn only while the flag is true, and its
    // dismiss lambda clears the flag.
    if (showSettings.value) {
        SettingsDialog(bleManager, storeManager) {
            showSettings.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Slate950)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Main Card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Slate900, RoundedCornerShape(32.dp))
                .border(1.dp, Slate800.copy(alpha = 0.5f), RoundedCornerShape(32.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            HeaderBadge(onSettingsClick = { showSettings.value = true })
            Spacer(modifier = Modifier.height(8.dp))
            Text("CarLock Pro", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black)
            Text("Challenge-Response • Anti-Replay • Native", color = Slate500, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))

            // Alarm Indicator
            if (isAlarmActive && isAuth) {
                Spacer(modifier = Modifier.height(12.dp))
                val infiniteTransition = rememberInfiniteTransition(label = "alarm")
                // Alpha runs from 0.6 to 1 over 500 ms and then reverses, so one full pulse takes
                // 1 s.
                val alpha by infiniteTransition.animateFloat(
                    initialValue = 0.6f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(500),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "alarmAlpha"
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(alpha)
                        .background(Rose700, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🚨 ¡ALARMA ACTIVA!", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Status Panel
            val onStatusClick: () -> Unit = remember(isConnected, isAuth, scope, bleManager, context) {
                {
                    // A tap does one thing per state: scan when disconnected, start authentication
                    // when connected but not authenticated, and disconnect once authenticated.
                    if (!isConnected) {
                        // The scan call reports failure by returning false, and that case only
                        // shows a Toast. Nothing retries.
                        val ok = bleManager.scan(scope, context)
                        if (!ok) {
                            android.widget.Toast.makeText(context, "Bluetooth no disponible o permisos insuficientes", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    } else if (isConnected && !isAuth) {
                        // Authentication runs as a coroutine in the composition scope rather than
                        // blocking the click.
                        scope.launch { bleManager.startAuthentication() }
                    } else {
                        // Disconnecting also stops CarLockService, so the background service does
                        // not outlive a user-initiated disconnect.
                        bleManager.disconnect()
                        CarLockService.stop(context)
                    }
                }
            }
            // The click lambda is remembered with isConnected and isAuth as keys, so it is rebuilt
            // whenever either value changes. Without those keys it would keep the booleans from
            // its first composition, and a tap would act on an outdated state.
            StatusPanel(status, onConnectClick = onStatusClick)

            Spacer(modifier = Modifier.height(24.dp))

            // Control Panel
            val onCommand: (Int, Byte) -> Unit = remember(bleManager) {
                { id, value -> bleManager.sendCommand(id, value) }
            }
            // The lambda captures the current isArmed and sends its negation: if isArmed is true,
            // a tap calls setArmed(false). It must be keyed on isArmed, or repeated taps would
            // keep sending the same value.
            val onToggleArmed: () -> Unit = remember(isArmed, bleManager) {
                { bleManager.setArmed(!isArmed) }
            }
            // The panel gets remembered callbacks, so recomposing MainScreen does not hand it new
            // lambda instances unless their keys change.
            ControlPanel(
                isAuth = isAuth,
                isValet = isValet,
                isArmed = isArmed,
                onCommand = onCommand,
                onArmToggle = onToggleArmed
            )

            Spacer(modifier = Modifier.height(24.dp))

            // OTA Panel
            OtaPanel(bleManager = bleManager, isAuth = isAuth)

            Spacer(modifier = Modifier.height(24.dp))

            // Console
            ConsoleView(logs = logs, bleManager = bleManager)
        }
    }
}

/**
 * Mostly decorative: the pill and status text are fixed, and only the CONFIG chip reacts to input.
 */
@Composable
fun HeaderBadge(onSettingsClick: () -> Unit) {
    // A 999.dp radius is larger than any half-height here, so RoundedCornerShape clamps it and the
    // badge gets fully rounded pill ends.
    Row(
        modifier = Modifier
            .background(Slate950, RoundedCornerShape(999.dp))
            .border(1.dp, Slate800, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With equal 6.dp sides and the same oversized radius, the dot renders as a circle.
        Box(modifier = Modifier.size(6.dp).background(Blue500, RoundedCornerShape(999.dp)))
        Spacer(modifier = Modifier.width(6.dp))
        Text("BLE CENTRAL • EN PRODUCCIÓN", color = Slate400, fontSize = 10.sp, fontWeight = FontWeight.Black)
        Spacer(modifier = Modifier.width(8.dp))
        // Clickable comes before padding in the modifier chain, so the padded area is part of the
        // touch target. Moving it after padding would shrink the target to the text only.
        Box(
            modifier = Modifier
                .background(Slate800, RoundedCornerShape(8.dp))
                .clickable(onClick = onSettingsClick)
                .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            Text("⚙ CONFIG", color = Slate400, fontSize = 9.sp, fontWeight = FontWeight.Black)
        }
    }
}
