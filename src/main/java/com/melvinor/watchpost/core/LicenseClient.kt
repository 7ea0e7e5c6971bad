/*
 * Talks to the licensing server in two steps for every request. First [nonce] fetches a fresh
 * nonce. Then [send] stamps that nonce, the install's public key text and the app report into the
 * request, serialises it as sorted JSON and signs those exact bytes into the Watchpost-Signature
 * header. Public methods only choose the action, fill a few fields and pick one field out of the
 * parsed [Answer]; where that field is required and missing, they throw [LicenseRefused]. All
 * bytes move through [deliver], and [requestFile] builds the same kind of signed body offline with
 * no nonce.
 */
package com.melvinor.watchpost.core

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.withContext

/**
 * Watchpost's client for the licensing protocol: every request carries a fresh nonce and the
 * install's signature over the body exactly as sent.
 */
class LicenseClient(
    val server: String,
    val key: InstallKey,
    val app: AppReport? = null,
    private val transport: (suspend (LicensePost) -> PostReply)? = null,
) {
    /**
     * The transport: the network by default, through `PlatformHTTP` with a 20 s timeout, or the
     * one a test supplies. The signature is made inside [send], so this function only moves bytes.
     */
    private suspend fun deliver(post: LicensePost): PostReply {
        // A supplied transport takes every post, the nonce fetch included, and the platform HTTP
        // client is then not used.
        val override = transport
        if (override != null) {
            return override(post)
        }
        // `PlatformHTTP.post` blocks, so run it on the platform's IO context.
        return withContext(platformIO) { PlatformHTTP.post(post.url, post.headers, post.body, 20_000) }
    }

    /**
     * Returns the reply's minutes field, or 10 when the reply lacks it.
     */
    suspend fun signIn(email: String, language: String, marketing: Boolean): Int =
        send(Request(action = "signin", email = email, lang = language, marketing = marketing)).minutes ?: 10

    suspend fun verify(email: String, code: String): LicensePerson =
        person(Request(action = "signin-verify", email = email, code = code))

    suspend fun licenses(): LicensePerson = person(Request(action = "licenses"))

    /**
     * The answer is discarded, but a refusal still throws.
     */
    suspend fun signOut() {
        send(Request(action = "signout"))
    }

    suspend fun redeem(purchaseKey: String): LicensePerson =
        person(Request(action = "redeem", purchaseKey = purchaseKey))

    /**
     * Unlike lease and item, a missing email or licenses list becomes an empty value rather than a
     * refusal.
     */
    private suspend fun person(request: Request): LicensePerson {
        val reply = send(request)
        return LicensePerson(reply.email.orEmpty(), reply.licenses.orEmpty())
    }

    /** Returns the raw, unverified lease. */
    suspend fun activate(license: String, name: String): String =
        lease(Request(action = "activate", name = name, license = license))

    suspend fun trial(name: String): String =
        lease(Request(action = "trial", name = name))

    /**
     * Uses the same trial action as trial, but sends resume set to true and no name.
     */
    suspend fun resumeTrial(): String = lease(Request(action = "trial", resume = true))

    suspend fun refresh(license: String): String =
        lease(Request(action = "refresh", license = license))

    suspend fun deactivate(license: String, target: String? = null): List<LicenseInstallation> =
        send(Request(action = "deactivate", license = license, target = target)).installs.orEmpty()

    suspend fun installs(license: String): List<LicenseInstallation> =
        send(Request(action = "installs", license = license)).installs.orEmpty()

    /** Publishes the installation key's public half under [name]; returns the reply's key, or empty. */
    suspend fun publishInboxKey(key: InstallationKey, name: String): String =
        send(Request(
            action = "inbox-key", name = name,
            publicKey = Base64.encode(key.publicKey),
        )).key.orEmpty()

    /**
     * An empty token sends both pushKind and pushToken as null instead of the given values.
     */
    suspend fun registerPush(kind: PushKind, token: String) {
        send(Request(
            action = "push-token",
            pushKind = if (token.isEmpty()) null else kind.raw,
            pushToken = if (token.isEmpty()) null else token,
        ))
    }

    /** The inbox: envelopes exchanged through the licensing server. */
    suspend fun inboxKeys(of: String): List<InboxKey> =
        send(Request(action = "inbox-keys", to = of)).keys.orEmpty()

    /**
     * An envelope that doesn't parse fails with IllegalArgumentException before any post, nonce
     * fetch included. A parsed envelope is embedded as JSON, so the signature covers it.
     */
    suspend fun send(envelope: ByteArray, to: String): InboxItem {
        val envelopeJSON = JSONValue.parse(envelope)
            ?: throw IllegalArgumentException("the envelope is not JSON")
        return item(Request(action = "inbox-send", to = to, envelope = envelopeJSON))
    }

    suspend fun inbox(): List<InboxItem> = send(Request(action = "inbox-list")).envelopes.orEmpty()

    suspend fun inboxEnvelope(id: String): InboxEnvelope {
        // Ids are lowercased here and in each other inbox call that takes one.
        val reply = send(Request(action = "inbox-get", id = id.lowercase()))
        // A reply without an envelope item is refused with status 200, an empty error and no
        // installs, as in item and lease.
        val item = reply.envelopes?.firstOrNull()
            ?: throw LicenseRefused(200, "", emptyList())
        // The envelope comes back re-encoded as its sorted JSON string, or null when the reply has
        // none.
        return InboxEnvelope(item, reply.envelope?.sortedString?.encodeToByteArray())
    }

    suspend fun answerInbox(id: String, reply: InboxReply): InboxItem =
        item(Request(action = "inbox-answer", id = id.lowercase(), reply = reply.raw))

    suspend fun revokeInbox(id: String): InboxItem =
        item(Request(action = "inbox-revoke", id = id.lowercase()))

    suspend fun resendInvite(id: String): InboxItem =
        item(Request(action = "inbox-resend", id = id.lowercase()))

    private suspend fun item(request: Request): InboxItem =
        send(request).envelopes?.firstOrNull()
            ?: throw LicenseRefused(200, "", emptyList())

    /** An offline request file — a *signature*, not a key: it proves which install it came from. */
    companion object {
        // Declares the signing exceptions so that Java callers see them as checked.
        @Throws(
            InvalidKeyException::class, NoSuchAlgorithmException::class,
            SignatureException::class, InvalidKeySpecException::class,
        )
        fun requestFile(key: InstallKey, name: String, created: Double): String {
            // With no server round trip there is no nonce, so nonce is null. created is truncated
            // to a Long, so 12.9 becomes 12.
            val request = Request(
                action = "offline", nonce = null, install = key.publicText,
                name = name, created = created.toLong(),
            )
            val body = request.json.sortedString.encodeToByteArray()
            // The result is the base64URL body, a dot, then the base64URL signature over those
            // same body bytes.
            return "${body.base64URL()}.${key.sign(body).base64URL()}"
        }
    }

    private suspend fun lease(request: Request): String =
        send(request).lease ?: throw LicenseRefused(200, "", emptyList())

    /**
     * How one request is sent: a fresh nonce first, then the body with that nonce, the install's
     * public key and the app report, signed as it travels. Any status but 200, or a reply that
     * cannot be read, is a [LicenseRefused].
     */
    internal suspend fun send(request: Request): Answer {
        // Each request costs two posts, because the nonce is fetched first and then sent inside
        // the signed body.
        val nonce = nonce()
        // copy overwrites whatever nonce, install and app the caller set.
        val sent = request.copy(nonce = nonce, install = key.publicText, app = app)
        // These bytes are both signed and sent. Serialising again between the two steps could
        // change them and break the signature.
        val body = sent.json.sortedString.encodeToByteArray()
        // trimEnd drops trailing slashes from the server, so the path never gets a double slash.
        val reply = deliver(LicensePost(
            url = "${server.trimEnd('/')}/license/v1/${request.action}",
            headers = post() + ("Watchpost-Signature" to key.sign(body).base64URL()),
            body = body,
        ))
        // A body that isn't JSON, or that fails Answer.of, leaves answer null.
        val answer = JSONValue.parse(reply.body)?.let { Answer.of(it) }
        // A 200 with an unreadable body is refused too. The error text and installs come from the
        // answer when it could be read, and are empty otherwise.
        if (reply.status != 200 || answer == null) {
            throw LicenseRefused(
                reply.status, answer?.error.orEmpty(),
                answer?.installs.orEmpty(),
            )
        }
        return answer
    }

    @Throws(LicenseRefused::class)
    private suspend fun nonce(): String {
        val reply = deliver(LicensePost(
            url = "${server.trimEnd('/')}/license/v1/nonce",
            headers = post(), body = ByteArray(0),
        ))
        val json = JSONValue.parse(reply.body)?.get("nonce")?.string
        // The reply must carry a string nonce; otherwise the refusal carries whatever error text
        // the body still yields.
        if (reply.status != 200 || json == null) {
            throw LicenseRefused(
                reply.status, JSONValue.parse(reply.body)?.let { Answer.of(it) }?.error.orEmpty(),
                emptyList(),
            )
        }
        return json
    }

    private fun post(): Map<String, String> = mapOf("Content-Type" to "application/json")

    /** A request; what is signed is its sorted JSON form. */
    data class Request(
        val action: String,
        // Blank until [send] fills them in.
        val nonce: String? = "",
        val install: String = "",
        val name: String? = null,
        val purchaseKey: String? = null,
        val email: String? = null,
        val lang: String? = null,
        val code: String? = null,
        val marketing: Boolean? = null,
        val license: String? = null,
        val resume: Boolean? = null,
        val target: String? = null,
        val app: AppReport? = null,
        val created: Long? = null,
        val publicKey: String? = null,
        val to: String? = null,
        val envelope: JSONValue? = null,
        val id: String? = null,
        val reply: String? = null,
        val hub: String? = null,
        val site: String? = null,
        val access: String? = null,
        val days: Int? = null,
        val pushKind: String? = null,
        val pushToken: String? = null,
    ) {
        // This JSON form is what gets signed. publicKey is written under the key public, which
        // Request.of reads back.
        val json: JSONValue
            get() = JSONValue.compact(
                "action" to action,
                "nonce" to nonce, "install" to install, "name" to name,
                "purchaseKey" to purchaseKey, "email" to email, "lang" to lang,
                "code" to code, "marketing" to marketing, "license" to license,
                "resume" to resume, "target" to target,
                "app" to app?.json, "created" to created, "public" to publicKey,
                "to" to to, "envelope" to envelope,
                "id" to id, "reply" to reply, "hub" to hub, "site" to site,
                "access" to access, "days" to days,
                "pushKind" to pushKind, "pushToken" to pushToken,
            )

        override fun toString(): String =
            "Request(action=$action, nonce=$nonce, install=$install, name=$name, purchaseKey=$purchaseKey" +
                ", email=$email, lang=$lang, code=$code, marketing=$marketing, license=$license" +
                ", resume=$resume, target=$target, app=$app, created=$created, publicKey=$publicKey, to=$to" +
                ", envelope=$envelope, id=$id, reply=$reply, hub=$hub, site=$site, access=$access, days=$days" +
                ", pushKind=$pushKind, pushToken=$pushToken)"

        companion object {
            fun of(json: JSONValue): Request? {
                val action = json["action"]?.string ?: return null
                // A nonce that is present with a non-string value makes the whole parse fail,
                // while other optional fields of the wrong type only become null. Action and
                // install are required.
                val nonce = json.present("nonce")?.let { it.string ?: return null }
                val install = json["install"]?.string ?: return null
                // created is read as a double and truncated to a Long.
                return Request(
                    action = action,
                    nonce = nonce,
                    install = install, name = json.present("name")?.string,
                    purchaseKey = json.present("purchaseKey")?.string, email = json.present("email")?.string,
                    lang = json.present("lang")?.string, code = json.present("code")?.string,
                    marketing = json.present("marketing")?.bool, license = json.present("license")?.string,
                    resume = json.present("resume")?.bool, target = json.present("target")?.string,
                    app = json.present("app")?.let { AppReport.of(it) },
                    created = json.present("created")?.double?.toLong(), publicKey = json.present("public")?.string,
                    to = json.present("to")?.string, envelope = json.present("envelope"),
                    id = json.present("id")?.string, reply = json.present("reply")?.string,
                    hub = json.present("hub")?.string, site = json.present("site")?.string,
                    access = json.present("access")?.string, days = json.present("days")?.int,
                    pushKind = json.present("pushKind")?.string, pushToken = json.present("pushToken")?.string,
                )
            }
        }
    }

    /** A reply. The lease stays a string until it is verified, and a field of the wrong type
     * makes the whole reply unreadable, not absent. */
    class Answer(
        val lease: String?,
        val installs: List<LicenseInstallation>?,
        val error: String?,
        val email: String?,
        val licenses: List<PersonLicense>?,
        val minutes: Int?,
        val key: String?,
        val keys: List<InboxKey>?,
        val envelopes: List<InboxItem>?,
        val envelope: JSONValue?,
    ) {
        companion object {
            fun of(json: JSONValue): Answer? {
                // Only a JSON object counts as a reply.
                if (json !is JSONValue.Object) return null
                // Each return null leaves of as a whole. A present field of the wrong type, or a
                // single array element that doesn't parse, makes the entire answer null: installs
                // holding one valid entry and a number do this, and send then refuses the reply
                // with its status. The envelope field accepts any JSON.
                return Answer(
                    lease = json.present("lease")?.let { it.string ?: return null },
                    installs = json.present("installs")?.let { value ->
                        (value.array ?: return null).map { LicenseInstallation.of(it) ?: return null }
                    },
                    error = json.present("error")?.let { it.string ?: return null },
                    email = json.present("email")?.let { it.string ?: return null },
                    licenses = json.present("licenses")?.let { value ->
                        (value.array ?: return null).map { PersonLicense.of(it) ?: return null }
                    },
                    minutes = json.present("minutes")?.let { it.int ?: return null },
                    key = json.present("key")?.let { it.string ?: return null },
                    keys = json.present("keys")?.let { value ->
                        (value.array ?: return null).map { InboxKey.of(it) ?: return null }
                    },
                    envelopes = json.present("envelopes")?.let { value ->
                        (value.array ?: return null).map { InboxItem.of(it) ?: return null }
                    },
                    envelope = json.present("envelope"),
                )
            }
        }
    }

}
