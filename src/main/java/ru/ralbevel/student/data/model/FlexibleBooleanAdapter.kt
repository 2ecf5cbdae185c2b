/*
 * Read peeks at the token type, consumes exactly one value and maps it to a Boolean; write emits a
 * plain JSON boolean.
 */
package ru.ralbevel.student.data.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Воспринимает и boolean, и number (0/1), и string ("true"/"1"); null и прочее дают false. */
class FlexibleBooleanAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean) {
        out.value(value)
    }
    override fun read(input: JsonReader): Boolean {
        return when (input.peek()) {
            JsonToken.BOOLEAN -> input.nextBoolean()
            // Any nonzero integer, such as 2 or -1, reads as true.
            JsonToken.NUMBER  -> input.nextInt() != 0
            JsonToken.STRING  -> {
                val s = input.nextString()
                // Only "1" or "true" in any case count, so "TRUE" gives true and "yes" gives
                // false.
                s == "1" || s.equals("true", ignoreCase = true)
            }
            // Null is consumed too, which keeps the reader aligned with the next value.
            JsonToken.NULL -> { input.nextNull(); false }
            else      -> { input.skipValue(); false }
        }
    }
}
