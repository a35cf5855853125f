/*
 * Turns a raw caller ID into a plus-prefixed digit string and rewrites local Slovak forms to +421;
 * it returns null when nothing usable is left.
 */
package sk.galderen.pos.incoming

/**
 * Normalizácia CLID na formát E.164. Lokálne slovenské formáty sa prekladajú na +421,
 * napr. 0921xxxxxx → +421921xxxxxx. Ostatné čísla ostávajú medzinárodné.
 */
object PhoneNormalizer {
    fun normalize(input: String?): String? {
        if (input.isNullOrBlank()) return null
        val cleaned = StringBuilder()
        val trimmed = input.trim()
        var plusSeen = false
        // A plus is kept only if it comes before any digit, and every other non-digit character is
        // dropped.
        for (ch in trimmed) {
            if (ch == '+' && cleaned.isEmpty()) {
                plusSeen = true
                cleaned.append(ch)
            } else if (ch.isDigit()) {
                cleaned.append(ch)
            }
        }
        if (cleaned.isEmpty()) return null
        // Without a leading plus, a 00 prefix means international, so 00421921123456 becomes
        // +421921123456.
        if (!plusSeen && cleaned.startsWith("00")) {
            cleaned.clear()
            cleaned.append('+').append(trimmed.filter { it.isDigit() }.removePrefix("00"))
        } else if (!cleaned.startsWith("+")) {
            cleaned.insert(0, '+')
        }
        val value = cleaned.toString()
        // Results of four characters or fewer, such as +123, are rejected.
        if (value.length <= 4) return null

        return when {
            // 0921123456 becomes +0921123456 and then +421921123456.
            value.startsWith("+09") && value.length >= 11 -> "+421" + value.removePrefix("+0")
            value.startsWith("+0") -> "+421" + value.removePrefix("+0")
            // A bare nine-digit number, such as 921123456, becomes +921123456 (length 10) and then
            // +421921123456.
            value.startsWith("+9") && value.length == 10 -> "+421" + value.removePrefix("+")
            else -> value
        }
    }
}
