package net.midemex.service

import android.os.Binder

/**
 * Hands a bound client the service itself.
 */
class LocalBinder<T>(val service: T) : Binder()
