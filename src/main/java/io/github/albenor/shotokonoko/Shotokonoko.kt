/*
 * Holds the plugin that listener registration reads; set it before any listening call.
 */
package io.github.albenor.shotokonoko

import net.md_5.bungee.api.plugin.Plugin

object Shotokonoko {
    lateinit var plugin: Plugin
}
