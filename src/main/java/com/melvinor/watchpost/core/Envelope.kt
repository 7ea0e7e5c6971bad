/*
 * Packs payloads into a versioned JSON envelope and opens them again. Invites carry their payload
 * as plain base64. Packages encrypt the payload once under AES-GCM with a random 32-byte content
 * key, then wrap that key separately for each recipient installation through an ephemeral X25519
 * exchange and HKDF-SHA256. Both layers bind the lowercased id and the kind as associated data, so
 * open must rebuild exactly the bytes that seal used.
 */
package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
object Envelope {
    /**
     * Open refuses any envelope whose v is higher than this, and reads equal or lower ones.
     */
    const val VERSION = 1
    const val MAX_RECIPIENTS = 16
    const val MAX_SIZE = 1_048_576
    private const val TAG = 16
    private const val NONCE = 12
    private val wrapInfo = "Watchpost envelope v1 wrap".encodeToByteArray()

    // region wire codec

    private fun encode(ct: String, id: String, keys: List<JSONValue>?, kind: EnvelopeKind, n: String?): ByteArray {
        val json = JSONValue.compact("ct" to ct, "id" to id, "keys" to keys, "kind" to kind.raw, "n" to n, "v" to VERSION)
        val data = json.sortedString.encodeToByteArray()
        if (data.size > MAX_SIZE) throw EnvelopeError.TooLarge
        return data
    }

    private fun isWire(json: JSONValue): Boolean =
        json["ct"]?.string != null && json["id"]?.string != null && json["kind"]?.string != null && json["v"]?.int != null

    /**
     * The zero byte separates id from kind so the two fields cannot run together; for example, id
     * "ab" and kind "package" give "WPE1ab", then 0, then "package".
     */
    private fun aad(id: String, kind: EnvelopeKind): ByteArray =
        "WPE1".encodeToByteArray() + id.encodeToByteArray() + byteArrayOf(0) + kind.raw.encodeToByteArray()

    // endregion

    // region seal and open

    /** The invite payload travels as plain base64, without encryption. */
    fun invite(id: String, payload: ByteArray): ByteArray =
        encode(Base64.encode(payload), id.lowercase(), null, EnvelopeKind.Invite, null)

    fun seal(id: String, payload: ByteArray, to: List<ByteArray>): ByteArray {
        if (to.isEmpty()) throw EnvelopeError.NoRecipients
        if (to.size > MAX_RECIPIENTS) throw EnvelopeError.TooManyRecipients
        val lowerId = id.lowercase()
        val aad = aad(lowerId, EnvelopeKind.Package)
        // Each envelope gets a fresh content key, so the body is sealed once and only this key is
        // repeated per recipient.
        val cek = PlatformRandom.bytes(32)
        val body = PlatformCipher.aesGCMSeal(cek, payload, aad)
        val keys = to.map { installation ->
            if (installation.size != 32) throw EnvelopeError.Damaged
            val ephemeralPrivate = PlatformRandom.bytes(32)
            val ephemeralPublic = X25519.publicKey(ephemeralPrivate)
            val shared = X25519.sharedSecret(ephemeralPrivate, installation)
            // X25519 yields an all-zero secret for small-order public keys, so such a recipient is
            // refused.
            if (shared.all { it == 0.toByte() }) throw EnvelopeError.Damaged
            // The salt is the ephemeral public key followed by the recipient public key, and open
            // must concatenate them in this same order.
            val wrapKey = HKDF.sha256(shared, ephemeralPublic + installation, wrapInfo, 32)
            // Appending the recipient's id bytes ties each wrapped key to that one installation.
            val wrapped = PlatformCipher.aesGCMSeal(wrapKey, cek, aad + InstallationKey.idBytes(installation))
            JSONValue.obj(
                "ct" to Base64.encode(wrapped.copyOfRange(NONCE, wrapped.size)),
                "epk" to Base64.encode(ephemeralPublic),
                "n" to Base64.encode(wrapped.copyOf(NONCE)),
                "to" to InstallationKey.id(installation)
            )
        }
        return encode(
            ct = Base64.encode(body.copyOfRange(NONCE, body.size)),
            id = lowerId,
            keys = keys,
            kind = EnvelopeKind.Package,
            n = Base64.encode(body.copyOf(NONCE))
        )
    }

