package com.melvinor.watchpost.core

/** Compares two strings so that runs of digits are ordered by their numeric
 *  value ("cam2" before "cam10"); everything else compares by character. */
fun numericCompare(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
        if (a[i].isDigit() && b[j].isDigit()) {
            var endA = i
            while (endA < a.length && a[endA].isDigit()) endA++
            var endB = j
            while (endB < b.length && b[endB].isDigit()) endB++
            // Leading zeros don't count; a longer number is the larger one.
            val numA = a.substring(i, endA).trimStart('0')
            val numB = b.substring(j, endB).trimStart('0')
            // For "007" and "10", the trimmed "7" is shorter than "10", so 7 sorts first. Digit
            // strings of equal length compare the same as text and as numbers.
            if (numA.length != numB.length) return numA.length.compareTo(numB.length)
            val cmp = numA.compareTo(numB)
            if (cmp != 0) return cmp
            i = endA
            j = endB
            continue
        }
        if (a[i] != b[j]) return a[i].compareTo(b[j])
        i++
        j++
    }
    // A string that is a prefix of the other sorts first ("cam" before "cam1"). "cam01" and "cam1"
    // compare equal.
    return (a.length - i).compareTo(b.length - j)
}
