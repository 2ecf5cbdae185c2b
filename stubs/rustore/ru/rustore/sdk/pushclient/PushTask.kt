// Stand-in for the RuStore push SDK (not served by any registry): a task that is already complete.
package ru.rustore.sdk.pushclient

/** Holds a value or an error; each listener runs at once, and each add returns the same task. */
class PushTask<T> private constructor(private val value: T?, private val error: Throwable?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): PushTask<T> = apply { if (error == null) listener(value as T) }

    fun addOnFailureListener(listener: (Throwable) -> Unit): PushTask<T> = apply { error?.let(listener) }

    companion object {
        /** Runs [block] now; what it throws becomes the task's error. */
        fun <T> of(block: () -> T): PushTask<T> =
            try { PushTask(block(), null) } catch (e: Exception) { PushTask(null, e) }
    }
}
