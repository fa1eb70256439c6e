package com.telbeza.carlock.stubs

// STAND-IN: the car's lock module is a device and is not rebuilt here. This is a plain simulated
// Bluetooth LE peripheral on Robolectric's shadows, for the tests and the start command. It
// speaks the app's protocol (com.telbeza.carlock.ble.Protocol) with its own key: it answers a
// scan while in range, accepts the connection, exposes the service, sends a fresh random
// challenge and checks the answer, runs commands with a valid MAC and a rising counter, reports
// its state and plays a firmware update. Every reply is posted to the main looper.

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.telbeza.carlock.ble.Car
import com.telbeza.carlock.ble.Protocol
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class SimulatedCar(private val keyHex: String, address: String = "C4:7C:8D:00:00:01") {
    private val key = checkNotNull(Protocol.parseHex32(keyHex)) { "the car's key is 64 hex digits" }
    private val adapter: BluetoothAdapter =
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())

    var locked = true
    var engineOn = false
    var runMinutes = 0
    var trunkOpen = false
    var armed = false
    var valet = false
    var alarm = false
    var lastCounter = 0L
    val accepted = mutableListOf<Int>()
    val frames = mutableListOf<ByteArray>()

    /** The signal the phone sees, in dBm: in scan results and in its RSSI reads. */
    var rssi = -50
        set(value) {
            field = value
            gatt?.let { shadowOf(it).setRssi(value) }
        }

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var challenge: ByteArray? = null
    private var authenticated = false
    private val engineTimer = Runnable {
        engineOn = false
        notify("IGN OFF: fin del tiempo")
    }

    /** Puts the car in range: it answers the phone's scans, the running ones too. */
    fun placeInRange() {
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        val uuid = Protocol.SERVICE_UUID
        val uuidLe = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidLe
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, adv)
        )
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(1, result) }
    }

    /** The car drops the link, as when it restarts. */
    fun dropLink() {
        val g = gatt ?: return
        gatt = null
        authenticated = false
        app?.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** Sends the phone's last frame again, as a replay attacker would. */
    fun replayLastFrame() = receive(frames.last())

    private fun attach(g: BluetoothGatt) {
        val service = BluetoothGattService(Protocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            Protocol.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val notify = BluetoothGattCharacteristic(
            Protocol.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
        )
        notify.addDescriptor(
            BluetoothGattDescriptor(Protocol.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = shadowOf(g)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setRssi(rssi)
        val appCallback = shadow.gattCallback
        shadow.setGattCallback(Forwarder(appCallback))
        gatt = g
        app = appCallback
        notifyChar = notify
        authenticated = false
        handler.post { shadow.notifyConnection(device.address) }
    }

    private inner class Forwarder(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g === gatt) {
                gatt = null
                authenticated = false
            }
            to.onConnectionStateChange(g, status, newState)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = to.onMtuChanged(g, mtu, status)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = to.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            to.onDescriptorWrite(g, d, status)

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = to.onReadRemoteRssi(g, rssi, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val frame = shadowOf(g).latestWrittenBytes.copyOf()
            to.onCharacteristicWrite(g, c, status)
            if (g === gatt) handler.post { receive(frame) }
        }
    }

    private fun notify(line: String) {
        val g = gatt ?: return
        handler.post {
            if (g === gatt) app?.onCharacteristicChanged(g, notifyChar!!, line.toByteArray(Charsets.UTF_8))
        }
    }

    private fun reportState() =
        notify("STATE:ARMED=${bit(armed)},VALET=${bit(valet)},ALARM=${bit(alarm)}")

    private fun bit(b: Boolean) = if (b) "1" else "0"

    private fun receive(frame: ByteArray) {
        when (frame[0]) {
            Protocol.MSG_HELLO -> {
                authenticated = false
                val c = ByteArray(32).also { SecureRandom().nextBytes(it) }
                challenge = c
                notify("CHAL:" + c.joinToString("") { "%02x".format(it) })
            }
            Protocol.MSG_AUTH -> {
                val c = challenge
                challenge = null
                authenticated = c != null && MessageDigest.isEqual(Protocol.hmac(key, c), frame.copyOfRange(1, frame.size))
                notify(if (authenticated) "AUTH:OK" else "AUTH:FAIL")
                if (authenticated) reportState()
            }
            Protocol.MSG_COMMAND -> {
                frames += frame
                val body = frame.copyOfRange(1, 11)
                val counter = ByteBuffer.wrap(body, 2, 8).long
                when {
                    !authenticated -> notify("RECHAZADO: sin autenticar")
                    !MessageDigest.isEqual(Protocol.hmac(key, body), frame.copyOfRange(11, frame.size)) ->
                        notify("RECHAZADO: MAC no válida")
                    counter <= lastCounter -> notify("RECHAZADO: contador repetido ($counter)")
                    else -> {
                        lastCounter = counter
                        accepted += body[0].toInt()
                        run(body[0].toInt(), body[1].toInt())
                    }
                }
            }
        }
    }

    private fun run(cmd: Int, extra: Int) {
        when (cmd) {
            Car.COMMAND_LOCK -> { locked = true; notify("LOCK CMD OK") }
            Car.COMMAND_UNLOCK -> { locked = false; notify("UNLOCK CMD OK") }
            Car.COMMAND_START, Car.COMMAND_REMOTE_START -> {
                engineOn = true
                runMinutes = extra
                handler.removeCallbacks(engineTimer)
                if (extra > 0) handler.postDelayed(engineTimer, extra * 60_000L)
                notify(if (extra > 0) "IGN ON: $extra min" else "IGN ON")
            }
            Car.COMMAND_STOP -> {
                engineOn = false
                handler.removeCallbacks(engineTimer)
                notify("IGN OFF")
            }
            Car.COMMAND_TRUNK -> { trunkOpen = true; notify("LCLICK: maletero abierto") }
            Car.COMMAND_ARM -> { armed = true; notify("ALARMA ARMADA") }
            Car.COMMAND_DISARM -> { armed = false; alarm = false; notify("ALARMA DESARMADA") }
            Car.COMMAND_PANIC -> { alarm = true; notify("STROBE: pánico") }
            Car.COMMAND_LOCATE -> notify("STROBE: localizar")
            Car.COMMAND_VALET -> { valet = !valet; notify(if (valet) "VALET ON" else "VALET OFF") }
            Protocol.CMD_OTA_UPDATE -> update()
        }
        reportState()
    }

    private fun update() {
        if (engineOn) {
            notify("ERR:motor encendido")
            return
        }
        val total = 5
        for (n in 1..total) handler.postDelayed({ notify("PROG:$n/$total") }, n * 400L)
        handler.postDelayed({ notify("FINISH") }, (total + 1) * 400L)
        // Restarts with the new firmware, after the app has had its three seconds.
        handler.postDelayed({ dropLink() }, (total + 1) * 400L + 5_000L)
    }
}
