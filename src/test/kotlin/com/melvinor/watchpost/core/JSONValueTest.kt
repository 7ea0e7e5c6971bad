package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** JSON carries device replies, licences and the app's own files: what it prints must read back, broken text is refused. */
class JSONValueTest {
    @Test
    fun printsReadBackInOrderWithEscapes() {
        val text = """{"b":1,"a":[true,false,null,-2.5,1e3],"s":"q\"\\\n\t\u0001\u00e9/","o":{}}"""
        val value = JSONValue.parse(text)!!
        assertEquals(listOf("b", "a", "s", "o"), value.obj!!.keys.toList())
        assertEquals("q\"\\\n\t\u0001é/", value["s"]?.string)
        assertEquals(JSONValue.Number(1000), value["a"]?.get(4))

        assertEquals("""{"b":1,"a":[true,false,null,-2.5,1000],"s":"q\"\\\n\t\u0001é/","o":{}}""", value.jsonString)
        assertEquals("""{"a":[true,false,null,-2.5,1000],"b":1,"o":{},"s":"q\"\\\n\t\u0001é/"}""", value.sortedString)
        for (printed in listOf(value.jsonString, value.sortedString, value.prettyString)) {
            assertEquals(value, JSONValue.parse(printed))
        }
        assertEquals(listOf("b", "a", "s", "o"), JSONValue.parse(value.jsonString)!!.obj!!.keys.toList())
        assertEquals(value, JSONValue.parse(value.jsonString.encodeToByteArray()))
    }

    @Test
    fun malformedTextIsRefused() {
        assertNull(JSONValue.parse("[1,2,]"))
        assertNull(JSONValue.parse("""{"a":1,}"""))
        assertNull(JSONValue.parse(""""abc"""))
        assertNull(JSONValue.parse("""{"a":"b"""))
        assertNull(JSONValue.parse("{} x"))
        assertNull(JSONValue.parse("1 2"))
        assertNull(JSONValue.parse(""))
        assertNull(JSONValue.parse(byteArrayOf(0x22, 0xC3.toByte(), 0x28, 0x22)))   // bad UTF-8 inside a string
    }
}
