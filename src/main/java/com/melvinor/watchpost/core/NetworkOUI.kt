/*
 * Resolves a MAC address string to a vendor name by its first six hex digits. The vendor-to-prefix
 * pairs in lists are turned into a prefix-to-vendor map the first time brand runs. brand reduces
 * its input to bare uppercase hex before looking it up, so colon, dash or dot separators and
 * lowercase letters in the MAC all give the same answer. If a prefix is missing from the lists, or
 * the input holds too few hex digits, the result is null rather than a guess.
 */
package com.melvinor.watchpost.core

/**
 * Vendor lookup by MAC OUI prefix (the first 3 bytes of the MAC, uppercase hex). Matching the
 * MAC prefix is a much stronger device signal than keyword-matching the vendor *string*, so it
 * identifies a device whose vendor had no keyword mapping. Fails closed: an unknown MAC returns null.
 */
object NetworkOUI {
    /**
     * Each vendor is paired with its prefixes, written as six uppercase hex digits with no
     * separators. That is the exact form brand cuts from a normalised MAC. An entry with lowercase
     * letters or separators would never match. A prefix listed under two vendors resolves to the
     * later vendor in this list, because table is built with toMap, which keeps the last value for
     * a repeated key.
     */
    private val lists: List<Pair<String, List<String>>> = listOf(
        "MikroTik" to listOf(
            "000C42", "04F41C", "085531", "18FD74", "2CC81B", "38327A", "488F5A",
            "48A98A", "4C5E0C", "64D154", "6C3B6B", "744D28", "789A18", "B869F4", "C4AD34", "CC2DE0", "D0EA11",
            "D401C3", "D4CA6D", "DC2C6E", "E48D8C", "F41E57",
        ),
        "Ubiquiti" to listOf(
            "00156D", "002722", "0418D6", "0CEA14", "18E829", "1C0B8B", "1C6A1B",
            "245A4C", "24A43C", "28704E", "2CE5BD", "44D9E7", "58D61F", "602232", "682E3C", "687251", "68D79A",
            "6C63F8", "70A741", "7483C2", "74ACB9", "74F92C", "74FA29", "784558", "788A20", "802AA8", "847848",
            "8C3066", "8CEDE1", "9041B2", "942A6F", "9C05D6", "A4F8FF", "A89C6C", "AC8BA9", "B4FBE4", "CC35D9",
            "D021F9", "D489C1", "D8B370", "D8C262", "DC9FDB", "E063DA", "E43883", "F09FC2", "F492BF", "F4E2C6",
            "FCECDA",
        ),
        "Keenetic" to listOf(
            "001349", "0019CB", "0023F8", "00A0C5", "042336", "04BF6D", "082697",
            "1071B3", "107BEF", "10C5FA", "143375", "14360E", "14C7C4", "1C740D", "28285D", "301577", "30BD13",
            "3CF75D", "404A03", "445E82", "4463C2", "48EDE6", "4C9EFF", "4CC53E", "5067F0", "50E039", "50FF20",
            "54833A", "588BF3", "5C648E", "5C6A80", "5CE28C", "5CF4AB", "603197", "64DD68", "6C4F89", "7049A2",
            "78C57D", "7C7716", "80EA0B", "88ACC0", "88F3D5", "8C5973", "909F22", "90EF68", "980D67", "A0E4CB",
            "B0B2DC", "B8D526", "B8ECA3", "BC7EC3", "BC9911", "BCCF4F", "C02E5F", "C49A31", "C83374", "C8544B",
            "C86C87", "CC5D4E", "D41AD1", "D43DF3", "D8912A", "D8ECE5", "E4186B", "E8377A", "EC3EB3", "EC43F6",
            "F08756", "F44D5C", "F80DA9", "FC22F4", "FC5ADC", "FC9F2A", "FCF528",
        ),
        "TP-Link" to listOf(
            "000AEB", "001478", "0019E0", "001D0F", "002127", "0023CD", "002586",
            "002719", "003192", "005F67", "040F66", "04C845", "04F9F8", "081F71", "085700", "0C4B54", "0C722C",
            "0C8063", "0C8268", "0CEF15", "1027F5", "105A95", "10FEED", "147590", "148692", "14CC20", "14CF92",
            "14D864", "14E6E4", "14EBB6", "186945", "18A6F7", "18D6C7", "18F22C", "1C3BF3", "1C4419", "1C61B4",
            "1CFA68", "202351", "203626", "206BE7", "20DCE6", "20E15D", "242FD0", "245A5F", "246968", "282CB2",
            "2887BA", "289104", "28EE52", "2C79BE", "306893", "30B49E", "30B5C2", "30DE4B", "30FC68", "3460F9",
            "349672", "34B126", "34E894", "34F716", "388345", "3C06A7", "3C46D8", "3C52A1", "3C64CF", "3C6A48",
            "3C6AD2", "3C7895", "3C846A", "40169F", "403F8C", "409595", "40AE30", "40ED00", "446690", "44B32D",
            "480EEC", "482254", "485F08", "487D2E", "48C381", "4C10D5", "503DD1", "503EAA", "5091E3", "50BD5F",
            "50C7BF", "50D4F7", "50FA84", "547595", "54A703", "54AF97", "54C80F", "54D299", "54E6FC", "58044F",
            "584120", "58D812", "5C628B", "5C63BF", "5C899A", "5CA64F", "5CA6E6", "5CE931", "60156F", "60292B",
            "6032B1", "603A7C", "6083E7", "60A3E3", "60A4B7", "60E327", "645601", "6466B3", "646E97", "647002",
            "687724", "687FF0", "68DDB7", "68FF7B", "6C4CBC", "6C5AB0", "6CB158", "6CE873", "704F57", "7405A5",
            "743989", "74DA88", "74EA3A", "74FECE", "782051", "7844FD", "78605B", "788CB5", "78A106", "78C05A",
            "7C8BCA", "7CB59B", "7CC2C6", "7CF17E", "803C04", "808917", "808F1D", "80AE54", "80EA07", "8416F9",
            "84B890", "84D81B", "882593", "889986", "8C210A", "8C86DD", "8C902D", "8CA6DF", "901F94", "909A4A",
            "90AE1B", "90F652", "940C6D", "94D9B3", "94EF50", "98038E", "98254A", "984827", "9897CC", "98BA5F",
            "98DAC4", "98DED0", "9C216A", "9C4782", "9C5322", "9CA2F4", "9CA615", "A0F3C1", "A41A3A", "A42BB0",
            "A8154D", "A82948", "A829DC", "A842A1", "A8574E", "A86E84", "AC15A2", "AC84C6", "ACA7F1", "B01921",
            "B0487A", "B04E26", "B09575", "B0958E", "B0A7B9", "B0BE76", "B45BD1", "B4B024", "B4C0C3", "B8F883",
            "B8FBB3", "BC071D", "BC4699", "BCD177", "BCD849", "C006C3", "C025E9", "C03A55", "C04A00", "C06118",
            "C0C9E3", "C0E42D", "C46E1F", "C47154", "C4E984", "CC08FB", "CC32E5", "CC3429", "CC68B6", "CCBABD",
            "D02791", "D03745", "D05D01", "D076E7", "D0C7C0", "D4016D", "D46E0E", "D4D6DF", "D807B6", "D80D17",
            "D8150D", "D84489", "D84732", "D85D4C", "D8F12E", "DC0077", "DC6279", "DCFE18", "E005C5", "E0280A",
            "E0D362", "E443CF", "E4C32A", "E4D332", "E4FAC4", "E848B8", "E894F6", "E8DE27", "EC086B", "EC172F",
            "EC26CA", "EC6073", "EC750C", "EC888F", "ECB931", "F0090D", "F0A731", "F0F336", "F42A7D", "F46D2F",
            "F483CD", "F4848D", "F4EC38", "F4F26D", "F4F50B", "F81A67", "F86FB0", "F88C21", "F8C903", "F8CE21",
            "F8D111", "FCD733",
        ),
        "Mercusys" to listOf("00EBD8", "088AF1", "0C1C31", "30169D", "94742E", "FCCA10"),
        "Tenda" to listOf(
            "0495E6", "0840F3", "0C8509", "186FA7", "500FF5", "502B73", "50DA9E",
            "58D9D5", "74DDF0", "809FE4", "8C0528", "8C44BB", "AC4E74", "B0DFC1", "B40F3B", "B83A08", "BC6C96",
            "C83A35", "CC2D21", "D83214", "E865D4",
        ),
        "Netis" to listOf(
            "007263", "045EA4", "048D38", "0CBC35", "30075C", "64EEB7", "88BD09",
            "BC62CE", "BCE001", "DC8E8D", "E4BEED",
        ),
        "Netgear" to listOf(
            "00095B", "000FB5", "00146C", "00184D", "001B2F", "001E2A", "001F33",
            "00223F", "0024B2", "0026F2", "008EF2", "04A151", "08028E", "0836C9", "08BD43", "100C6B", "100D7F",
            "10DA43", "1459C0", "200CC8", "204E7F", "20E52A", "288088", "289401", "28C68E", "2C3033", "2CB05D",
            "30469A", "3498B5", "3894ED", "3C3786", "405D82", "4494FC", "44A56E", "4C60DE", "504A6E", "506A03",
            "54077D", "6CB0CE", "6CCDD6", "744401", "78D294", "803773", "80CC9C", "841B5E", "8C3BAD", "8CF67D",
            "941865", "943B22", "94A67E", "9C3DCF", "9CC9EB", "9CD36D", "A00460", "A021B7", "A040A0", "A06391",
            "A42B8C", "B03956", "B07FB9", "B0B98A", "BCA511", "C03F0E", "C0FFD4", "C40415", "C43DC7", "C8102F",
            "C89E43", "CC40D0", "DCEF09", "E0469A", "E046EE", "E091F5", "E0C250", "E4F4C6", "E8FCAF", "F87394",
        ),
        "Ruijie" to listOf(
            "0011AD", "00749C", "105F02", "10823D", "14144B", "28D0F5", "300D9E",
            "4881D4", "4C4968", "541651", "5423E3", "58696C", "58B4BB", "7042D3", "70856C", "7085C4", "7408AA",
            "78ECB5", "800588", "8CDD30", "984A6B", "9C2BA6", "9CCE88", "C0A476", "C0B8E6", "C470AB", "C4B25B",
            "C8CD55", "D43127", "D8332A", "E05D54", "ECB970", "F0748D", "FC599F",
        ),
        "Cambium" to listOf("000456", "30CBC7", "58C17A", "9014AF", "906D62", "B4A25C", "BCA993", "BCE67C", "FC1165"),
        "Mimosa" to listOf("20B5C6", "849CA4", "8CB6C5", "9070BF", "CC54FE", "D0B0DF"),
        "APC" to listOf("00C0B7", "282986"),
        "Eaton" to listOf("00054B", "000CC1", "001345", "001645", "001864", "002085", "0022D5", "008099"),
        "CyberPower" to listOf("000C15"),
    )

