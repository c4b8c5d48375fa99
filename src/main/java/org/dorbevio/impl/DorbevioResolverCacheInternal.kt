package org.dorbevio.impl

import org.dorbevio.container.KMFContainerImpl

/**
 * Resolves the id part of a query against the keys of a collection. A '*' in the id stands for any
 * run of characters; each id's compiled pattern is kept for the next query that uses it.
 */
object DorbevioResolverCacheInternal {

    private val patterns = HashMap<String, Regex>()

    /**
     * The non-null elements of collection whose key matches queryID.
     */
    fun filter(queryID: String, collection: Collection<Any?>): List<Any> {
        val pattern = patterns.getOrPut(queryID) { Regex(queryID.split('*').joinToString(".*") { Regex.escape(it) }) }
        val result = ArrayList<Any>()
        for (element in collection) {
            val key = (element as? KMFContainerImpl)?.internalGetKey()
            if (element != null && key != null && pattern.matches(key)) {
                result.add(element)
            }
        }
        return result
    }

}
