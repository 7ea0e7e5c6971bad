/*
 * Identifies a networked device from unauthenticated probes and summarizes how it can be connected
 * to. probe either reuses a given port list or scans one. It then sends HTTP/1.0 requests to
 * web-looking ports, RTSP OPTIONS to RTSP ports, reads an SSH banner and asks the Xiongmai
 * discovery, collecting the replies into Observations. analyze turns those into a sorted Interface
 * list and fills brand, model, firmware, serial and MAC. getConnectAs, support, missing,
 * looksLikeCamera, brandVendor and report all derive from the interfaces list, so they reflect
 * whatever analyze stored there.
 */
package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Говорит пользователю, что это за устройство, что о нём узналось и можно ли
 * подключиться. Запрос за запросом, без учётных данных — администраторского
 * пароля у Поста нет, и это нормально.
 */
data class DeviceFingerprint(
    var host: String,
    var mac: String? = null,
    var openPorts: List<Int> = emptyList(),
    var interfaces: List<Interface> = emptyList(),
    var brand: String? = null,
    var model: String? = null,
    var firmware: String? = null,
    var serial: String? = null,
    var channels: Int? = null,
    var server: String? = null,
    var webTitle: String? = null,
    var realm: String? = null,
    var macBrand: String? = null,
    var hints: List<String> = emptyList(),
    var sshBanner: String? = null,
) {
    /** Первый интерфейс данного вида */
    fun interfaceOf(kind: Kind): Interface? = interfaces.firstOrNull { it.kind == kind }

    /**
     * Maps a vendor to the port of its matching interface kind. Dahua, HikConnect and Generic have
     * no such kind here and always yield null, as does a vendor whose interface was not found.
     */
    fun port(vendor: Vendor): Int? = when (vendor) {
        Vendor.Xiongmai -> interfaceOf(Kind.Dvrip)?.port
        Vendor.Hikvision -> interfaceOf(Kind.Isapi)?.port
        Vendor.Onvif -> interfaceOf(Kind.Onvif)?.port
        Vendor.HttpCamera -> interfaceOf(Kind.HttpMJPEG)?.port
        Vendor.Dahua, Vendor.HikConnect, Vendor.Generic -> null
    }

    /**
     * Каким протоколом этой камерой управлять: DVRIP — если он есть; ISAPI и
     * ONVIF — только подтверждённые; HTTP-камера — если есть MJPEG-поток и
     * такой вид подключения поддерживается.
     */
    fun getConnectAs(): Vendor? {
        // The checks run in a fixed priority, and a Dvrip interface wins even when unconfirmed.
        // For example, an unconfirmed Dvrip plus a confirmed Isapi still returns Xiongmai.
        if (interfaceOf(Kind.Dvrip) != null) return Vendor.Xiongmai
        interfaceOf(Kind.Isapi)?.let { if (it.confirmed) return Vendor.Hikvision }
        interfaceOf(Kind.Onvif)?.let { if (it.confirmed) return Vendor.Onvif }
        // MJPEG counts whether or not it was confirmed. A 401 on /video.cgi, which analyze records
        // as unconfirmed, still selects HttpCamera when that vendor is supported.
        if (
            interfaceOf(Kind.HttpMJPEG) != null &&
            Vendor.HttpCamera.isSupported
        ) return Vendor.HttpCamera
        return null
    }

    /**
     * Full only for Xiongmai and Hikvision; a null from getConnectAs falls into Unsupported
     * through else.
     */
    val support: Support
        get() = when (getConnectAs()) {
            Vendor.Xiongmai, Vendor.Hikvision -> Support.Full
            Vendor.Onvif, Vendor.HttpCamera -> Support.Partial
            else -> Support.Unsupported
        }

    /**
     * Non-empty only for Partial support, where it holds every Feature entry the chosen vendor
     * does not list, in entries order. Full and Unsupported both give an empty list.
     */
    val missing: List<Vendor.Feature>
        get() {
            val connectAs = getConnectAs() ?: return emptyList()
            if (support != Support.Partial) return emptyList()
            return Vendor.Feature.entries.filter { it !in connectAs.features }
        }

    /**
     * Похоже ли устройство на камеру. ISAPI и ONVIF считаются только
     * подтверждёнными, веб-интерфейс и порт SDK — не считаются.
     */
    val looksLikeCamera: Boolean
        get() = interfaces.any {
            // The when has no else and covers every Kind, so a new Kind value will not compile
            // until it is classified here.
            when (it.kind) {
                Kind.Dvrip, Kind.Dhip, Kind.DahuaCGI, Kind.HttpMJPEG,
                Kind.HttpSnapshot, Kind.Rtsp -> true
                Kind.Isapi, Kind.Onvif -> it.confirmed
                Kind.HikvisionSDK, Kind.Web -> false
            }
        }

    /** Семейство устройства по его собственным протоколам */
    val brandVendor: Vendor?
        get() {
            // The first two steps match getConnectAs. Dahua is recognized from either a Dhip or a
            // DahuaCGI interface regardless of confirmation, and ONVIF and HTTP kinds never name a
            // family.
            if (interfaceOf(Kind.Dvrip) != null) return Vendor.Xiongmai
            interfaceOf(Kind.Isapi)?.let { if (it.confirmed) return Vendor.Hikvision }
            if (interfaceOf(Kind.Dhip) == null && interfaceOf(Kind.DahuaCGI) == null) return null
            return Vendor.Dahua
        }

    /** Текстовый отчёт обо всём, что узналось */
    val report: String
        get() {
            // Optional fields appear only when non-null. The header, address, open ports,
            // interfaces and support lines are always present.
            val lines = mutableListOf("Watchpost device report", "Address: $host")
            mac?.let { lines += "MAC: $it" + (macBrand?.let { b -> " ($b)" } ?: "") }
            brand?.let { lines += "Brand: $it" }
            model?.let { lines += "Model: $it" }
            firmware?.let { lines += "Firmware: $it" }
            serial?.let { lines += "Serial: $it" }
            channels?.let { lines += "Channels: $it" }
            // With no open ports the line names usualPorts, e.g. "Open ports: none of 80, 443, …".
            lines += "Open ports: " + if (openPorts.isEmpty()) {
                "none of " + usualPorts.joinToString(", ")
            } else {
                openPorts.joinToString(", ")
            }
            if (interfaces.isEmpty()) {
                lines += "Interfaces: none recognized"
            } else {
                lines += "Interfaces:"
                for (i in interfaces) {
                    // Each interface becomes an indented line such as "  ISAPI :80 (port only) —
                    // <realm>". Confirmed ones carry no marker, and the dash part appears only
                    // when a detail exists.
                    lines += "  ${i.kind.title} :${i.port}" +
                        (if (i.confirmed) "" else " (port only)") +
                        (i.detail?.let { " \u2014 $it" } ?: "")
                }
            }
            server?.let { lines += "Web server: $it" }
            webTitle?.let { lines += "Web page title: $it" }
            sshBanner?.let { lines += "SSH banner: $it" }
            realm?.let { lines += "Login realm: $it" }
            for (hint in hints) {
                lines += "Also heard: $hint"
            }
            val supportText = when (support) {
                // The ?: "" fallbacks only satisfy the compiler: Full and Partial are produced
                // only when getConnectAs returned a vendor.
                Support.Full -> "full (${getConnectAs()?.choiceTitle ?: ""})"
                Support.Partial -> "partial (${getConnectAs()?.choiceTitle ?: ""}); no " +
                    missing.joinToString(", ") { it.rawValue }
                Support.Unsupported -> "not supported yet"
            }
            lines += "Support: $supportText"
            return lines.joinToString("\n")
        }

    // ----- Интерфейсы, которыми камера представилась Посту -----

    /** Через что камера умеет общаться */
    enum class Kind(val rawValue: String, val title: String) {
        /**
         * rawValue is the key analyze sorts interfaces by and probe writes to the journal; title
         * is the text report shows.
         */
        Dvrip("dvrip", "DVRIP"),
        Isapi("isapi", "ISAPI"),
        HikvisionSDK("hikvisionSDK", "Hikvision SDK"),
        Onvif("onvif", "ONVIF"),
        Rtsp("rtsp", "RTSP"),
        Dhip("dhip", "DHIP"),
        DahuaCGI("dahuaCGI", "Dahua HTTP API"),
        HttpMJPEG("httpMJPEG", "HTTP MJPEG video"),
        HttpSnapshot("httpSnapshot", "HTTP snapshot"),
        Web("web", "web interface"),
    }

    /**
     * confirmed — устройство ответило так, что ошибиться нельзя: ISAPI отозвался
     * deviceInfo, ONVIF ответил SOAP-ом
     */
    data class Interface(
        val kind: Kind,
        val port: Int,
        val confirmed: Boolean,
        val detail: String? = null,
    )

    /** Вид поддержки подключения */
    enum class Support(val rawValue: String) {
        Full("full"),
        Partial("partial"),
        Unsupported("unsupported"),
    }

    /**
     * Raw replies webObservation gathered on one port. A field stays null when that request was
     * not made or gave no parsed reply, and analyze reads each field independently.
     */
    data class WebPort(
        var port: Int,
        var root: HTTPReply? = null,
        var onvif: HTTPReply? = null,
        var onvifInfo: HTTPReply? = null,
        var isapi: HTTPReply? = null,
        var dahua: HTTPReply? = null,
        var dlink: HTTPReply? = null,
        var mjpeg: HTTPReply? = null,
        var snapshot: HTTPReply? = null,
        /** То же, что звал выше — но по несуществующей ссылке. Для тех устройств, которые отвечают на всё. */
        var bogus: HTTPReply? = null,
    )

    /**
     * Everything probe collected about one host before analysis. rtsp pairs each RTSP port with
     * its OPTIONS reply, or null when none came back, and only non-null replies become Rtsp
     * interfaces.
     */
    data class Observations(
        var openPorts: List<Int> = emptyList(),
        var web: List<WebPort> = emptyList(),
        var rtsp: List<Pair<Int, HTTPReply?>> = emptyList(),
        var xiongmai: DiscoveredDevice? = null,
        var ssh: String? = null
    )

    /**
     * usualPorts is both probe's default port list and the list report names when nothing was
     * open.
     */
    companion object {
        /** Те порты, с которых начинают поиск, а там и ниточку распутывать */
        val usualPorts = listOf(
            80,
            443,
            554,
            2020,
            8000,
            8080,
            8899,
            10080,
            10554,
            34567,
            37777,
        )

        // Обычные порты вместе с портами из EquipmentGuess, без повторов, по возрастанию
        fun getEquipmentSearchPorts(): List<Int> =
            (usualPorts + EquipmentGuess.ports).toSet().sorted()

        /**
        - Похоже ли тело ответа на SOAP-конверт
         */
        internal fun isSOAP(r: HTTPReply?): Boolean =
            r != null &&
            r.body.contains("Envelope") &&
            (r.body.contains("soap") || r.body.contains("SOAP"))

        /**
        - Строки вида key=value
         */
        internal fun keyValues(text: String): Map<String, String> {
            // Splits on the first '=' only, so "a=b=c" gives key "a" and value "b=c". Keys are
            // trimmed and lowercased, values only trimmed, and lines without '=' are skipped. A
            // repeated key overwrites the value but keeps its first position in the LinkedHashMap
            // order.
            val out = LinkedHashMap<String, String>()
            for (line in text.lines()) {
                val split = line.indexOf('=')
                if (split < 0) continue
                out[line.substring(0, split).trim().lowercase()] =
                    line.substring(split + 1).trim()
            }
            return out
        }

        // ----- Разбор -----

        /**
        - Марка по заголовку Server
         */
        internal fun brandHint(server: String?): String? {
            // Matching uses the lowercased header, so case does not matter. Hikvision patterns are
            // tested first, so a header containing both "hikvision" and "dahua" yields Hikvision.
            // "app-webs" must be a prefix; the other patterns may appear anywhere.
            val name = server?.lowercase() ?: return null
            if (
                name.contains("hikvision") ||
                name.startsWith("app-webs") ||
                name.contains("dnvrs-webs") ||
                name.contains("dvrdvs-webs")
            ) {
                return "Hikvision"
            }
            if (name.contains("dahua")) return "Dahua"
            if (name.contains("uc-httpd")) return "Xiongmai"
            return null
        }

        /**
        - Всё посмотрено - теперь только складывать
         */
        internal fun analyze(
            host: String,
            mac: String?,
            o: DeviceFingerprint.Observations,
            hints: List<String> = emptyList(),
            told: Pair<String?, String?> = Pair(null, null)
        ): DeviceFingerprint {
            // Sorting here keeps fingerprint.openPorts ascending; the membership tests below read
            // o.openPorts, where order does not matter.
            val ports          = o.openPorts.sorted()
            val mac_brand       = if (mac != null) CameraOUI.brand(mac) else null
            val fingerprint    = DeviceFingerprint(
                host = host,
                mac = mac,
                openPorts = ports,
                macBrand = mac_brand,
                hints = hints
            )
            // told holds a brand and model supplied by the caller. They take precedence because
            // every later source fills namedBrand and namedModel only while they are still null.
            var namedBrand: String? = told.first
            var namedModel: String? = told.second

            val interfaces = mutableListOf<Interface>()

            // Дальше в порядке силы подтверждения — от «мы слышали, что он тут» до «он подписал письмо»

            // По портам
            if (dvripPort in o.openPorts || o.xiongmai != null) {
                // A Xiongmai answer's own DVRIP port replaces the default, and only that answer
                // confirms the interface. An open dvripPort alone gives an unconfirmed Dvrip,
                // which still makes getConnectAs pick Xiongmai.
                val port = o.xiongmai?.dvripPort ?: dvripPort
                addInterface(
                    interfaces,
                    Kind.Dvrip,
                    port,
                    o.xiongmai != null)
            }
            // Что рассказал о себе сам Xiongmai
            o.xiongmai?.let {
                // These run before the web loop, whose ?: fallbacks therefore cannot replace a
                // serial from this answer. A mac passed by the caller wins over the one in the
                // answer.
                fingerprint.serial      = it.serial
                fingerprint.channels    = it.channels
                fingerprint.mac         = fingerprint.mac ?: it.mac
            }
            // An open dhipPort gives an unconfirmed Dhip, which alone is enough for
            // looksLikeCamera and for brandVendor to report Dahua.
            if (dhipPort in o.openPorts) {
                addInterface(interfaces, Kind.Dhip, dhipPort, false)
            }
            // RTSP там, где ответили на OPTIONS
            for ((port, reply) in o.rtsp) {
                // Only ports whose OPTIONS got a parsed reply become confirmed Rtsp, with the
                // reply's Server header, if any, as the detail.
                reply?.let {
                    addInterface(
                        interfaces,
                        Kind.Rtsp,
                        port,
                        true,
                        detail = it.server
                    )
                }
            }

            // probe drops the sdkPort WebPort when its root got no reply. So the SDK interface
            // appears only when that port gave no web answer; a web answer makes it a Web port
            // instead.
            if (
                sdkPort in o.openPorts &&
                o.web.none { it.port == sdkPort }
            ) {
                addInterface(
                    interfaces, Kind.HikvisionSDK, sdkPort, false
                )
            }

            // По тому, что сказал веб-интерфейс, если вдруг он отозвался на порту, который мы вообще назвали
            // веб-смотрелами

            for (w in o.web) {
                // Title is preferred over realm and server as the Web detail. The first root reply
                // with a value sets server, webTitle and realm, and later roots never replace
                // them.
                w.root?.let {
                    val detail = it.title ?: it.realm ?: it.server

                    addInterface(interfaces, Kind.Web, w.port, true, detail)
                    fingerprint.server      = fingerprint.server    ?: it.server
                    fingerprint.webTitle    = fingerprint.webTitle  ?: it.title
                    fingerprint.realm       = fingerprint.realm     ?: it.realm
                }

                // isSOAP ignores the status, so any SOAP-looking reply confirms ONVIF. Device
                // details come only from onvifInfo, which webObservation requests after a 200.
                if (isSOAP(w.onvif)) {
                    addInterface(interfaces, Kind.Onvif, w.port, true)

                    // The lookup goes Body, then GetDeviceInformationResponse. Any missing level
                    // or unparsable body leaves tree null, and nothing is taken from it.
                    val tree = w.onvifInfo
                        ?.takeIf(::isSOAP)
                        ?.let { XMLTree.parse(it.body)?.child("Body")?.child("GetDeviceInformationResponse") }
                    tree?.let {
                        namedBrand     = namedBrand       ?: it.text("Manufacturer").takeNonEmpty()
                        namedModel     = namedModel       ?: it.text("Model").takeNonEmpty()
                        fingerprint.firmware  = fingerprint.firmware  ?: it.text("FirmwareVersion").takeNonEmpty()
                        fingerprint.serial = fingerprint.serial ?: it.text("SerialNumber").takeNonEmpty()
                    }
                }

                // Hikvision подтверждается только ответом OK. Если у нас bogus 401, а на isapi
                // тоже 401 - то это не точно hik.
                w.isapi?.let {
                    // A null bogus reply, from a failed request, counts as no catch-all login.
                    val bogusLogin = w.bogus?.let{it.status == 401}?: false
                    // A 200 alone is not enough: the body must mention DeviceInfo, which excludes
                    // ports that return some generic page with 200.
                    if (it.status == 200 && it.body.contains("DeviceInfo")) {
                        addInterface(interfaces, Kind.Isapi, w.port, true)

                        val tree = XMLTree.parse(it.body)
                        tree?.let{t ->
                            namedModel            = namedModel ?: t.text("model").takeNonEmpty()
                            fingerprint.firmware     = fingerprint.firmware  ?: t.text("firmwareVersion").takeNonEmpty()
                            fingerprint.serial  = fingerprint.serial ?: t.text("serialNumber").takeNonEmpty()
                        }
                        // 401 подтверждает, только если несуществующая страница логина не спрашивает
                    } else if(it.status == 401 ) {
                        // With a catch-all login the Isapi entry is still added, but unconfirmed,
                        // so getConnectAs skips it while report explains it. For example, bogus
                        // 401 and isapi 401 give "ISAPI :80 (port only) — login is asked for every
                        // page".
                        val detail: String? = if(!bogusLogin) it.realm else
                                "login is asked for every page"

                        addInterface(interfaces, Kind.Isapi, w.port, !bogusLogin, detail)
                        // Unlike the root-page fallback, a confirmed ISAPI realm replaces an
                        // earlier one; a null realm keeps what was there.
                        if (!bogusLogin) fingerprint.realm = it.realm ?: fingerprint.realm
                    }
                }

                w.dahua?.let {
                    val bogusLogin = w.bogus?.let{it.status == 401}?: false
                    // A 200 must have a body beginning with "type=", which keyValues then reads. A
                    // body "type=ABC" gives model "ABC" when no model was named yet. The catch-all
                    // check applies to 401 exactly as for ISAPI.
                    if(
                        // Если открылось сразу
                        (it.status == 200 && it.body.startsWith("type=")) ||
                        // Или просит логин на конкретном устройстве
                        (it.status == 401 && !bogusLogin)
                    ) {
                        addInterface(interfaces, Kind.DahuaCGI, w.port, true, it.realm)
                        if (it.status == 200) {
                            namedModel = namedModel ?: keyValues(it.body)["type"].takeNonEmpty()
                        }
                    }
                }

                w.dlink?.let {
                    if (it.status == 200) {
                        // The info page counts only when it names a model or a brand. Firmware
                        // joins version and build, e.g. version "1.02" and build "5" give "1.02
                        // build 5"; a build without a version is ignored.
                        val info = keyValues(it.body)
                        if (info["model"] != null || info["brand"] != null) {
                            namedBrand             = namedBrand   ?: info["brand"].takeNonEmpty()
                            namedModel             = namedModel   ?: info["model"].takeNonEmpty()
                            fingerprint.firmware      = fingerprint.firmware
                            ?: info["version"]?.let { ver ->
                                info["build"]?.let { "$ver build $it" } ?: ver
                            }
                            // A MAC from this page is uppercased, and an earlier MAC from the
                            // caller or the Xiongmai answer is kept.
                            fingerprint.mac           = fingerprint.mac
                            ?: info["macaddr"].takeNonEmpty()?.uppercase()
                        }
                    }
                }

                // These replies exist only for devices that called themselves D-Link in
                // webObservation. A 200 counts only with a multipart or mjpeg content type, and a
                // 401 is kept unconfirmed with a login note.
                w.mjpeg?.let {
                    if (
                        it.status == 200 &&
                        (it.contentType.contains("multipart") || it.contentType.contains("mjpeg"))
                        ) {
                            addInterface(interfaces, Kind.HttpMJPEG, w.port, true, "/video.cgi")
                        } else if (it.status == 401) {
                            addInterface(interfaces, Kind.HttpMJPEG, w.port, false,
                                "/video.cgi, needs a login")
                        }
                }

                // The same rule as MJPEG, but a 200 must carry image/jpeg; a 200 with any other
                // type adds nothing.
                w.snapshot?.let {
                    if (it.status == 200 && it.contentType.contains("image/jpeg")) {
                        addInterface(interfaces, Kind.HttpSnapshot, w.port, true, "/image.jpg")
                    } else if (it.status == 401) {
                        addInterface(interfaces, Kind.HttpSnapshot, w.port, false,
                            "/image.jpg, needs a login")
                    }

                }
            }

            // The MAC vendor is looked up again only when the caller gave no MAC and a later
            // source supplied one.
            fingerprint.macBrand  = fingerprint.macBrand ?: fingerprint.mac?.let { CameraOUI.brand(it) }
            // Assigned outright, so a port that sent no SSH line leaves sshBanner null.
            fingerprint.sshBanner   =  o.ssh

            // Sorting by rawValue, then port, makes the order independent of probing order.
            // Because interfaceOf takes the first match, the lowest port of each kind is the one
            // getConnectAs and port use.
            fingerprint.interfaces = interfaces.sortedWith(
                compareBy({ it.kind.rawValue }, { it.port })
            )
            fingerprint.model = namedModel
            // Марка: по семейству протоколов, затем названная устройством, по MAC, по Server
            val familyBrand: String? = when(fingerprint.brandVendor) {
                Vendor.Xiongmai -> "Xiongmai"
                Vendor.Hikvision -> "Hikvision"
                Vendor.Dahua -> "Dahua"
                else -> null
            }

            // brandVendor reads the interfaces stored just above, which is why they are assigned
            // first. The brand comes from the protocol family first, then the name the device
            // reported, then the MAC vendor, then the Server header.
            fingerprint.brand = familyBrand
                    ?: namedBrand
                    ?: fingerprint.macBrand
                    ?: brandHint(fingerprint.server)

            return fingerprint
        }

        private fun addInterface(list: MutableList<Interface>, kind: Kind,
                                 port: Int, confirmed: Boolean, detail: String? = null) {
            // Deduplicates by kind and port, and the first entry wins, so call order in analyze
            // decides which confirmed flag and detail survive.
            if(list.any{it.kind == kind && it.port == port}) return
            list.add(Interface(kind, port, confirmed, detail))
        }

        /**
         * Trims and turns blank strings into null, so an empty XML or key=value field never blocks
         * a later ?: source.
         */
        private fun String?.takeNonEmpty() =
            this?.trim()?.takeIf { it.isNotEmpty() }

        // ----- Сам обход -----

        /**
        - Пробить один адрес целиком
        - openPorts — если сканирование уже видел - можно не повторять
         */
        suspend fun probe(
            host: String,
            ports: List<Int> = usualPorts,
            openPorts: List<Int>? = null,
            mac: String? = null,
            hints: List<String> = emptyList(),
            told: Pair<String?, String?> = Pair(null, null)
        ): DeviceFingerprint {
            // A given openPorts list skips the scan entirely. Otherwise this single host is
            // scanned with a 1.5-second timeout, and a host missing from the result counts as
            // having nothing open.
            val open  = openPorts ?: PortScan.scan(listOf(host), ports, 1.5.seconds)[host] ?: emptyList<Int>()
            val observations = DeviceFingerprint.Observations(open)
            // Сначала веб-порты, потом 8000 — там веб бывает не всегда.
            for (port in (open.filter { it !in nonWebPorts }) + (open.filter { it == sdkPort })) {
                // Web-looking ports come first, then sdkPort; because nonWebPorts contains
                // sdkPort, it is visited once. ensureActive lets cancellation stop the loop
                // between ports, since one webObservation can make several 3-second requests.
                currentCoroutineContext().ensureActive()
                val w = webObservation(host, port)

                // An sdkPort observation without a root reply is dropped, which lets analyze fall
                // back to a HikvisionSDK interface.
                if (port != sdkPort || w.root != null) observations.web += w
            }

            for (port in open) {
                if (port in rtspPorts) {
                    // Every open RTSP port is recorded, with null for no reply, but analyze uses
                    // only the replies.
                    observations.rtsp += (port to options(host, port))
                }
            }

            // SSH — не для подключения, но по нему читаемее, что это за коробка
            if (sshPort in open) {
                // Runs only when sshPort is in the open list.
                observations.ssh = sshBanner(host, sshPort)
            }

            // Спрашиваем Xiongmai напрямую
            observations.xiongmai = askXiongmai(host)

            val fingerprint = analyze(host, mac, observations, hints, told)
            // The journal line lists the sorted kind:port pairs, e.g. "identify <host>: isapi:80
            // rtsp:554 web:80".
            DeviceJournal.shared.log(
                "discovery",
                "identify $host: " +
                    fingerprint.interfaces.joinToString(" ") { "${it.kind.rawValue}:${it.port}" },
            )
            return fingerprint
        }

        // ----- Один запрос по HTTP/1.0 -----

        /**
         * Один запрос по HTTP/1.0.
         *  - Connection: close делаем принудительно - за пределами одного вопроса ничего не читаем
         *  - until говорит, что прочитанного уже хватит, и закрытия соединения можно не ждать.
         */
        private suspend fun request(
            host: String,
            port: Int,
            method: String,
            path: String,
            headers: List<String> = emptyList(),
            body: String = "",
            until: ((ByteArray) -> Boolean)? = null,
            timeout: Duration = 3.seconds,
        ): HTTPReply? {
            // Connection: close with HTTP/1.0 asks the server to end the connection after one
            // reply, which is how the exchange finishes when no until is given.
            var text = "$method $path HTTP/1.0\r\nHost: $host\r\n" +
                    "User-Agent: Watchpost\r\nAccept: */*\r\nConnection: close\r\n"
            for (h in headers) {
                text += h + "\r\n"
            }
            if (body.isNotEmpty()) {
                // Content-Length counts UTF-8 bytes, not characters; requests with an empty body
                // send no length.
                text += "Content-Length: ${body.encodeToByteArray().size}\r\n"
            }
            text += "\r\n$body"

            // A null from the exchange yields null; otherwise the bytes go to HTTPReply.parse,
            // whose result is returned as is.
            val raw = RawTCP.exchange(host, port, text.encodeToByteArray(), timeout = timeout, until = until)

            return raw?.let {HTTPReply.parse(it)}
        }

        private suspend fun webObservation(host: String, port: Int): WebPort {
            val w = WebPort(port)

            // Root and bogus are always asked, so that analyze can compare them. That comparison
            // tells a real ISAPI or Dahua login from a device that demands a login on every path.
            w.root = request(host, port, "GET", "/")
            // Тот же адрес, но чужой путь.
            w.bogus = request(host, port, "GET", "/watchpost-probe-nothing-here")

            // onvif
            val soapHeaders = listOf(
                "Content-Type: application/soap+xml; charset=utf-8; " +
                        "action=\"http://www.onvif.org/ver10/device/wsdl/GetSystemDateAndTime\"",
            )

            // Самый простой запрос ONVIF — только время
            val soapBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" +
                    "<GetSystemDateAndTime xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>" +
                    "</s:Body></s:Envelope>"
            // A SOAP-looking reply to this time request is what confirms ONVIF in analyze.
            w.onvif = request(host, port, "POST", "/onvif/device_service", soapHeaders, soapBody)

            // Остальное спрашивается только там, где уже назвался
            if (w.root == null && !isSOAP(w.onvif))
                // A port that answered neither the root request nor with SOAP gets no further
                // requests, and its other fields stay null.
                return w

            // Device information is requested only after a SOAP reply with status 200. A non-200
            // SOAP reply still confirms ONVIF but brings no brand or model.
            if (isSOAP(w.onvif) && w.onvif?.status == 200) {
                val soapFullInfoBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
                        "<s:Body><GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>" +
                        "</s:Body></s:Envelope>"
                w.onvifInfo = request(host, port, "POST", "/onvif/device_service", listOf("Content-Type: application/soap+xml; charset=utf-8; " +
                        "action=\"http://www.onvif.org/ver10/device/wsdl/GetDeviceInformation\""),
                        soapFullInfoBody)
            }

            // These three requests go to every port that got this far, whatever the root page
            // said.
            w.isapi = request(host, port, "GET", "/ISAPI/System/deviceInfo")

            w.dahua = request(host, port, "GET", "/cgi-bin/magicBox.cgi?action=getDeviceType")

            w.dlink = request(host, port, "GET", "/common/info.cgi")

            // The brand check is a case-insensitive substring test, so "D-Link Systems" matches. A
            // non-200 reply, a missing brand or any other brand skips video and snapshot.
            w.dlink?.let{
                // Видео и снимок спрашиваем только у того, кто назвался D-Link
                val brand = if (it.status == 200) keyValues(it.body)["brand"] else null
                if (brand != null && brand.lowercase().contains("d-link")) {
                    // A video reply may never end on its own, so until stops reading once the
                    // header block has ended; analyze needs only status and headers.
                    val until: (ByteArray) -> Boolean = { isHeadEndFound(it) }
                    w.mjpeg     = request(host, port, "GET", "/video.cgi", until = until)
                    w.snapshot  = request(host, port, "GET", "/image.jpg", until = until)

                }

            }
            return w

        }
        /**
         * Marks the blank line that ends an HTTP or RTSP header block; both readers stop once it
         * has arrived.
         */
        private val headEnd = "\r\n\r\n".encodeToByteArray()

        private fun isHeadEndFound(bytes: ByteArray): Boolean =
            bytes.find(headEnd) != null

        /** Строка версии SSH. Сервер шлёт её сам и первым — писать ничего не нужно */
        private suspend fun sshBanner(host: String, port: Int): String? {
            // Ждём первую строку: SSH-2.0 и т. п.
            val reply = RawTCP.exchange(
                host, port, ByteArray(0),
                2.5.seconds, limit = 512,
                until = { a -> a.contains(0x0A.toByte()) },
            )?: return null
            // Reading stops at the first newline or 512 bytes. The first non-empty line must start
            // with "SSH-", or null is returned, and it is cut to 80 characters for the report.
            var firstLine = reply.decodeToString().lines().firstOrNull { it.isNotEmpty() }
            if (firstLine?.startsWith("SSH-") == false)
                return null
            firstLine = firstLine?.take(80)
            return firstLine;
        }

        // ----- RTSP -----

        private suspend fun options(host: String, port: Int): HTTPReply? {
            // Only the minimal CSeq header is sent; any reply that parses, whatever its status,
            // later confirms RTSP.
            val text = "OPTIONS rtsp://$host:$port/ RTSP/1.0\r\n" +
                    "CSeq: 1\r\nUser-Agent: Watchpost\r\n\r\n"
            val raw = RawTCP.exchange(
                host, port, text.encodeToByteArray(), timeout = 3.seconds,
                until = { a -> a.find(headEnd) != null },
            ) ?: return null
            return HTTPReply.parse(raw)
        }

        private suspend fun askXiongmai(host: String) : DiscoveredDevice? {
            // The fully qualified name is needed because this companion member has the same name
            // and signature; an unqualified call would resolve to itself. The package-level call
            // runs on platformIO.
            return withContext(platformIO) { com.melvinor.watchpost.core.askXiongmai(host) }
        }

        /** Порты, на которых спрашиваем RTSP OPTIONS. */
        internal val rtspPorts = setOf<Int>(554, 8554, 10554)

        /** Известные порты не веб-вещей — см. [probe]. */
        internal val nonWebPorts
                = setOf<Int>(554, 8554, 10554, 34567, 37777, 8000, 443, 8443, 22, 8291)

        /** Порт Hikvision SDK */
        const val sdkPort = 8000
        /** Порт DVRIP */
        const val dvripPort = 34567
        /** DHIP-порт Dahua */
        const val dhipPort = 37777
        /**
         * sshPort is also listed in nonWebPorts, so port 22 is never probed as a web port.
         */
        const val sshPort = 22
    }
}
