// Stand-in for the BungeeCord proxy (not served here); members that nothing calls throw.
import java.util.logging.Logger
import net.bytebuddy.ByteBuddy
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.plugin.*

fun <T> standIn(type: Class<T>, answer: (String, Array<out Any?>) -> Any?): T = ByteBuddy().subclass(type)
    .method { it.isAbstract || it.name == "toString" }
    .intercept(InvocationHandlerAdapter.of { _, method, args ->
        answer(method.name, args.orEmpty()) ?: throw UnsupportedOperationException(method.name)
    }).make().load(type.classLoader).loaded.getConstructor().newInstance()

object StandInProxy {
    val channels = mutableSetOf<String>()
    val proxy: ProxyServer = standIn(ProxyServer::class.java) { name, args ->
        when (name) {
            "getPluginManager" -> pluginManager
            "registerChannel" -> channels.add(args[0] as String)
            "getLogger" -> Logger.getGlobal()
            else -> null
        }
    }
    val pluginManager = PluginManager(proxy)
    val plugin = object : Plugin(proxy, PluginDescription()) {
        override fun getProxy() = StandInProxy.proxy
    }
    init { ProxyServer.setInstance(proxy) }
}

class StandInConnection<T>(type: Class<T>, name: String) {
    val sent = mutableListOf<Pair<String, List<Byte>>>()
    /**
     * sendData here only records the channel and bytes in sent, unlike a real BungeeCord
     * connection, which transmits them.
     */
    val connection: T = standIn(type) { method, args ->
        when (method) {
            "getName", "toString" -> name
            "sendData" -> sent.add(args[0] as String to (args[1] as ByteArray).toList())
            else -> null
        }
    }
}