    /**
     * Inverts lists so that every prefix becomes a key pointing at its vendor, for example
     * "000C42" to "MikroTik". Kotlin's default lazy builds this map once, on the first brand call,
     * and synchronises that first build, so concurrent first calls share a single map. Later calls
     * reuse it without rebuilding.
     */
    private val table: Map<String, String> by lazy { lists.flatMap { (v, ouis) -> ouis.map { it to v } }.toMap() }

    /** Vendor for a MAC's OUI prefix, or null when the MAC has fewer than 6 hex digits or the prefix is unknown (fail closed). */
    fun brand(mac: String): String? {
        // Uppercases first so that lowercase hex letters pass the A–F test. The filter then drops
        // every other character, including separators. For example, "00:0c:42:aa:bb:cc" becomes
        // "000C42AABBCC".
        val hex = mac.uppercase().filter { it.isDigit() || it in 'A'..'F' }
        // A MAC with fewer than six hex characters left cannot supply a full prefix, so it returns
        // null. For example, "00:0C" reduces to "000C", and an empty string reduces to nothing;
        // both end here.
        if (hex.length < 6) return null
        // Looks up only the first six hex digits, so any longer input is cut down to its OUI.
        // Tracing the example above, "000C42AABBCC" gives "000C42", which returns "MikroTik". A
        // prefix that is not a key in table returns null from the map lookup.
        return table[hex.take(6)]
    }
}
