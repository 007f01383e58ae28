// Stand-in for the host's reactive library: observable maps and properties.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap.SimpleImmutableEntry

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /**
   * Events here carry only the new value, null on removal; in the rd library, Update and Remove
   * events also carry the old value.
   */
  sealed class Event<K, V>(val key: K, val newValue: V?) {
    class Add<K, V>(key: K, newValue: V) : Event<K, V>(key, newValue)
    class Update<K, V>(key: K, newValue: V) : Event<K, V>(key, newValue)
    class Remove<K, V>(key: K) : Event<K, V>(key, null)
  }

  // Tells the handler of every present entry as an add, then of each change, until the lifetime ends.
  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)

  // Runs the handler for every present and later entry, with a lifetime that ends when the entry goes or is replaced.
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      val value = event.newValue ?: return@advise
      handler(lifetime.createNested().also { entryLifetimes[event.key] = it }, SimpleImmutableEntry(event.key, value))
    }
  }
}

class ViewableMap<K : Any, V : Any> private constructor(private val map: LinkedHashMap<K, V>) : IViewableMap<K, V>, Map<K, V> by map {
  constructor() : this(LinkedHashMap())

  private val handlers = mutableListOf<(IViewableMap.Event<K, V>) -> Unit>()

  operator fun set(key: K, value: V) {
    val old = map.put(key, value)
    if (old == null) fire(IViewableMap.Event.Add(key, value))
    else if (old != value) fire(IViewableMap.Event.Update(key, value))
  }

  fun remove(key: K): V? = map.remove(key)?.also { fire(IViewableMap.Event.Remove(key)) }

  private fun fire(event: IViewableMap.Event<K, V>) = handlers.toList().forEach { it(event) }

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    map.toList().forEach { (key, value) -> handler(IViewableMap.Event.Add(key, value)) }
  }
}

fun <K : Any, V : Any, T : Any> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: ViewableMap<K, T>, transform: (V) -> T) =
  advise(lifetime) { event ->
    val value = event.newValue
    if (value == null) target.remove(event.key) else target[event.key] = transform(value)
  }

open class Property<T>(initial: T) {
  private val handlers = mutableListOf<(T) -> Unit>()

  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      handlers.toList().forEach { it(newValue) }
    }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

/**
 * Unlike the rd library's OptProperty, which can start without a value and tells handlers nothing
 * until one is set, this one needs an initial value and tells it on advise.
 */
class OptProperty<T>(initial: T) : Property<T>(initial)

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (!it) action() }
