import com.google.common.io.ByteStreams
import io.github.albenor.shotokonoko.Shotokonoko
import io.github.albenor.shotokonoko.listener.*
import io.github.albenor.shotokonoko.listener.exception.PlayerQuitException
import io.github.albenor.shotokonoko.pluginmessage.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import net.md_5.bungee.api.connection.*
import net.md_5.bungee.api.event.*
import net.md_5.bungee.api.plugin.Event
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ShotokonokoTest {
    private val server = StandInConnection(Server::class.java, "lobby")
    private val player = StandInConnection(ProxiedPlayer::class.java, "Alex")
    private val alex = player.connection
    private val steve = StandInConnection(ProxiedPlayer::class.java, "Steve").connection

    init { Shotokonoko.plugin = StandInProxy.plugin }

    private fun call(event: Event) = StandInProxy.pluginManager.callEvent(event)
    private fun message(tag: String) = call(PluginMessageEvent(server.connection, alex, tag, tag.toByteArray()))
    private fun chat(from: ProxiedPlayer, text: String) =
        call(ChatEvent(from, server.connection, text).apply { isCancelled = text == "cancelled" })

    @Test
    fun varInts() {
        val data = PluginMessageUtil.bytes { writeVarInt(300); writeVarInt(-1) }
        // 300 gives 172 (low seven bits 44 plus the continuation bit, read as signed -84), then 2;
        // -1 takes four continued bytes of seven bits and a last byte holding the top four bits,
        // 15.
        assertEquals(listOf<Byte>(-84, 2, -1, -1, -1, -1, 15), data.toList())
        val input = ByteStreams.newDataInput(data)
        assertEquals(listOf(300, -1), listOf(input.readVarInt(), input.readVarInt()))
        // The test expects a limit of one byte to reject the two-byte 300.
        val tooBig = assertThrows(RuntimeException::class.java) { ByteStreams.newDataInput(data).readVarInt(1) }
        assertEquals("VarInt too big", tooBig.message)
    }

    @Test
    fun send() {
        val channel = MessageChannel("a:b")
        server.connection.send(channel) { writeVarInt(300) }
        alex.send(channel) { writeByte(7) }
        assertEquals(listOf("a:b" to listOf<Byte>(-84, 2), "a:b" to listOf<Byte>(7)), server.sent + player.sent)
    }

    @Test
    fun listenToMessages() {
        val got = mutableListOf<String>()
        PluginMessageUtil.listen(MessageChannel("a:all")) { input, to -> got.add(input.readLine() + to.name) }
        PluginMessageUtil.listenOnce(MessageChannel("a:once")) { input, to -> got.add(input.readLine() + to.name) }
        // Registering a listener also registers its channel with the proxy.
        assertTrue("a:all" in StandInProxy.channels)
        message("a:all")
        message("a:other")
        // The test expects a message sent by the player toward the server to be ignored.
        call(PluginMessageEvent(alex, server.connection, "a:all", byteArrayOf()))
        message("a:once")
        // Second delivery on a listenOnce channel is expected to be ignored.
        message("a:once")
        assertEquals(listOf("a:allAlex", "a:onceAlex"), got)
    }

    @Test
    fun playerListen() = runBlocking<Unit> {
        launch { chat(steve, "other"); chat(alex, "skip"); chat(alex, "hello") }
        // Steve's chat fails the owner check and "skip" fails the filter, so "hello" completes the
        // wait.
        assertEquals("hello", alex.listen<ChatEvent> { it.message != "skip" }.getOrThrow().message)
        launch { call(PlayerDisconnectEvent(steve)); call(PlayerDisconnectEvent(alex)) }
        // Steve's disconnect is ignored; Alex's ends the wait with a failure.
        assertInstanceOf(PlayerQuitException::class.java, alex.listen<ChatEvent>().exceptionOrNull())
    }

    @Test
    fun listenAndEvents() = runBlocking<Unit> {
        var seen = 0
        // The flow skips the cancelled chat, so it collects "one" and "two".
        val lines = async { events<ChatEvent>(ignoreCancelled = true).take(2).toList() }
        launch { chat(steve, "one"); chat(alex, "cancelled"); chat(alex, "two") }
        assertEquals("one", listen<ChatEvent> { seen++ == 0 }.message)
        assertEquals(listOf("one", "two"), lines.await().map { it.message })
        // listen unregisters after "one", so its filter ran exactly once.
        assertEquals(1, seen)
    }
}
