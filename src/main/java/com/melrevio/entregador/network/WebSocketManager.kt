/*
 * Keeps one process-wide OkHttp WebSocket to a Pusher-protocol server, subscribes the driver's
 * private channels and turns incoming order events into LiveData values. connect stores the token
 * and channel names, then opens the socket. The server's connection_established message supplies a
 * socket id; each channel is then signed through an HTTP POST and subscribed. Later events go
 * through handleMessage. Closing or failure posts a state and schedules a reopen with a doubling
 * delay until disconnect clears shouldReconnect. Every state change goes through postValue, so a
 * read of value may not yet show the latest post.
 */
package com.melrevio.entregador.network

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * WebSocket Manager usando OkHttp WebSocket — Laravel Reverb/Pusher protocol.
 * Single-instance, thread-safe.
 *
 * Subscribe: {"event":"pusher:subscribe","data":{"channel":"private-driver.X","auth":"key:signature"}}
 *
 * Canais:
 *   - driverChannel: private-driver.{id}
 *   - storeChannel:  private-store.{sid}.drivers (apenas se storeId > 0)
 */
class WebSocketManager private constructor(private val client: OkHttpClient) {

    companion object {
        private const val TAG = "WebSocketManager"
        private const val REVERB_APP_KEY = "YOUR_REVERB_APP_KEY"
        private const val WS_URL = "wss://delivery.example/app/$REVERB_APP_KEY"
        private const val AUTH_URL = "${ApiService.BASE_URL}/api/broadcasting/auth"
        private const val MAX_RECONNECT_DELAY_MS = 30_000L
        private const val INITIAL_RECONNECT_DELAY_MS = 1_000L

        @Volatile private var instance: WebSocketManager? = null

        /**
         * Double-checked locking. Only the first call's client is used; the client passed on later
         * calls is ignored.
         */
        fun getInstance(client: OkHttpClient): WebSocketManager =
            instance ?: synchronized(this) {
                instance ?: WebSocketManager(client).also { instance = it }
            }
    }

    /**
     * FAILED is posted only by onFailure. CONNECTED is posted both on socket open and on
     * connection_established.
     */
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    private val gson = Gson()
    private var webSocket: WebSocket? = null
    @Volatile private var shouldReconnect = false
    /**
     * Starts at 1000 ms and doubles after each scheduled reconnect, capped at 30000 ms: 1s, 2s,
     * 4s, 8s, 16s, 30s, 30s… onOpen resets it to 1000 ms.
     */
    private var reconnectDelay = INITIAL_RECONNECT_DELAY_MS
    private var bearerToken: String? = null
    /**
     * Set by connection_established. Until then channelAuth sends an empty socket_id.
     */
    private var socketId: String? = null
    private var reconnectFuture: ScheduledFuture<*>? = null
    /**
     * Runs only the delayed openConnection tasks from scheduleReconnect.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    // Canais inscritos ao abrir a conexão
    private var driverChannel: String? = null   // private-driver.{id}
    /**
     * Kept in fields so that each reconnection resubscribes the same channels when the new socket
     * is established.
     */
    private var storeChannel: String? = null     // private-store.{sid}.drivers

    private val _connectionState = MutableLiveData(ConnectionState.DISCONNECTED)
    val connectionState: LiveData<ConnectionState> = _connectionState

    /**
     * Filled through postValue from socket threads. Two events posted before the main thread runs
     * can reach observers as only the last one.
     */
    private val _newOrderEvent = MutableLiveData<Int>()          // orderId on new.order
    val newOrderEvent: LiveData<Int> = _newOrderEvent

    private val _orderAcceptedEvent = MutableLiveData<Int>()     // orderId when order was accepted by driver
    val orderAcceptedEvent: LiveData<Int> = _orderAcceptedEvent

