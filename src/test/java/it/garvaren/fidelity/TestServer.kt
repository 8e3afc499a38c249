package it.garvaren.fidelity

import ShopServer
import it.garvaren.fidelity.data.remote.ApiClient
import java.nio.file.Path

/** Starts the shop server's stand-in from stubs/ once on 127.0.0.1 and points the app at it. */
object TestServer {
    val url: String by lazy {
        val stub = ShopServer(Path.of("stubs/shop-data.txt")).start(0)
        "http://127.0.0.1:${stub.port()}/".also { System.setProperty(ApiClient.SERVER_URL_PROPERTY, it) }
    }
}
