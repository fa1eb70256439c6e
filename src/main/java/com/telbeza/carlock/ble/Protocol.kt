package com.telbeza.carlock.ble

import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The car's GATT protocol: one service with a write characteristic (phone to car, binary frames)
 * and a notify characteristic (car to phone, one UTF-8 text line per notification).
 *
 * Phone to car, first byte the frame type:
 * - HELLO: asks the car for a fresh random challenge.
 * - AUTH + HMAC-SHA256(key, challenge): the answer to the challenge.
 * - COMMAND + command id + extra byte + counter (8 bytes, big-endian) + HMAC-SHA256(key, the
 *   three before it). The car runs it only on an authenticated link, with a valid MAC and a
 *   counter above the last one it accepted.
 *
 * Car to phone: "CHAL:<hex>", "AUTH:OK", "AUTH:FAIL", "STATE:ARMED=0,VALET=0,ALARM=0", the
 * firmware update's "PROG:n/total", "FINISH" and "ERR:reason", and free text for the console
 * (a line tagged "LTOUCH:", "LBTN:" or "LCLICK:" is logged under that level).
 */
object Protocol {
    val SERVICE_UUID: UUID = UUID.fromString("7a1c0001-5b7e-4c2a-9d3f-2f6e1c0ca710")
    val WRITE_UUID: UUID = UUID.fromString("7a1c0002-5b7e-4c2a-9d3f-2f6e1c0ca710")
    val NOTIFY_UUID: UUID = UUID.fromString("7a1c0003-5b7e-4c2a-9d3f-2f6e1c0ca710")
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val MTU = 247
    const val MSG_HELLO: Byte = 0x01
    const val MSG_AUTH: Byte = 0x02
    const val MSG_COMMAND: Byte = 0x03

    const val CMD_OTA_UPDATE = 20

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    /** 32 bytes (the key, a challenge) from their 64 hex digits, or null when it is anything else. */
    fun parseHex32(hex: String?): ByteArray? {
        if (hex == null || !hex.matches(Regex("[0-9a-fA-F]{64}"))) return null
        return ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun commandFrame(key: ByteArray, cmdId: Int, extra: Byte, counter: Long): ByteArray {
        val body = ByteBuffer.allocate(10).put(cmdId.toByte()).put(extra).putLong(counter).array()
        return byteArrayOf(MSG_COMMAND) + body + hmac(key, body)
    }
}

/** Command ids. Arm, disarm, trunk, remote start, panic, valet and locate keep the codes the
 * control panels send. */
object Car {
    const val COMMAND_ARM = 1
    const val COMMAND_DISARM = 2
    const val COMMAND_TRUNK = 3
    const val COMMAND_REMOTE_START = 4
    const val COMMAND_PANIC = 6
    const val COMMAND_LOCK = 7
    const val COMMAND_UNLOCK = 8
    const val COMMAND_START = 9
    const val COMMAND_STOP = 10
    const val COMMAND_VALET = 11
    const val COMMAND_LOCATE = 15

    val NAMES = mapOf(
        COMMAND_ARM to "ARMAR", COMMAND_DISARM to "DESARMAR", COMMAND_TRUNK to "MALETERO",
        COMMAND_REMOTE_START to "INICIO REMOTO", COMMAND_PANIC to "PÁNICO", COMMAND_LOCK to "CERRAR",
        COMMAND_UNLOCK to "ABRIR", COMMAND_START to "MOTOR ON", COMMAND_STOP to "MOTOR OFF",
        COMMAND_VALET to "VALET", COMMAND_LOCATE to "LOCALIZAR", Protocol.CMD_OTA_UPDATE to "OTA"
    )
}