    /**
     * Conecta ao Reverb via WebSocket OkHttp e inscreve nos canais.
     *
     * @param token Bearer que pede ao servidor a assinatura ("auth") de cada canal
     * @param driverId ID do entregador (private-driver.{id})
     * @param storeId  ID da loja (opcional) — canal private-store.{sid}.drivers,
     *                 ignorado se null ou <= 0
     */
    fun connect(token: String? = null, driverId: Int? = null, storeId: Int? = null) {
        // With a null token, subscriptions are sent without an auth field.
        bearerToken = token
        // Se storeId for null ou <= 0, NÃO registrar canal da loja.
        driverChannel = driverId?.let { "private-driver.$it" }
        // For example, storeId 7 gives "private-store.7.drivers", while 0, -3 or null give no
        // store channel.
        storeChannel  = storeId?.takeIf { it > 0 }?.let { "private-store.$it.drivers" }
        shouldReconnect = true
        // If CONNECTING is already the applied state, no socket is opened. The channels set above
        // are still read when that pending socket is established.
        openConnection()
    }

    @Synchronized
    fun disconnect() {
        // Cleared first, so the close callbacks triggered below find it false and schedule no
        // reopen.
        shouldReconnect = false
        // cancel(false) stops a pending reopen but does not interrupt one that is already running.
        reconnectFuture?.cancel(false)
        webSocket?.close(1000, "Driver going offline")
        webSocket = null
        _connectionState.postValue(ConnectionState.DISCONNECTED)
    }

    fun sendLocation(lat: Double, lng: Double, driverId: Int) {
        // Locations are dropped silently unless CONNECTED is the applied LiveData value.
        if (_connectionState.value != ConnectionState.CONNECTED) return
        val msg = JsonObject().apply {
            addProperty("event", "client-location")
            // The channel is built from the driverId argument, not from the driverChannel field.
            addProperty("channel", "private-driver.$driverId")
            val dataObj = JsonObject()
            dataObj.addProperty("lat", lat)
            dataObj.addProperty("lng", lng)
            dataObj.addProperty("driver_id", driverId)
            this.add("data", dataObj)
        }
        webSocket?.send(gson.toJson(msg))
    }

    fun isConnected(): Boolean = _connectionState.value == ConnectionState.CONNECTED

