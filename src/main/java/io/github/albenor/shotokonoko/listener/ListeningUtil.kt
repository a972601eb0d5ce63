/*
 * Turns proxy events into suspending one-shot waits and into flows. register builds a Listener
 * subclass at runtime whose one handler takes exactly the requested class, and registers it
 * through Shotokonoko.plugin. await hands a CompletableDeferred to the listeners it creates and
 * removes them once that deferred ends. listenEvents leaves its listener registered for good.
 */
package io.github.albenor.shotokonoko.listener

import io.github.albenor.shotokonoko.Shotokonoko
import io.github.albenor.shotokonoko.listener.exception.PlayerQuitException

import java.lang.reflect.Modifier

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import net.bytebuddy.ByteBuddy
import net.bytebuddy.description.annotation.AnnotationDescription
import net.bytebuddy.implementation.InvocationHandlerAdapter

import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.event.TargetedEvent
import net.md_5.bungee.api.plugin.Cancellable
import net.md_5.bungee.api.plugin.Event
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler
import net.md_5.bungee.event.EventPriority

object ListeningUtil {
    /**
     * Races the event against the player's disconnect, so a quit yields a failed Result holding
     * PlayerQuitException rather than a thrown exception.
     */
    suspend fun <T: Event> listener(
        player: ProxiedPlayer,
        clazz: Class<T>,
        priority: Byte,
        ignoreCancelled: Boolean,
        filter: (T) -> Boolean
    ): Result<T> = await { result -> listOf(
        register(clazz, priority, ignoreCancelled) { event ->
            val owner = (event as? TargetedEvent)?.sender ?: event.javaClass.methods.find { it.name == "getPlayer" }?.invoke(event)
            // The filter runs only for this player's events; matches after the first are ignored
            // because complete does nothing once the deferred is done.
            if (owner == player && filter(event)) result.complete(Result.success(event))
        },
        register(PlayerDisconnectEvent::class.java, priority, false) {
            // Disconnects are heard even when cancelled, whatever ignoreCancelled was asked.
            if (it.player == player) result.complete(Result.failure(PlayerQuitException()))
        }
    ) }
    suspend fun <T: Event> listener(clazz: Class<T>, priority: Byte, ignoreCancelled: Boolean, filter: (T) -> Boolean): T =
        await { result -> listOf(register(clazz, priority, ignoreCancelled) { if (filter(it)) result.complete(it) }) }
    fun <T: Event> listenEvents(clazz: Class<T>, priority: Byte, ignoreCancelled: Boolean): SharedFlow<T> =
        MutableSharedFlow<T>(extraBufferCapacity = Int.MAX_VALUE).also { flow -> register(clazz, priority, ignoreCancelled) { flow.tryEmit(it) } }

    private suspend fun <R> await(listeners: (CompletableDeferred<R>) -> List<Listener>): R = CompletableDeferred<R>().run {
        val registered = listeners(this)
        // Fires on completion and on cancellation alike.
        invokeOnCompletion { registered.forEach(Shotokonoko.plugin.proxy.pluginManager::unregisterListener) }
        // If the waiting coroutine is cancelled, cancel ends the deferred and so triggers the
        // unregistering; after normal completion it does nothing.
        try { await() } finally { cancel() }
    }

    // The event bus calls a handler only for its parameter's exact class.
    private fun <T: Event> register(clazz: Class<T>, priority: Byte, ignoreCancelled: Boolean, block: (T) -> Unit): Listener =
        ByteBuddy().subclass(Listener::class.java)
            .defineMethod("on", Void.TYPE, Modifier.PUBLIC).withParameters(clazz).intercept(InvocationHandlerAdapter.of { _, _, args ->
                val event = clazz.cast(args[0])
                // Events that are not Cancellable always reach block.
                if (!ignoreCancelled || (event as? Cancellable)?.isCancelled != true) block(event)
            })
            .annotateMethod(AnnotationDescription.Builder.ofType(EventHandler::class.java).define("priority", priority).build())
            .make().load(ListeningUtil::class.java.classLoader).loaded.getConstructor().newInstance()
            .also { Shotokonoko.plugin.proxy.pluginManager.registerListener(Shotokonoko.plugin, it) }
}

suspend inline fun <reified T: Event> ProxiedPlayer.listen(
    priority: Byte = EventPriority.NORMAL,
    ignoreCancelled: Boolean = false,
    noinline filter: (T) -> Boolean = { true }
): Result<T> {
    return ListeningUtil.listener(this, T::class.java, priority, ignoreCancelled, filter)
}
suspend inline fun <reified T: Event> listen(
    priority: Byte = EventPriority.NORMAL,
    ignoreCancelled: Boolean = false,
    noinline filter: (T) -> Boolean = { true }
): T {
    return ListeningUtil.listener(T::class.java, priority, ignoreCancelled, filter)
}
/**
 * Each call registers another listener that stays for the rest of the run.
 */
inline fun <reified T: Event> events(
    priority: Byte = EventPriority.NORMAL,
    ignoreCancelled: Boolean = false,
): SharedFlow<T> {
    return ListeningUtil.listenEvents(T::class.java, priority, ignoreCancelled)
}
