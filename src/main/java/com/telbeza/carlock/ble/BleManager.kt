package com.telbeza.carlock.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import com.telbeza.carlock.data.StoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The link to the car over Bluetooth LE: finds it, connects, authenticates with the shared key
 * (challenge-response, see [Protocol]), sends commands with the anti-replay counter, follows the
 * state the car reports and keeps the console's log.
 */
@SuppressLint("MissingPermission")
class BleManager private constructor(
    private val context: Context,
    private val storeManager: StoreManager
) {
    // StatusPanel counts every state from ENCRYPTING on as encrypted.
    enum class State { DISCONNECTED, SCANNING, CONNECTING, ENCRYPTING, AUTHENTICATING, AUTHENTICATED, AUTH_FAILED }

    companion object {
        private const val SCAN_TIMEOUT_MS = 15_000L
        private const val RSSI_PERIOD_MS = 3_000L
        private val LOG_TAGS = setOf("LTOUCH", "LBTN", "LCLICK")
        private var instance: BleManager? = null

        /** The app's one BleManager, shared by MainActivity and CarLockService. */
        @Synchronized
        fun getInstance(context: Context): BleManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app }
                ?: BleManager(app, StoreManager(app)).also { instance = it }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _connectionState = MutableStateFlow(State.DISCONNECTED)
    val connectionState: StateFlow<State> = _connectionState
    private val _logs = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val logs: StateFlow<List<Pair<String, String>>> = _logs
    private val _currentRssi = MutableStateFlow(0)
    val currentRssi: StateFlow<Int> = _currentRssi
    private val _armedState = MutableStateFlow(false)
    val armedState: StateFlow<Boolean> = _armedState
    private val _valetMode = MutableStateFlow(false)
    val valetMode: StateFlow<Boolean> = _valetMode
    private val _alarmTriggered = MutableStateFlow(false)
    val alarmTriggered: StateFlow<Boolean> = _alarmTriggered
    private val _otaResponses = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val otaResponses: Flow<String> = _otaResponses

    private var gatt: BluetoothGatt? = null
    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var scanTimeout: Job? = null
    private var rssiJob: Job? = null
    private var sessionKey: ByteArray? = null
    private val sendLock = Mutex()

    fun log(level: String, message: String) {
        _logs.update { it + (level to message) }
    }

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /**
     * Scans for the car's service and connects to the first car found. False at once when
     * Bluetooth is absent or off or a permission is missing.
     */
    fun scan(scope: CoroutineScope, context: Context): Boolean {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val granted = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val leScanner = adapter?.takeIf { it.isEnabled && granted }?.bluetoothLeScanner ?: return false
        stopScan()
        _connectionState.value = State.SCANNING
        log("BLE", "Buscando el coche...")
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (scanCallback !== this) return
                stopScan()
                connect(result.device)
            }

            override fun onScanFailed(errorCode: Int) {
                stopScan()
                _connectionState.value = State.DISCONNECTED
                log("BLE", "Búsqueda fallida (error $errorCode)")
            }
        }
        scanner = leScanner
        scanCallback = callback
        scanTimeout = scope.launch {
            delay(SCAN_TIMEOUT_MS)
            if (scanCallback === callback) {
                stopScan()
                _connectionState.value = State.DISCONNECTED
                log("BLE", "Coche no encontrado: búsqueda terminada")
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(Protocol.SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        leScanner.startScan(listOf(filter), settings, callback)
        return true
    }

    private fun stopScan() {
        scanTimeout?.cancel()
        scanCallback?.let { scanner?.stopScan(it) }
        scanCallback = null
    }

    private fun connect(device: BluetoothDevice) {
        _connectionState.value = State.CONNECTING
        log("BLE", "Conectando con ${device.address}...")
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Asks the car for a challenge and answers it with HMAC-SHA256 under the saved key; the car's
     * verdict arrives as a notification. With no valid key nothing is sent.
     */
    suspend fun startAuthentication() {
        val g = gatt ?: return
        val key = Protocol.parseHex32(storeManager.getSecretHex.first())
        if (g !== gatt) return
        sessionKey = key
        if (key == null) {
            _connectionState.value = State.AUTH_FAILED
            log("SYSTEM", "Clave no guardada o no válida (64 hex)")
            return
        }
        _connectionState.value = State.AUTHENTICATING
        log("BLE", "Autenticando: pidiendo reto")
        write(g, byteArrayOf(Protocol.MSG_HELLO))
    }

    /** Sends a command frame, counted and signed, only while authenticated. */
    fun sendCommand(cmdId: Int, extra: Byte?) {
        val name = Car.NAMES[cmdId] ?: "#$cmdId"
        if (_connectionState.value != State.AUTHENTICATED) {
            log("SYSTEM", "$name no enviado: sin autenticar")
            return
        }
        scope.launch {
            sendLock.withLock {
                val g = gatt ?: return@withLock
                val key = sessionKey ?: return@withLock
                val counter = (storeManager.getCounter.first() ?: 0L) + 1
                write(g, Protocol.commandFrame(key, cmdId, extra ?: 0, counter))
                log("CMD", "$name${if (extra != null && extra != 0.toByte()) " $extra" else ""} (#$counter)")
                storeManager.saveCounter(counter)
            }
        }
    }

    fun armSystem() = sendCommand(Car.COMMAND_ARM, null)

    fun disarmSystemCmd() = sendCommand(Car.COMMAND_DISARM, null)

    fun setArmed(armed: Boolean) = if (armed) armSystem() else disarmSystemCmd()

    fun startOtaUpdate() = sendCommand(Protocol.CMD_OTA_UPDATE, null)

    /** Drops the link the graceful way and comes back to DISCONNECTED. */
    fun disconnect() {
        stopScan()
        val g = gatt
        gatt = null // the disconnect's own callback is then not taken for a dropped link
        g?.disconnect()
        endSession(g)
        log("BLE", "Desconectado")
    }

    /** Closes the link at once and forgets the session and the car's state. */
    fun hardReset() {
        stopScan()
        endSession(gatt)
        _armedState.value = false
        _valetMode.value = false
        _alarmTriggered.value = false
        log("SYSTEM", "Reset: enlace cerrado y sesión borrada")
    }

    /** Closes [g], the link, and clears what belonged to it. */
    private fun endSession(g: BluetoothGatt?) {
        g?.close()
        gatt = null
        rssiJob?.cancel()
        sessionKey = null
        _currentRssi.value = 0
        _connectionState.value = State.DISCONNECTED
    }

    private fun write(g: BluetoothGatt, frame: ByteArray) {
        val c = g.getService(Protocol.SERVICE_UUID)?.getCharacteristic(Protocol.WRITE_UUID) ?: return
        g.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    private fun onLine(g: BluetoothGatt, line: String) {
        when {
            line.startsWith("CHAL:") -> {
                val challenge = Protocol.parseHex32(line.substringAfter(":"))
                val key = sessionKey
                if (challenge != null && key != null) {
                    write(g, byteArrayOf(Protocol.MSG_AUTH) + Protocol.hmac(key, challenge))
                }
                return
            }
            line == "AUTH:OK" -> {
                _connectionState.value = State.AUTHENTICATED
                log("BLE", "Emparejado: clave verificada")
                return
            }
            line == "AUTH:FAIL" -> {
                _connectionState.value = State.AUTH_FAILED
                log("BLE", "El coche rechazó la clave")
                return
            }
            line.startsWith("STATE:") -> {
                val flags = line.substringAfter(":").split(",")
                    .associate { it.substringBefore("=") to (it.substringAfter("=") == "1") }
                _armedState.value = flags["ARMED"] == true
                _valetMode.value = flags["VALET"] == true
                _alarmTriggered.value = flags["ALARM"] == true
                return
            }
            line.startsWith("PROG:") || line == "FINISH" || line.startsWith("ERR:") -> _otaResponses.tryEmit(line)
        }
        val tag = line.substringBefore(":")
        if (tag in LOG_TAGS) log(tag, line.substringAfter(":").trim()) else log("BLE", line)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g !== gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log("BLE", "Conectado: preparando el enlace")
                g.requestMtu(Protocol.MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                endSession(g)
                log("BLE", "Enlace CAÍDO")
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (g === gatt) g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g !== gatt) return
            val notify = g.getService(Protocol.SERVICE_UUID)?.getCharacteristic(Protocol.NOTIFY_UUID)
            if (notify == null) {
                log("BLE", "El dispositivo no ofrece el servicio del coche")
                disconnect()
                return
            }
            _connectionState.value = State.ENCRYPTING
            log("BLE", "Servicio encontrado: activando notificaciones")
            g.setCharacteristicNotification(notify, true)
            g.writeDescriptor(notify.getDescriptor(Protocol.CCCD_UUID), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (g !== gatt) return
            rssiJob?.cancel()
            rssiJob = scope.launch {
                while (true) {
                    g.readRemoteRssi()
                    delay(RSSI_PERIOD_MS)
                }
            }
            scope.launch { startAuthentication() }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (g === gatt) onLine(g, String(value, Charsets.UTF_8))
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            if (g === gatt && status == BluetoothGatt.GATT_SUCCESS) _currentRssi.value = rssi
        }
    }
}
