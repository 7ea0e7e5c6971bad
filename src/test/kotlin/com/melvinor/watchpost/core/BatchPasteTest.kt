package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Batch add reads a pasted table: its lines, its cells, its header and which column is which. */
class BatchPasteTest {
    @Test
    fun linesCellsAndColumns() {
        // Any line break, tab-separated cells; blank lines dropped, cells trimmed.
        assertEquals(listOf(listOf("a", "b"), listOf("c", "d"), listOf("e", "f"), listOf("g", "h")),
            BatchPaste.split("a\tb\r\nc\td\n\r\ne\tf\rg\th \r\n"))
        // CSV: the more frequent of ';' and ',' separates, quotes keep separators and doubled quotes.
        assertEquals(listOf(listOf("Cam; \"1\"", "10.0.0.2"), listOf("Gate", "10.0.0.3,4")),
            BatchPaste.split("\"Cam; \"\"1\"\"\";10.0.0.2\nGate;10.0.0.3,4"))

        // No header: the address column is the mostly-IPv4 one, the name column the mostly-letters one.
        val plain = BatchPaste("Front door\t192.168.1.10\r\nBack yard\t192.168.1.11\r\n")
        assertFalse(plain.hasHeader)
        assertEquals(listOf(BatchColumn.Name, BatchColumn.Address), plain.columns)
        assertEquals(listOf("Front door" to "192.168.1.10", "Back yard" to "192.168.1.11"),
            plain.rows(Vendor.Hikvision).map { it.name to it.host })

        // A header naming known columns is taken as one; the address column is still found in the data.
        val headed = BatchPaste("where\tip\tlogin\tport\rGate\t10.0.0.3\tadmin\t8000\r")
        assertTrue(headed.hasHeader)
        assertEquals(listOf(BatchColumn.Skip, BatchColumn.Address, BatchColumn.User, BatchColumn.Port), headed.columns)
        val row = headed.rows(Vendor.Hikvision).single()
        assertEquals(listOf("10.0.0.3", "admin", 8000), listOf(row.host, row.user, row.access?.port))
    }
}
