/*
 * Removes a lifecycle observer when a Compose disposable effect is disposed, so the observer stops
 * getting lifecycle events.
 */
package com.branetia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposer(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
  override fun dispose() = owner.lifecycle.removeObserver(observer)
}
