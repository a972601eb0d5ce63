import io.github.albenor.shotokonoko.Shotokonoko
import io.github.albenor.shotokonoko.listener.listen
import io.github.albenor.shotokonoko.pluginmessage.*
import kotlinx.coroutines.*
import net.md_5.bungee.api.connection.*
import net.md_5.bungee.api.event.*

fun main(args: Array<String>) = runBlocking {
    Shotokonoko.plugin = StandInProxy.plugin
    val player = StandInConnection(ProxiedPlayer::class.java, "Alex").connection
    val server = StandInConnection(Server::class.java, "lobby").connection
    val channel = MessageChannel("example:number")
    PluginMessageUtil.listen(channel) { input, to ->
        val value = input.readVarInt()
        println("${to.name} got $value from $server")
        to.send(channel) { writeVarInt(value) }
    }
    val pluginManager = StandInProxy.pluginManager
    for (arg in args) pluginManager.callEvent(PluginMessageEvent(server, player, channel.channel, PluginMessageUtil.bytes { writeVarInt(arg.toInt()) }))
    // runBlocking runs this only once listen below suspends, and listen registers its listeners
    // before suspending, so the chat event is seen.
    launch { pluginManager.callEvent(ChatEvent(player, server, "hello")) }
    println("${player.name} said: ${player.listen<ChatEvent>().getOrThrow().message}")
}
