package com.bellator.mobile

internal object ProfileEncoding {
    /**
     * Turns the JSON escape `\/` into a plain slash and keeps every other
     * escape sequence unchanged.
     */
    fun forYaml(json: String): String = buildString(json.length) {
        var index = 0
        while (index < json.length) {
            val character = json[index]
            val next = index + 1
            when {
                // E.g. `a\/b` becomes `a/b`, but `\\/` stays `\\/` because the `\\` pair is
                // consumed first.
                character == '\\' && next < json.length && json[next] == '/' -> {
                    append('/'); index += 2
                }
                // A trailing backslash with nothing after it is copied unchanged by the last
                // branch.
                character == '\\' && next < json.length -> {
                    append('\\'); append(json[next]); index += 2
                }
                else -> { append(character); index += 1 }
            }
        }
    }
}
