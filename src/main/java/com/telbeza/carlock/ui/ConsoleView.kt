/*
 * Renders a log console inside a parent Column, with a header row of two buttons above a lazily
 * built list of entries, each a pair of tag and message. The caller owns the list and passes it in
 * on each recomposition. Whenever the entry count changes, an effect scrolls to the last entry.
 * Each entry is colored by its tag and, for BLE entries, by words in its message.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.ui.theme.Slate500
import com.telbeza.carlock.ui.theme.Slate600
import kotlin.Pair

/**
 * Console panel: a title row with clear and copy buttons, and a scrolling list of log lines
 * that follows the newest entry.
 */
@Composable
fun ColumnScope.ConsoleView(logs: List<Pair<String, String>>, bleManager: BleManager) {
    // Remembered so the scroll position survives recomposition and the effect below drives the
    // same list.
    val listState = rememberLazyListState()
    val clipboardManager = LocalClipboardManager.current

    // Keyed on the count only, so a new list of the same length triggers no scroll; a restart
    // cancels any scroll still running.
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) {
            // The guard avoids index -1 on an empty list; with 5 entries this scrolls to index 4.
            listState.animateScrollToItem(logs.size - 1)
        }
    }

    // heightIn sets only a 250 dp floor; the list below fills whatever height the parent grants.
    Column(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 250.dp)
        .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
        .padding(8.dp)) {

        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "CONSOLA", color = Slate500, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Clearing goes through bleManager; the lines shown change only when the caller
                // passes a new logs list.
                TextButton(onClick = { bleManager.clearLogs() }, modifier = Modifier.height(20.dp), contentPadding = PaddingValues(0.dp)) { Text("BORRAR", fontSize = 9.sp) }
                // Copies the list captured at the last recomposition, one entry per line, so
                // ("CMD", "ping") becomes "[CMD]: ping".
                TextButton(
                    onClick = {
                        val allLogs = logs.joinToString("\n") { "[${it.first}]: ${it.second}" }
                        clipboardManager.setText(AnnotatedString(allLogs))
                    },
                    modifier = Modifier.height(20.dp),
                    contentPadding = PaddingValues(0.dp)
                ) { Text("COPIAR", fontSize = 9.sp) }
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            items(logs) { log ->
                val level = log.first
                val msg = log.second

                // Tags match exactly and case-sensitively; unknown tags fall back to Slate500.
                val color = when(level) {
                    "LTOUCH" -> Color(0xFFFACC15).copy(alpha = 0.8f)
                    "LBTN" -> Color(0xFF22D3EE).copy(alpha = 0.9f)
                    "LCLICK" -> Color.White.copy(alpha = 0.7f)
                    "BLE" -> {
                        // The first matching branch wins, so order settles overlaps: "UNLOCK CMD"
                        // also contains "LOCK CMD" but takes the UNLOCK color.
                        when {
                            msg.contains("UNLOCK") -> Color(0xFF4ADE80).copy(alpha = 0.9f)
                            msg.contains("LOCK CMD") -> Color(0xFFFB923C).copy(alpha = 0.9f)
                            // Checked before "IGN ON", so "IGN OFF" lands here, as does any
                            // message containing "OFF".
                            msg.contains("OFF") -> Color(0xFF4ADE80).copy(alpha = 0.9f)
                            msg.contains("IGN ON") -> Color(0xFFF87171).copy(alpha = 0.9f)
                            msg.contains("Buscando") || msg.contains("INICIANDO") -> Color(0xFF60A5FA).copy(alpha = 0.9f)
                            msg.contains("PERDIDO") || msg.contains("CAÍDO") -> Color(0xFFF87171).copy(alpha = 0.9f)
                            msg.contains("Emparejado") || msg.contains("MODO CERO-CLICK") -> Color(0xFFC084FC).copy(alpha = 0.9f)
                            msg.contains("STROBE") -> Color(0xFFF87171).copy(alpha = 0.9f)
                            else -> Slate500
                        }
                    }
                    "CMD" -> Color(0xFF60A5FA).copy(alpha = 0.9f)
                    "SYSTEM" -> Slate600
                    else -> Slate500
                }

                // Only the message is drawn; the tag affects just the color and the copied text.
                Text(text = msg, color = color, fontSize = 10.sp, lineHeight = 14.sp, modifier = Modifier.padding(vertical = 1.dp))
            }
        }
    }
}
