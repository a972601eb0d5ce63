/*
 * Builds plugin-message payloads and passes incoming messages from backend servers to callbacks.
 * Outgoing bytes come from a lambda run on a Guava data output and are sent under the channel's
 * name to a server or player. listen keeps a PluginMessageL registered, while listenOnce removes
 * it after its first matching message. The VarInt pair stores integers seven bits per byte, low
 * group first, with the high bit flagging more bytes.
 */
package io.github.albenor.shotokonoko.pluginmessage

import com.google.common.io.ByteArrayDataInput
import com.google.common.io.ByteArrayDataOutput
import com.google.common.io.ByteStreams

import io.github.albenor.shotokonoko.Shotokonoko

import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.connection.Server
import net.md_5.bungee.api.event.PluginMessageEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler

object PluginMessageUtil {
    fun bytes(block: ByteArrayDataOutput.() -> Unit): ByteArray {
        return ByteStreams.newDataOutput().apply(block).toByteArray()
    }

    fun listenOnce(
        messageChannel: MessageChannel,
        block: (ByteArrayDataInput, ProxiedPlayer) -> Unit
    ) {
        // lateinit lets the callback refer to its own listener, which exists only after the
        // constructor returns, so the callback can unregister it.
        lateinit var pluginMessageL: PluginMessageL
        pluginMessageL = PluginMessageL(messageChannel) { input, player ->
            block(input, player)
            Shotokonoko.plugin.proxy.pluginManager.unregisterListener(pluginMessageL)
        }
        messageChannel.registerIncoming(pluginMessageL)
    }
    fun listen(
        messageChannel: MessageChannel,
        block: (ByteArrayDataInput, ProxiedPlayer) -> Unit
    ) {
        messageChannel.registerIncoming(PluginMessageL(messageChannel, block))
    }
    class PluginMessageL(
        private val messageChannel: MessageChannel,
        private val block: (ByteArrayDataInput, ProxiedPlayer) -> Unit
    ) : Listener {
        @EventHandler
        fun on(event: PluginMessageEvent) {
            when(val receiver = event.receiver) {
                is ProxiedPlayer -> {
                    // Only messages on this channel that a server sends to a player reach the
                    // callback, and the event is not cancelled here.
                    if (event.tag == messageChannel.channel && event.sender is Server) {
                        val input = ByteStreams.newDataInput(event.data)
                        block(input, receiver)
                    }
                }

                else -> {}
            }
        }
    }
}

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

fun ByteArrayDataOutput.writeVarInt(value: Int) {
    var value = value
    do {
        var part = value and 0x7F

        // ushr makes negative values terminate. For example, 300 writes 0xAC (low bits 0x2C plus
        // the continuation bit) and then 0x02, and any negative value takes five bytes.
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
        // With the default of 5, a sixth byte is read and merged before this check rejects it.
        if (bytes > maxBytes) {
            throw RuntimeException("VarInt too big")
        }
        if (0x80 != current.toInt() and 0x80) {
            break
        }
    }

    return out
}
