// A plain XML tree for the ISAPI and ONVIF device stand-ins (parsed with the JDK's DOM, written back with or
// without namespace prefixes), so the app's code can run in tests and the start; not any device's own XML code.
package com.melvinor.watchpost.stubs

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * One element: local [name] (prefix dropped), attributes (namespace declarations dropped), trimmed [text] and
 * [children]. Mutable, so a stand-in keeps its state in it and a write reads back.
 */
class DeviceXml(
    var name: String,
    var text: String = "",
    val attributes: MutableMap<String, String> = linkedMapOf(),
    val children: MutableList<DeviceXml> = mutableListOf(),
) {
    /** The namespace URI the element was read in; null for one built here. */
    var namespace: String? = null

    fun child(name: String): DeviceXml? = children.firstOrNull { it.name == name }

    fun children(name: String): List<DeviceXml> = children.filter { it.name == name }

    fun text(name: String): String? = child(name)?.text

    /** The first descendant (depth first) called [name]. */
    fun find(name: String): DeviceXml? {
        for (c in children) {
            if (c.name == name) return c
            c.find(name)?.let { return it }
        }
        return null
    }

    /** Adds [child] and answers this element, for building. */
    fun add(child: DeviceXml): DeviceXml = apply { children += child }

    /** Adds a leaf [name] holding [value]. */
    fun leaf(name: String, value: Any): DeviceXml = add(DeviceXml(name, value.toString()))

    /** Sets the text of the child [name], adding it at the end when missing. */
    fun set(name: String, value: Any) {
        child(name)?.let { it.text = value.toString(); it.children.clear() } ?: leaf(name, value)
    }

    /** Puts [node] in place of the first child with its name, or adds it. */
    fun replace(node: DeviceXml) {
        val at = children.indexOfFirst { it.name == node.name }
        if (at >= 0) children[at] = node else children += node
    }

    fun copy(): DeviceXml =
        DeviceXml(name, text, LinkedHashMap(attributes), children.mapTo(mutableListOf()) { it.copy() })

    /**
     * The element as markup: this element under [prefix], its children and everything below them under
     * [childPrefix] (no prefix when null). Text and attribute values are escaped.
     */
    fun markup(prefix: String? = null, childPrefix: String? = prefix): String {
        val tag = if (prefix == null) name else "$prefix:$name"
        val attrs = attributes.entries.joinToString("") { " ${it.key}=\"${escape(it.value)}\"" }
        if (children.isEmpty() && text.isEmpty()) return "<$tag$attrs/>"
        val inner = escape(text) + children.joinToString("") { it.markup(childPrefix, childPrefix) }
        return "<$tag$attrs>$inner</$tag>"
    }

    /** [markup] with the XML declaration in front. */
    fun document(): String = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + markup()

    override fun toString(): String = markup()

    companion object {
        /** An element named [name] holding [children]. */
        fun of(name: String, vararg children: DeviceXml): DeviceXml =
            DeviceXml(name, children = children.toMutableList())

        /** A leaf element. */
        fun leafOf(name: String, value: Any): DeviceXml = DeviceXml(name, value.toString())

        fun parse(text: String): DeviceXml? = parse(text.encodeToByteArray())

        /** The root element of [bytes], or null when they are no well-formed XML. */
        fun parse(bytes: ByteArray): DeviceXml? = try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                isExpandEntityReferences = false
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val doc = factory.newDocumentBuilder().apply { setErrorHandler(null) }.parse(ByteArrayInputStream(bytes))
            of(doc.documentElement)
        } catch (_: Exception) {
            null
        }

        /** The tree of a DOM element. */
        internal fun of(element: Element): DeviceXml {
            val node = DeviceXml(element.localName ?: element.tagName.substringAfter(':'))
            node.namespace = element.namespaceURI
            val attrs = element.attributes
            for (i in 0 until attrs.length) {
                val a = attrs.item(i)
                val qualified = a.nodeName
                if (qualified == "xmlns" || qualified.startsWith("xmlns:")) continue
                node.attributes[a.localName ?: qualified.substringAfter(':')] = a.nodeValue
            }
            val text = StringBuilder()
            val kids = element.childNodes
            for (i in 0 until kids.length) {
                val k = kids.item(i)
                when (k.nodeType) {
                    Node.ELEMENT_NODE -> node.children += of(k as Element)
                    Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> text.append(k.nodeValue)
                }
            }
            node.text = text.toString().trim()
            return node
        }

        fun escape(s: String): String =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