    /** Who the package is for, read without opening it. */
    fun recipients(of: ByteArray): List<String> {
        // Data that does not parse or lacks the wire fields yields an empty list rather than an
        // error, and invites carry no keys, so they give none too.
        val json = JSONValue.parse(of)?.takeIf { isWire(it) } ?: return emptyList()
        val keys = json["keys"]?.array ?: return emptyList()
        return keys.mapNotNull { it["to"]?.string }
    }

    fun open(data: ByteArray, key: InstallationKey? = null): OpenedEnvelope {
        if (data.size > MAX_SIZE) throw EnvelopeError.TooLarge
        val json = JSONValue.parse(data)?.takeIf { isWire(it) } ?: throw EnvelopeError.NotAnEnvelope
        val id = json["id"]!!.uuid ?: throw EnvelopeError.NotAnEnvelope
        val kind = EnvelopeKind.of(json["kind"]!!.string!!) ?: throw EnvelopeError.NotAnEnvelope
        if (json["v"]!!.int!! > VERSION) throw EnvelopeError.NewerVersion
        val ct = base64(json["ct"]!!.string!!) ?: throw EnvelopeError.Damaged
        // This is built from the id text as stored, which seal already lowercased, so it matches
        // the associated data used when sealing.
        val aad = aad(json["id"]!!.string!!, kind)
        when (kind) {
            // Invites are not encrypted, so the decoded ct is the payload and any key passed in is
            // ignored.
            EnvelopeKind.Invite ->
                return OpenedEnvelope(id, kind, ct)

            EnvelopeKind.Package -> {
                key ?: throw EnvelopeError.NeedsKey
                // The first entry whose to equals this key's id is used, and any later duplicates
                // are ignored.
                val entry = (json["keys"]?.array ?: emptyList()).firstOrNull { it["to"]?.string == key.id }
                    ?: throw EnvelopeError.NotForThisInstallation
                val epk = entry["epk"]?.string?.let { base64(it) }?.takeIf { it.size == 32 } ?: throw EnvelopeError.Damaged
                val wrapNonce = entry["n"]?.string?.let { base64(it) }?.takeIf { it.size == NONCE } ?: throw EnvelopeError.Damaged
                val wrapTag = entry["ct"]?.string?.let { base64(it) }?.takeIf { it.size > TAG } ?: throw EnvelopeError.Damaged
                val bodyNonce = json["n"]?.string?.let { base64(it) }?.takeIf { it.size == NONCE } ?: throw EnvelopeError.Damaged
                if (ct.size < TAG) throw EnvelopeError.Damaged
                val shared = X25519.sharedSecret(key.privateKey, epk)
                if (shared.all { it == 0.toByte() }) throw EnvelopeError.Damaged
                val wrapKey = HKDF.sha256(shared, epk + key.publicKey, wrapInfo, 32)
                // A wrong key or an altered field makes this open return null, which is reported
                // as Damaged.
                val cek = PlatformCipher.aesGCMOpen(wrapKey, wrapNonce + wrapTag, aad + InstallationKey.idBytes(key.publicKey))
                    ?: throw EnvelopeError.Damaged
                val plain = PlatformCipher.aesGCMOpen(cek, bodyNonce + ct, aad)
                    ?: throw EnvelopeError.Damaged
                return OpenedEnvelope(id, kind, plain)
            }
        }
    }

    /**
     * Every decoding failure becomes null, and the callers turn that into Damaged.
     */
    private fun base64(text: String): ByteArray? = try {
        Base64.decode(text)
    } catch (e: Throwable) {
        null
    }

    // endregion

    // region payloads

    fun payloadData(payload: InvitePayload): ByteArray = payload.json.sortedString.encodeToByteArray()
    fun payloadData(payload: PackagePayload): ByteArray = payload.json.sortedString.encodeToByteArray()

    /**
     * Bytes that do not parse, or that InvitePayload.of maps to null, both surface as Damaged.
     */
    fun invitePayload(from: ByteArray): InvitePayload =
        JSONValue.parse(from)?.let(InvitePayload::of) ?: throw EnvelopeError.Damaged

    fun packagePayload(from: ByteArray): PackagePayload =
        JSONValue.parse(from)?.let(PackagePayload::of) ?: throw EnvelopeError.Damaged

    // endregion
}
