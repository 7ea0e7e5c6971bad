/*
 * Parses XML text in one recursive-descent pass into immutable XMLTree nodes, then offers lookup
 * by local name over children and descendants. The public parse turns bytes into a string and
 * hands it to Parser, whose private cursor i moves forward through that string. Parser.document
 * skips prolog matter, parses one root with element(), which recurses for nested children, and
 * then allows only skippable matter after it. Entity decoding in unescaped applies to attribute
 * values and to text between tags, but not to CDATA.
 */
package com.melvinor.watchpost.core

/**
 * A minimal XML element tree: decoded character data, declarations skipped, and only
 * predefined and numeric character entities resolved.
 */
data class XMLTree(
  /** Local name, namespace prefix stripped. */
  val name: String,
  /** Decoded character data and CDATA, whitespace-trimmed. */
  val text: String,
  /** Attribute values, entities decoded, keyed by attribute name as written. */
  val attributes: Map<String, String>,
  val children: List<XMLTree>,
) {
  /**
   * Returns only the first match in order; children(name) below keeps every match.
   */
  fun child(name: String): XMLTree? = children.firstOrNull { it.name == name }

  fun children(name: String): List<XMLTree> = children.filter { it.name == name }

  /** Text of the first child with this name. */
  fun text(name: String): String? = child(name)?.text

  /** First descendant with this name, depth-first in document order. */
  fun descendant(name: String): XMLTree? {
    // Each child is tested before its own subtree is searched, so for <a><b><x/></b><x/></a> the x
    // nested inside b is found before its later sibling.
    for (c in children) {
      if (c.name == name) return c
      c.descendant(name)?.let { return it }
    }
    return null
  }

  /** Every descendant with this name, depth-first in document order. */
  fun descendants(name: String): List<XMLTree> =
    children.flatMap { (if (it.name == name) listOf(it) else emptyList()) + it.descendants(name) }

  companion object {
    /** Parses UTF-8 bytes into a tree, or null when the document is malformed. */
    fun parse(bytes: ByteArray): XMLTree? = parse(bytes.decodeToString())

    /**
     * Only Malformed becomes null; any other exception thrown while parsing propagates to the
     * caller.
     */
    fun parse(text: String): XMLTree? =
      try {
        Parser(text).document()
      } catch (e: Malformed) {
        null
      }
  }

  private class Malformed : Exception()

  private class Parser(private val s: String) {
    fun document(): XMLTree {
      // Starting the cursor at 1 drops a leading byte-order mark.
      if (s.startsWith('\uFEFF')) i = 1 // skip a leading byte-order mark
      misc()
      if (i >= s.length || s[i] != '<') throw Malformed()
      val root = element()
      misc()
      // Anything left after the root other than whitespace, comments or declarations, such as a
      // second root element, makes the document malformed.
      if (i < s.length) throw Malformed()
      return root
    }

    private var i = 0

    private fun misc() {
      while (i < s.length) {
        if (s[i].isWhitespace() || s[i] == '\u0000') {
          i++
        } else if (s.startsWith("<?", i)) {
          skipPast("?>")
        } else if (s.startsWith("<!--", i)) {
          skipPast("-->")
        } else if (s.startsWith("<!", i)) {
          // This test has to come after the "<!--" test, because a comment may hold a '>' that
          // would end the skip too early.
          skipPast(">") // <!DOCTYPE ...> and similar declarations
        } else break
      }
    }

    private fun skipPast(end: String) {
      val range = s.indexOf(end, i)
      // An unterminated construct throws instead of running to the end of the input.
      if (range < 0) throw Malformed()
      i = range + end.length
    }

    private fun name(): String {
      val start = i
      // A name stops at whitespace, '>', '/' or '=', so "<a/>" yields the name "a".
      while (i < s.length && !s[i].isWhitespace() && s[i] != '>' && s[i] != '/' && s[i] != '=') {
        i++
      }
      // An empty name, as in "<>" or "< a>", is rejected.
      if (i == start) throw Malformed()
      return s.substring(start, i)
    }

    private fun spaces() {
      while (i < s.length && s[i].isWhitespace()) i++
    }

    /** Parses one element, starting at its '<', with its attributes, text and children. */
    private fun element(): XMLTree {
      i++ // '<'
      val tag = name()
      val attributes = mutableMapOf<String, String>()
      while (true) {
        spaces()
        if (i >= s.length) throw Malformed()
        if (s[i] == '>') {
          i++
          break
        }
        if (s.startsWith("/>", i)) {
          i += 2
          // A self-closing element has empty text and no children, and its prefix is dropped, so
          // "x:item" becomes "item".
          return XMLTree(tag.substringAfterLast(':'), "", attributes, emptyList())
        }
        val key = name()
        spaces()
        if (i >= s.length || s[i] != '=') throw Malformed()
        i++
        spaces()
        val quote = s.getOrNull(i) ?: throw Malformed()
        if (quote != '"' && quote != '\'') throw Malformed()
        val close = s.indexOf(quote, i + 1)
        if (close < 0) throw Malformed()
        // The value runs to the next matching quote, so the other kind of quote may appear inside
        // it; a repeated key overwrites the earlier value.
        attributes[key] = unescaped(s.substring(i + 1, close))
        i = close + 1
      }
      val body = StringBuilder()
      val children = mutableListOf<XMLTree>()
      while (true) {
        val from = s.indexOf('<', i)
        if (from < 0) throw Malformed()
        if (from > i) body.append(unescaped(s.substring(i, from)))
        i = from
        when {
          s.startsWith("</", i) -> {
            i += 2
            // The closing tag is compared with the full name, prefix included, because the prefix
            // is stripped only when the node is built.
            if (name() != tag) throw Malformed()
            spaces()
            if (i >= s.length || s[i] != '>') throw Malformed()
            i++
            return XMLTree(tag.substringAfterLast(':'), body.toString().trim(), attributes, children)
          }
          s.startsWith("<![CDATA[", i) -> {
            val end = s.indexOf("]]>", i)
            if (end < 0) throw Malformed()
            // Nine is the length of "<![CDATA["; the section's content is appended without entity
            // decoding.
            body.append(s, i + 9, end)
            i = end + 3
          }
          s.startsWith("<!--", i) -> skipPast("-->")
          s.startsWith("<?", i) -> skipPast("?>")
          else -> children.add(element())
        }
      }
    }

    private fun unescaped(raw: String): String {
      // Text without '&' is returned unchanged, without building a copy.
      if (!raw.contains('&')) return raw
      val out = StringBuilder()
      var k = 0
      while (k < raw.length) {
        val c = raw[k]
        if (c != '&') {
          out.append(c)
          k++
          continue
        }
        val semi = raw.indexOf(';', k)
        // A bare '&' with no later ';' is kept as a literal character.
        if (semi < 0) {
          out.append(c)
          k++
          continue
        }
        val entity = raw.substring(k + 1, semi)
        val codePoint =
          when {
            entity == "amp" -> '&'.code
            entity == "lt" -> '<'.code
            entity == "gt" -> '>'.code
            entity == "quot" -> '"'.code
            entity == "apos" -> '\''.code
            // Hex references are decoded from base 16, so "&#x41;" gives 0x41, which is 'A'.
            entity.startsWith("#x") || entity.startsWith("#X") ->
              entity.drop(2).toIntOrNull(16)
            entity.startsWith("#") -> entity.drop(1).toIntOrNull()
            else -> null
          }
        // For an unknown entity, only the '&' is copied here, and the name and ';' that follow are
        // then copied as ordinary characters.
        if (codePoint == null) {
          out.append(c)
          k++
          continue
        }
        if (codePoint < 0x10000) {
          out.append(codePoint.toChar())
        } else {
          // Code points above the Basic Multilingual Plane become a surrogate pair: 0x1F600 gives
          // u = 0xF600, a high unit of 0xD800 + 0x3D = 0xD83D and a low unit of 0xDC00 + 0x200 =
          // 0xDE00.
          val u = codePoint - 0x10000
          out.append((0xD800 + (u shr 10)).toChar()).append((0xDC00 + (u and 0x3FF)).toChar())
        }
        k = semi + 1
      }
      return out.toString()
    }
  }
}
