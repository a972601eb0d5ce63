/*
 * Holds a plugin-message channel name. Registering incoming handling declares that channel on the
 * proxy and subscribes the listener under the plugin.
 */
package io.github.albenor.shotokonoko.pluginmessage

import io.github.albenor.shotokonoko.Shotokonoko

import net.md_5.bungee.api.plugin.Listener

data class MessageChannel(val channel: String) {
    fun registerIncoming(listener: Listener) {
        Shotokonoko.plugin.proxy.registerChannel(channel)
        Shotokonoko.plugin.proxy.pluginManager.registerListener(Shotokonoko.plugin, listener)
    }
}
