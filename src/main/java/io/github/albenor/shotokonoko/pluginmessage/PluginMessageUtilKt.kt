package io.github.albenor.shotokonoko.pluginmessage

import com.google.common.io.ByteArrayDataInput
import com.google.common.io.ByteArrayDataOutput

import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.connection.Server

fun Server.send(
    channel: MessageChannel,
    block: ByteArrayDataOutput.() -> Unit = {}
) {
    sendData(channel.channel, PluginMessageUtil.bytes(block))
}
fun ProxiedPlayer.send(
    channel: MessageChannel,
    block: ByteArrayDataOutput.() -> Unit = {}
) {
    sendData(channel.channel, PluginMessageUtil.bytes(block))
}

/**
 * Writes 7 bits per byte, low bits first, and sets the high bit while more follow. For example,
 * 300 becomes 0xAC 0x02. Because ushr is used, a negative value takes 5 bytes.
 */
fun ByteArrayDataOutput.writeVarInt(value: Int) {
    var value = value
    do {
        var part = value and 0x7F

        value = value ushr 7
        if (value != 0) {
            part = part or 0x80
        }
        writeByte(part)
    } while (value != 0)
}

fun ByteArrayDataInput.readVarInt(maxBytes: Int = 5): Int {
    var out = 0
    var bytes = 0
    var current: Byte

    while(true) {
        current = readByte()
        out = out or ((current.toInt() and 0x7F) shl bytes++ * 7)
        // The check runs after the byte is merged in, so the error comes when byte maxBytes+1 is
        // read.
        if (bytes > maxBytes) {
            throw RuntimeException("VarInt too big")
        }
        if (0x80 != current.toInt() and 0x80) {
            break
        }
    }

    return out
}