    private fun openConnection() {
        // Guards against opening a second socket while one attempt is pending.
        if (_connectionState.value == ConnectionState.CONNECTING) return
        _connectionState.postValue(ConnectionState.CONNECTING)

        val request = Request.Builder()
            .url(WS_URL)
            .header("Origin", "https://delivery.example")
            .build()

        // These callbacks run on OkHttp threads, not the main thread, which is why every state
        // update uses postValue.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected to Reverb")
                // A successful open restarts the backoff, so the next drop waits 1 s again.
                reconnectDelay = INITIAL_RECONNECT_DELAY_MS
                _connectionState.postValue(ConnectionState.CONNECTED)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "WS message: $text")
                handleMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                handleMessage(bytes.utf8())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code $reason")
                // Answers the server's close with a normal code. If onClosed follows,
                // scheduleReconnect cancels the pending task first, leaving one reopen queued.
                webSocket.close(1000, null)
                _connectionState.postValue(ConnectionState.DISCONNECTED)
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code $reason")
                _connectionState.postValue(ConnectionState.DISCONNECTED)
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                _connectionState.postValue(ConnectionState.FAILED)
                scheduleReconnect()
            }
        })
    }

    private fun subscribeToChannel(ws: WebSocket, channel: String) {
        val subscribeMsg = JsonObject().apply {
            addProperty("event", "pusher:subscribe")
            val dataObj = JsonObject()
            dataObj.addProperty("channel", channel)
            // channelAuth blocks on an HTTP call on the thread delivering this message. If it
            // throws, handleMessage's catch logs the error and the remaining subscriptions are not
            // sent.
            bearerToken?.let { dataObj.addProperty("auth", channelAuth(it, channel)) }
            this.add("data", dataObj)
        }
        ws.send(gson.toJson(subscribeMsg))
        Log.d(TAG, "Subscribed to channel: $channel")
    }

    /**
     * A private channel takes the "key:signature" that the API signs for this socket and channel;
     * the bearer token only authorizes that request.
     */
    private fun channelAuth(token: String, channel: String): String? {
        // Posts socket_id and channel_name as form fields and reads the "auth" string from the
        // JSON reply.
        val request = Request.Builder()
            .url(AUTH_URL)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(FormBody.Builder().add("socket_id", socketId.orEmpty()).add("channel_name", channel).build())
            .build()
        // use closes the response. A null body gives a null result; a body that is not JSON throws
        // to the caller.
        return client.newCall(request).execute().use { response ->
            gson.fromJson(response.body?.string(), JsonObject::class.java)?.get("auth")?.asString
        }
    }

    private fun handleMessage(text: String) {
        try {
            val msg = gson.fromJson(text, JsonObject::class.java)
            // Messages with no event are ignored, and unknown events fall through the when without
            // effect.
            val event = msg.get("event")?.asString ?: return

            when (event) {
                "pusher:ping" -> {
                    val pong = JsonObject().apply { addProperty("event", "pusher:pong") }
                    // Answers the server's ping so the server keeps the connection open.
                    webSocket?.send(gson.toJson(pong))
                }
                "pusher:connection_established" -> {
                    Log.d(TAG, "Reverb connection established")
                    _connectionState.postValue(ConnectionState.CONNECTED)
                    // Channels are signed for this socket id, so they are subscribed once it is
                    // known: driver channel first, then store channel.
                    socketId = parseData(msg)?.get("socket_id")?.asString
                    // Uses the current webSocket field rather than the socket passed to the
                    // callback.
                    webSocket?.let { ws ->
                        driverChannel?.let { subscribeToChannel(ws, it) }
                        storeChannel?.let { subscribeToChannel(ws, it) }
                    }
                }
                "App\\Events\\NewOrderAssigned",
                "new.order",
                "driver.new_order" -> {
                    // data can come as an object or as a JSON string. For example, data
                    // "{\"order_id\":42}" posts 42.
                    val data = parseData(msg)
                    val orderId = if (data != null) {
                        // order_id is preferred and orderId is the fallback. With neither present,
                        // nothing is posted.
                        data.get("order_id")?.asInt ?: data.get("orderId")?.asInt ?: return
                    } else return
                    _newOrderEvent.postValue(orderId)
                }
                "App\\Events\\OrderAccepted",
                "order.accepted" -> {
                    val data = parseData(msg)
                    // Unlike new orders, a missing id here still posts, with the value 0.
                    val orderId = data?.get("order_id")?.asInt
                        ?: data?.get("orderId")?.asInt ?: 0
                    _orderAcceptedEvent.postValue(orderId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing WS message: ${e.message}")
        }
    }

    /**
     * Pusher-style servers may send data as a JSON-encoded string. A string that does not parse,
     * or data that is an array, gives null.
     */
    private fun parseData(obj: JsonObject): JsonObject? {
        val dataElement = obj.get("data") ?: return null
        return when {
            dataElement.isJsonObject -> dataElement.asJsonObject
            dataElement.isJsonPrimitive -> try {
                gson.fromJson(dataElement.asString, JsonObject::class.java)
            } catch (_: Exception) { null }
            else -> null
        }
    }

    @Synchronized
    private fun scheduleReconnect() {
        // After disconnect, close and failure callbacks end here without rescheduling.
        if (!shouldReconnect) return
        reconnectFuture?.cancel(false)
        Log.d(TAG, "Scheduling reconnect in ${reconnectDelay}ms")
        reconnectFuture = scheduler.schedule({
            openConnection()
        }, reconnectDelay, TimeUnit.MILLISECONDS)
        // Doubled after scheduling, so the task above waits the old value. For example, 4000 ms is
        // used now and the next delay is 8000 ms.
        reconnectDelay = minOf(reconnectDelay * 2, MAX_RECONNECT_DELAY_MS)
    }
}
