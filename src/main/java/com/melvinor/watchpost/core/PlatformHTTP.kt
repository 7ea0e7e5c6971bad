/*
 * Sends one HTTP request per call and returns the status code with the whole response body as a
 * PostReply; post and get both go through request, and get passes a null body. The connection is
 * configured, written and read, and the finally block disconnects it on every path, so no
 * connection outlives a call.
 */
package com.melvinor.watchpost.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException

/**
 * Plain HttpURLConnection requests. Redirects and caching are disabled, and any
 * transport failure is reported as [TCPError.Failed].
 */
internal object PlatformHTTP {
  @Throws(TCPError::class)
  fun post(
    url: String,
    headers: Map<String, String>,
    body: ByteArray,
    timeoutMillis: Int,
  ): PostReply = request("POST", url, headers, body, timeoutMillis)

  @Throws(TCPError::class)
  fun get(
    url: String,
    headers: Map<String, String>,
    timeoutMillis: Int,
  ): PostReply = request("GET", url, headers, null, timeoutMillis)

  @Throws(TCPError::class)
  fun request(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: ByteArray?,
    timeoutMillis: Int,
  ): PostReply {
    val connection =
      try {
        URL(url).openConnection() as HttpURLConnection
      } catch (error: IOException) {
        // Failures while parsing or opening the URL happen before the try block, so they are
        // converted here and there is nothing to disconnect.
        throw TCPError.Failed(error.message ?: "bad address")
      }
    try {
      connection.requestMethod = method
      connection.connectTimeout = timeoutMillis
      connection.readTimeout = timeoutMillis
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      for ((name, value) in headers) connection.setRequestProperty(name, value)
      if (body != null) {
        connection.doOutput = true
        // Fixed-length streaming sends a Content-Length header instead of buffering the whole body
        // inside the connection.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
      }

      val status = connection.responseCode
      // For statuses of 400 and above the body comes from errorStream, because inputStream throws
      // for them; errorStream can be null, which yields an empty body.
      val stream = if (status >= 400) connection.errorStream else connection.inputStream
      val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
      return PostReply(status, bytes)
    } catch (error: IOException) {
      // Security failures below are reported the same way as I/O failures.
      throw TCPError.Failed(error.message ?: error::class.simpleName ?: "")
    } catch (error: GeneralSecurityException) {
      throw TCPError.Failed(error.message ?: error::class.simpleName ?: "")
    } finally {
      connection.disconnect()
    }
  }
}
