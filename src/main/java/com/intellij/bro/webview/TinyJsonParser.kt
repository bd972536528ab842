/*
 * Parses JSON text by recursive descent into LinkedHashMaps, Strings, Longs, Doubles, Booleans and
 * nulls, with parseObject as the entry point. A single cursor, index, is shared by all helpers.
 * Each helper starts reading where the previous one stopped and leaves index just past what it
 * consumed, so they must run in grammar order. Syntax problems the helpers detect raise
 * IllegalStateException through error(), naming the offending index.
 */
package com.intellij.bro.webview

/** Minimal JSON parser; returns string-keyed maps and scalars. */
internal class TinyJsonParser(private val source: String) {
    /**
     * Position of the next unread character; it is never reset, so one instance parses one
     * document.
     */
    private var index = 0

    /**
     * Leaves index just past the matching '}'; linkedMapOf keeps keys in source order, and a
     * repeated key keeps its last value, e.g. {"a":1,"a":2} gives a=2L.
     */
    fun parseObject(): Map<String, Any?> {
        skipWhitespace()
        expect('{')
        skipWhitespace()
        val result = linkedMapOf<String, Any?>()
        // "{}" returns at once, because the loop below demands a key string first.
        if (peek() == '}') {
            index += 1
            return result
        }

        while (true) {
            val key = parseString()
            skipWhitespace()
            expect(':')
            skipWhitespace()
            result[key] = parseValue()
            skipWhitespace()
            // After a ',' the loop reads a key again, so {"a":1,} fails in parseString's
            // expect('"'); index - 1 is the character nextChar just consumed.
            when (nextChar()) {
                ',' -> skipWhitespace()
                '}' -> return result
                else -> error("Unexpected token '${source[index - 1]}' at index ${index - 1}")
            }
        }
    }

    /**
     * Picks the sub-parser from the first character without consuming it; only objects, strings,
     * numbers and the three literals are recognized.
     */
    private fun parseValue(): Any? {
        return when (peek()) {
            '"' -> parseString()
            '{' -> parseObject()
            't' -> parseLiteral("true", true)
            'f' -> parseLiteral("false", false)
            'n' -> parseLiteral("null", null)
            '-', in '0'..'9' -> parseNumber()
            else -> error("Unexpected value token '${peek()}' at index $index")
        }
    }

    /**
     * Consumes from the opening quote through the closing one, decoding escapes, so the source
     * text "a\nb" yields a, newline, b.
     */
    private fun parseString(): String {
        expect('"')
        val result = StringBuilder()
        while (index < source.length) {
            when (val ch = nextChar()) {
                '"' -> return result.toString()
                '\\' -> result.append(parseEscape())
                else -> result.append(ch)
            }
        }
        error("Unterminated string literal")
    }

    /**
     * Runs after the backslash was consumed and maps the escape letter to its character.
     */
    private fun parseEscape(): Char {
        return when (val ch = nextChar()) {
            '"', '\\', '/' -> ch
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> {
                val value = source.substring(index, index + 4).toInt(16)
                index += 4
                value.toChar()
            }
            else -> error("Unsupported escape sequence \\${ch}")
        }
    }

    /**
     * Scans optional minus, digits, optional fraction and optional exponent, then converts the
     * whole slice in one call.
     */
    private fun parseNumber(): Number {
        val start = index
        if (peek() == '-') {
            index += 1
        }
        while (index < source.length && source[index].isDigit()) {
            index += 1
        }
        // A '.' or an exponent makes the result a Double, otherwise a Long: "-12" gives -12L, "3.5"
        // gives 3.5 and "1e-7" gives 1.0E-7.
        val isFloat = index < source.length && source[index] == '.'
        if (isFloat) {
            index += 1
            while (index < source.length && source[index].isDigit()) {
                index += 1
            }
        }
        val hasExponent = index < source.length && (source[index] == 'e' || source[index] == 'E')
        if (hasExponent) {
            index += 1
            // The exponent may carry one sign, as in "2E+3".
            if (index < source.length && (source[index] == '+' || source[index] == '-')) index += 1
            while (index < source.length && source[index].isDigit()) {
                index += 1
            }
        }
        if (isFloat || hasExponent) return source.substring(start, index).toDouble()
        return source.substring(start, index).toLong()
    }

    /**
     * Requires the whole keyword at index, so "nul" fails here.
     */
    private fun parseLiteral(expected: String, value: Any?): Any? {
        if (!source.startsWith(expected, index)) {
            error("Expected '$expected' at index $index")
        }
        index += expected.length
        return value
    }

    private fun skipWhitespace() {
        while (index < source.length && source[index].isWhitespace()) {
            index += 1
        }
    }

    /**
     * Consumes a character even on mismatch, hence the index - 1 in the message.
     */
    private fun expect(expected: Char) {
        val actual = nextChar()
        if (actual != expected) {
            error("Expected '$expected' at index ${index - 1}, got '$actual'")
        }
    }

    /**
     * Throws at end of input rather than returning a sentinel, so callers need no bounds checks;
     * peek below does the same without consuming.
     */
    private fun nextChar(): Char {
        if (index >= source.length) {
            error("Unexpected end of input")
        }
        return source[index++]
    }

    private fun peek(): Char {
        if (index >= source.length) {
            error("Unexpected end of input")
        }
        return source[index]
    }
}
