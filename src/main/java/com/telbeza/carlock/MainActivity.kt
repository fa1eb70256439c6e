package com.telbeza.carlock

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.data.StoreManager
import com.telbeza.carlock.ui.MainScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.POST_NOTIFICATIONS
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)

        val storeManager = StoreManager(this)
        val bleManager = BleManager.getInstance(this)
        // The service runs while proximity is on: from launch, or once the switch is saved on.
        lifecycleScope.launch {
            storeManager.getProximityEnabled.distinctUntilChanged().collect { enabled ->
                if (enabled) CarLockService.start(this@MainActivity, false)
            }
        }
        setContent { MainScreen(bleManager, storeManager) }
    }
}
