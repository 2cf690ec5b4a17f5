/*
 * Remembers network ids with their last signature and, under one lock, reports whether an
 * available, changed or lost event differs from what is stored.
 */
package com.bellator.mobile

internal class NetworkChangeGate(initial: Map<String, String>) {
    private val links: MutableMap<String, String> = initial.toMutableMap()

    @Synchronized
    fun available(id: String): Boolean = if (id in links) false else {
        links[id] = ""
        true
    }

    @Synchronized
    fun changed(id: String, signature: String): Boolean =
        links.put(id, signature) != signature

    @Synchronized
    fun lost(id: String): Boolean = links.remove(id) != null
}
