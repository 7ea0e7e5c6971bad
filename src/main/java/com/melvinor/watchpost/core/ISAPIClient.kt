/*
 * Sends ISAPI requests to a device, either through a direct authenticated HTTP client or through a
 * Relay, and returns the replies as XMLTree values or raw bytes. The get, post, put and delete
 * calls parse the reply as XML, while download and text return it unparsed. All of them go through
 * send. On the direct path, each request is first admitted by the shared ConnectionBudget, then
 * reported back to it as failed or succeeded, and logged to the DeviceJournal. Relayed replies
 * carry no HTTP status, so checkRelayed judges them by their body instead.
 */
package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException

class ISAPIClient {

    val host: String
    val port: Int

    /**
     * Exactly one of direct and relay is non-null, depending on which constructor ran, and send
     * chooses its path by checking relay.
     */
    private val direct: HTTPClient?
    private val relay: Relay?

    internal val http: HTTPClient
        get() = direct ?: throw ISAPIError.NotSupported("/ISAPI/Event/notification/alertStream")

    // Carries ISAPI requests over another transport instead of a direct HTTP connection.
    fun interface Relay {
        suspend fun send(method: String, path: String, body: String): ByteArray
    }

    constructor(host: String, port: Int, user: String, password: String) {
        this.host = host
        this.port = port
        this.direct = HTTPClient(host, port, user, password)
        this.relay = null
    }

    internal constructor(name: String, relay: Relay) {
        this.host = name
        this.port = 0
        this.direct = null
        this.relay = relay
    }

    suspend fun get(path: String): XMLTree = request("GET", path, body = null)

    suspend fun post(path: String, xml: String): XMLTree = request("POST", path, body = xml)

    suspend fun put (path: String, xml: String): XMLTree = request("PUT", path, body = xml)

    suspend fun delete(path: String): XMLTree = request("DELETE", path, body = null)

    suspend fun download(path: String): ByteArray = send("GET", path, body = null)

    suspend fun text(path: String): String = send("GET", path, body = null).decodeToString()

    private suspend fun request(method: String, path: String, body: String?): XMLTree {
        val payload = send(method, path, body)
        // A body that XMLTree cannot parse becomes BadResponse, even when the status was 200.
        return XMLTree.parse(payload) ?: throw ISAPIError.BadResponse(path)
    }

    private suspend fun send(method: String, path: String, body: String?): ByteArray {
        val relayClient = relay
        if (relayClient != null) {
            // A null body is passed to the relay as an empty string.
            val data = relayClient.send(method, path, body ?: "")
            if (CoreDebug.enabled) println("[isapi] relayed $method ${path.substringBefore('?')} → ${data.size} B")
            checkRelayed(data, path)
            return data
        }

        val budget = ConnectionBudget.shared
        budget.admit(host)
        val response = try {
            http.request(
                method,
                path,
                headers = if (body == null) emptyList()
                else listOf("Content-Type" to "application/xml; charset=\"UTF-8\""),
                body = body?.encodeToByteArray(),
            )
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Cancellation is rethrown before this catch, so it is never counted as a device
            // failure in the budget.
            budget.failed(host, e); throw e
        }
        DeviceJournal.shared.log(host, "isapi $method ${path.substringBefore('?')} → ${response.status}, ${response.body.size} B")
        if (CoreDebug.enabled) println("[isapi] $method ${path.substringBefore('?')} → ${response.status}, ${response.body.size} B")

        // 401: authentication failed
        if (response.status == 401) {
            budget.failed(host, ISAPIError.Unauthorized()); throw ISAPIError.Unauthorized()
        }
        // Any other status means the device answered
        budget.succeeded(host)
        
        if (response.status != 200) {
            val xml = XMLTree.parse(response.body)
            val sub = xml?.text("subStatusCode") ?: ""
            if (CoreDebug.enabled) println("[isapi]   refused: $sub")
            // For example, a 403 whose body has subStatusCode notSupport becomes NotSupported,
            // while a 403 with no subStatusCode becomes Http(403, path).
            if (response.status == 404
                || response.status == 501
                || sub == "notSupport") {
                throw ISAPIError.NotSupported(path)
            }
            throw if (sub.isEmpty()) ISAPIError.Http(response.status, path)
            else ISAPIError.Rejected(sub, path)
        }
        return response.body
    }

    fun close() {
        direct?.close()
    }

    companion object {
        // Relayed responses have no HTTP status; failures are read from a ResponseStatus body.
        internal fun checkRelayed(data: ByteArray, path: String) {
            // A body is returned as data when it is 2048 bytes or more, cannot be parsed, has
            // another root element, or lacks a statusCode. A statusCode of 1 or 7 also passes, and
            // any other code throws.
            if (data.size >= 2048) return
            val xml = XMLTree.parse(data) ?: return
            if (xml.name != "ResponseStatus") return
            val code = xml.text("statusCode") ?: return
            if (code == "1" || code == "7") return
            val sub = xml.text("subStatusCode") ?: ""
            if (sub == "notSupport") throw ISAPIError.NotSupported(path)
            throw if (sub.isEmpty()) ISAPIError.BadResponse(path)
            else ISAPIError.Rejected(sub, path)
        }
    }
}
