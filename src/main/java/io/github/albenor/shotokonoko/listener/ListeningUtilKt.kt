package io.github.albenor.shotokonoko.listener

import kotlinx.coroutines.flow.SharedFlow

import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.plugin.Event

/**
 * The reified T passes the event class to ListeningUtil; filter is noinline because it is handed
 * on as a value rather than inlined.
 */
suspend inline fun <reified T: Event> ProxiedPlayer.listen(
    priority: Byte = 0,
    ignoreCancelled: Boolean = false,
    noinline filter: (T) -> Boolean = { true }
): Result<T> {
    return ListeningUtil.listener(this, T::class.java, priority, ignoreCancelled, filter)
}
suspend inline fun <reified T: Event> listen(
    priority: Byte = 0,
    ignoreCancelled: Boolean = false,
    noinline filter: (T) -> Boolean = { true }
): T {
    return ListeningUtil.listener(T::class.java, priority, ignoreCancelled, filter)
}
/**
 * Same class lookup as listen, but returns a flow of every matching event instead of one.
 */
inline fun <reified T: Event> events(
    priority: Byte = 0,
    ignoreCancelled: Boolean = false,
): SharedFlow<T> {
    return ListeningUtil.listenEvents(T::class.java, priority, ignoreCancelled)
}
