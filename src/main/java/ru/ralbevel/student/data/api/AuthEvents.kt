/*
 * Shared flow broadcasting session expiry; it buffers up to four unconsumed signals for slow
 * subscribers.
 */
package ru.ralbevel.student.data.api

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Глобальное событие «сессия истекла».
 */
object AuthEvents {
    val expired = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
}
