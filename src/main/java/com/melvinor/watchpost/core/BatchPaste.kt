package com.melvinor.watchpost.core

/**
 * A pasted table of devices taken apart.
 *
 * [split] knows only lines, columns and cell separators; [guessColumns] guesses only which column holds
 * which field. Turning the result into devices - which address belongs to which name, which number is a port -
 * is [rows].
 */
class BatchPaste private constructor(
    val cells: List<List<String>>,
    val hasHeader: Boolean,
    val columns: List<BatchColumn>,
) {
    val headers: List<String>? get() = if (hasHeader) cells.firstOrNull() else null

    // The rows holding devices - everything except the heading one.
    val dataRows: List<List<String>> get() = cells.drop(if (hasHeader) 1 else 0)

    // Same text, different header flag. The columns are re-guessed: a table whose heads we took for data
    // resolves differently once we know they were its head.
    fun withHeader(on: Boolean) = BatchPaste(
        cells,
        on,
        guessColumns(cells, if (on) cells.firstOrNull().orEmpty().map(Companion::column) else null),
    )

    // Same text, manually chosen columns; columns beyond [chosen] keep their current guess.
    fun withColumns(chosen: List<BatchColumn>): BatchPaste =
        BatchPaste(cells, hasHeader, List(columns.size) { chosen.getOrNull(it) ?: columns[it] })

    // What from the pasted table would land as devices. [cameraVendor] is the fallback vendor for the type column.
    fun rows(cameraVendor: Vendor): List<BatchRow> = dataRows.mapNotNull { cells ->
        var row = BatchRow()

        for ((column, value) in columns.zip(cells)) {
            val text = value.trimSpaces()
            if (text.isEmpty()) continue

            row = when (column) {
                BatchColumn.Skip     -> row
                BatchColumn.Name     -> row.copy(name = text)
                BatchColumn.Address  -> row.copy(host = text)
                BatchColumn.User     -> row.copy(user = text)
                BatchColumn.Password -> row.copy(password = text)
                BatchColumn.Type     -> row.copy(type = type(text, cameraVendor))
                BatchColumn.Port     -> text.toIntOrNull()
                    ?.takeIf { it in 1..65535 }
                    ?.let { row.copy(access = BatchAccess(port = it)) }
                    ?: row
            }
        }

        // Equipment with a port gets the interface scheme guessed from that port.
        row.access?.port?.let { port ->
            if (row.type?.isEquipment == true) {
                val guess = EquipmentGuess.interfaceFor(port)
                row = row.copy(access = BatchAccess(guess?.scheme ?: DeviceInterface.Scheme.Http, port))
            }
        }

        row.takeIf { !it.isBlank }
    }

    override fun equals(other: Any?): Boolean =
        other is BatchPaste && other.cells == cells && other.hasHeader == hasHeader && other.columns == columns

    override fun hashCode(): Int = (cells.hashCode() * 31 + hasHeader.hashCode()) * 31 + columns.hashCode()

    companion object {
        private val lineBreak = Regex("\r\n|\r|\n")

        /** Parses pasted text into a table, guessing whether its first row is a header and which column holds what. */
        operator fun invoke(text: String): BatchPaste {
            val cells = split(text).let { lines ->
                val width = lines.maxOfOrNull { it.size } ?: 0
                lines.map { it + List(width - it.size) { "" } } // дополняет короткие строки до самой широкой
            }

            val headers = cells.firstOrNull().orEmpty().map(::column)

            // Первая строка - шапка, если хоть одна её ячейка называет известную колонку и ни одна не IPv4-адрес.
            val hasHeader = headers.any { it != null } &&
                cells.firstOrNull().orEmpty().any { IPv4Network.number(it) != null }.not()

            return BatchPaste(cells, hasHeader, guessColumns(cells, if (hasHeader) headers else null))
        }

        /**
         * What device the cell's text names. [cameraVendor] is used for recorders and cameras whose brand the
         * text doesn't give; a vendor [BatchType] doesn't know falls back to ONVIF.
         */
        fun type(text: String, cameraVendor: Vendor): BatchType? {
            val word = words(text)
            fun has(stems: List<String>) =
                word.any { text -> stems.any { if (it.length <= 3) text == it else text.startsWith(it) } }

            // Порядок важен.
            val camera = when {
                has(listOf("", "", "", "", "")) -> Vendor.Hikvision
                has(listOf("", "", ""))         -> Vendor.Xiongmai
                has(listOf("onvif", ""))        -> Vendor.Onvif
                else                            -> null
            }
            val vendor = camera ?: if (cameraVendor in BatchType.vendors) cameraVendor else Vendor.Onvif

            return when {
                has(listOf("", "", "", "", "", "")) ->
                    BatchType(DeviceKind.Recorder, vendor)
                has(listOf("", "", "", "", "")) ->
                    BatchType(DeviceKind.Camera, vendor)
                has(listOf("", "", "", "", "", "", "", "", "")) ->
                    BatchType(DeviceKind.Bridge)
                has(listOf("", "", "", "", "")) ->
                    BatchType(DeviceKind.Router)
                has(listOf("", "", "", "")) ->
                    BatchType(DeviceKind.NetworkSwitch)
                has(listOf("", "", "")) -> BatchType(DeviceKind.Ups)

                // Распознанная марка безымянной модели камеры значит всё же, что перед нами сама камера:
                // в пользовательской таблице это самая обычная запись.
                camera != null -> BatchType(DeviceKind.Camera, camera)
                else           -> null
            }
        }

        // Splits pasted text into its non-blank lines and their cells.
        internal fun split(text: String): List<List<String>> {
            val lines = text.split(lineBreak).filter { it.trimSpaces().isNotEmpty() }

            // Текст с табуляцией делится на ячейки напрямую, без разбора кавычек.
            if ('\t' in text) return lines.map { line -> line.split('\t').map { it.trimSpaces() } }

            // Иначе это CSV: разделитель - точка с запятой, если она встречается чаще запятой.
            val separator = if (text.count { it == ';' } > text.count { it == ',' }) ';' else ','

            return lines.map { csv(it, separator) }
        }

        private fun csv(line: String, separator: Char): List<String> {
            val cells = mutableListOf<String>()
            val cell = StringBuilder()
            var quoted = false
            var index = 0

            while (index < line.length) {
                val char = line[index]

                if (quoted) {
                    if (char == '"') {
                        if (index + 1 < line.length && line[index + 1] == '"') {
                            cell.append('"')
                            index++ // экранированная кавычка продолжает текст
                        } else quoted = false
                    } else cell.append(char)
                } else {
                    // Кавычка вне пробелов открывает кавычки: пробелы не наполняют поле до неё.
                    if (char == '"' && cell.toString().trimSpaces().isEmpty()) {
                        cell.clear()
                        quoted = true
                    } else if (char == separator) {
                        cells += cell.toString().trimSpaces()
                        cell.clear()
                    } else cell.append(char)
                }

                index++
            }

            cells += cell.toString().trimSpaces()
            return cells
        }

        // The lower-cased runs of letters and digits of the text.
        private fun words(text: String): List<String> {
            val words = mutableListOf<String>()
            val word = StringBuilder()

            for (char in text.lowercase()) {
                if (char.isLetterOrDigit()) word.append(char)
                else {
                    if (word.isNotEmpty()) words += word.toString()
                    word.clear()
                }
            }

            if (word.isNotEmpty()) words += word.toString()

            return words
        }

        // Splits at the characters matching [isSeparator], dropping empty pieces.
        private fun String.splitWhere(isSeparator: (Char) -> Boolean): List<String> {
            val words = mutableListOf<String>()
            val word = StringBuilder()

            for (char in this) {
                if (isSeparator(char)) {
                    if (word.isNotEmpty()) words += word.toString()
                    word.clear()
                } else word.append(char)
            }

            if (word.isNotEmpty()) words += word.toString()

            return words
        }

        // Which field a header cell names; the first matching group wins.
        internal fun column(header: String): BatchColumn? {
            val word = words(header)
            fun has(stems: List<String>) =
                word.any { text -> stems.any { if (it.length <= 3) text == it else text.startsWith(it) } }

            return when {
                has(listOf("", "", "", ""))                      -> BatchColumn.Password
                has(listOf("", "login", "user", "username", "")) -> BatchColumn.User
                has(listOf("", "port"))                          -> BatchColumn.Port
                has(listOf("", "", "", "", ""))                  -> BatchColumn.Address
                has(listOf("", "", "", "", "", "", ""))          -> BatchColumn.Type
                has(listOf("", "", "", "", ""))                  -> BatchColumn.Name
                else -> null
            }
        }

        // Если шапка не назвала адрес, им становится первая свободная колонка, где большинство ячеек - IPv4-адреса.
        internal fun guessColumns(lines: List<List<String>>, header: List<BatchColumn?>?): List<BatchColumn> {
            val width = lines.firstOrNull()?.size ?: 0
            val rows = lines.drop(if (header == null) 0 else 1)
            val columns = MutableList(width) { header?.get(it) ?: BatchColumn.Skip }

            // The filled cells of one column.
            fun cells(index: Int) = rows.map { it[index] }.filter { it.isNotEmpty() }

            // Whether more than half of the column's filled cells satisfy [condition].
            fun mostly(index: Int, condition: (String) -> Boolean): Boolean {
                val filled = cells(index)
                return filled.isNotEmpty() && filled.count(condition) * 2 > filled.size
            }

            fun isIPv4(cell: String) = IPv4Network.number(cell) != null

            if (columns.none { it == BatchColumn.Address }) {
                (0 until width)
                    .firstOrNull { columns[it] == BatchColumn.Skip && mostly(it, ::isIPv4) }
                    ?.let { columns[it] = BatchColumn.Address }
            }

            // Without a header the type and name columns are guessed from the data as well.
            if (header == null) {
                // The first free column mostly made of recognizable device types holds the type.
                fun isDeviceType(cell: String) = type(cell, Vendor.Onvif) != null

                (0 until width)
                    .firstOrNull { columns[it] == BatchColumn.Skip && mostly(it, ::isDeviceType) }
                    ?.let { columns[it] = BatchColumn.Type }

                // The first free column whose cells mostly contain letters holds the name.
                (0 until width)
                    .firstOrNull { columns[it] == BatchColumn.Skip && mostly(it) { cell -> cell.any { char -> char.isLetter() } } }
                    ?.let { columns[it] = BatchColumn.Name }
            }

            return columns
        }
    }
}
