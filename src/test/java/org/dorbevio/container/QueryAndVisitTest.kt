/*
 * Checks selectByQuery, visit, visitAttributes and cleanCacheVisitor. Queries take the form
 * relation[id], where the id may hold '*' wildcards, and a '/' after the closing bracket carries
 * the next query into each element found. "contained[...]" selects among contained elements, and
 * classes with a single relation also accept a bare or braced id. Visits are checked on a cycle of
 * references, with one visitor reused across walks.
 */
package org.dorbevio.container

import org.dorbevio.impl.ChannelTypeImpl
import org.dorbevio.impl.DeployUnitImpl
import org.dorbevio.impl.DictionaryTypeImpl
import org.dorbevio.impl.DictionaryValueImpl
import org.dorbevio.impl.FragmentDictionaryImpl
import org.dorbevio.impl.NodeTypeImpl
import org.dorbevio.impl.TypedElementImpl
import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.util.ModelAttributeVisitor
import org.dorbevio.modeling.api.util.ModelVisitor
import org.garnodex.impl.DefaultGarnoDexFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class QueryAndVisitTest {

    /**
     * A NodeTypeImpl whose key is "name/version", as the queries below show with "base/1".
     */
    private fun node(name: String) = NodeTypeImpl().also { it.name = name; it.version = "1" }

    @Test
    fun queriesFollowRelationsByKeyOrWildcardAndGoOnIntoSubqueries() {
        val router = node("router")
        val base = node("base")
        val dictionaryType = DictionaryTypeImpl().also { it.setGenerated_KMF_ID("dt") }
        base.dictionaryType = dictionaryType
        router.addSuperTypes(base)
        router.addSuperTypes(node("bridge"))
        assertEquals(listOf(base), router.selectByQuery("superTypes[base/1]"))
        // The subquery after the braced id goes into base and reaches its contained dictionary
        // type.
        assertEquals(listOf(dictionaryType), router.selectByQuery("superTypes[{base/1}]/contained[*]"))
        // "b*" matches both keys; the order is not checked.
        assertEquals(setOf("base/1", "bridge/1"), router.selectByQuery("superTypes[b*]").map { (it as NodeTypeImpl).internalGetKey() }.toSet())
        assertEquals(listOf(dictionaryType), base.selectByQuery("contained[d*]"))
        // An unclosed bracket, or no bracket at all, selects nothing rather than throwing.
        assertEquals(emptyList<Any>(), router.selectByQuery("superTypes[base/1"))
        assertEquals(emptyList<Any>(), router.selectByQuery("superTypes"))
    }

    @Test
    fun aSingleReferenceIsQueriedAsItsElementAndGoesOnIntoSubqueries() {
        val unit = DeployUnitImpl().also { it.setGenerated_KMF_ID("jar") }
        val channel = ChannelTypeImpl()
        val router = node("router")
        channel.setDeployUnit(unit)
        router.deployUnit = unit
        val channelDictionary = DictionaryTypeImpl().also { channel.setDictionaryType(it) }
        val routerDictionary = DictionaryTypeImpl().also { router.dictionaryType = it }
        for (type in listOf<KMFContainer>(channel, router)) {
            // A single reference is queried like a relation of one element: "j*" matches the key
            // "jar", and the unit contains nothing, so its contained query is empty.
            assertEquals(listOf(unit), type.selectByQuery("deployUnit[j*]"))
            assertEquals(emptyList<Any>(), type.selectByQuery("deployUnit[jar]/contained[*]"))
        }
        assertEquals(listOf(channelDictionary), channel.selectByQuery("dictionaryType[*]"))
        assertEquals(listOf(routerDictionary), router.selectByQuery("dictionaryType[*]"))

        val factory = DefaultGarnoDexFactory()
        val stop = factory.createAdaptationPrimitive()
        val last = factory.createParallelStep().also { it.addAdaptations(stop) }
        for (step in listOf(factory.createStep(), factory.createSequentialStep(), factory.createParallelStep())) {
            step.setNextStep(last)
            // Every step kind follows nextStep the same way, and the chained query then lists the
            // adaptations of the parallel step it reaches.
            assertEquals(listOf(last), step.selectByQuery("nextStep[*]"))
            assertEquals(listOf(stop), step.selectByQuery("nextStep[*]/adaptations[*]"))
        }
    }

    @Test
    fun theClassesWithOneRelationTakeTheShortForm() {
        val dictionary = FragmentDictionaryImpl()
        val port = DictionaryValueImpl().also { it.name = "port" }
        dictionary.addValues(port)
        // The bare id, a braced pattern and the full form all reach values, the class's only
        // relation.
        assertEquals(listOf(port), dictionary.selectByQuery("port"))
        assertEquals(listOf(port), dictionary.selectByQuery("{po*}"))
        assertEquals(listOf(port), dictionary.selectByQuery("values[port]"))
    }

    @Test
    fun aRecursiveVisitReachesEachReferenceAndEndsOnACycle() {
        val list = TypedElementImpl().also { it.name = "List" }
        val map = TypedElementImpl().also { it.name = "Map" }
        list.addGenericTypes(map)
        map.addGenericTypes(list)
        val reached = ArrayList<String>()
        val visitor = object : ModelVisitor() {
            override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
                reached.add((parent as TypedElementImpl).name + "." + refNameInParent + "=" + (elem as TypedElementImpl).name)
            }
        }
        list.visit(visitor, true, true, true)
        // Map's reference back to List is reported, but the walk does not go into List again, so
        // the cycle ends after two calls.
        assertEquals(listOf("List.genericTypes=Map", "Map.genericTypes=List"), reached)
        reached.clear()
        list.visit(visitor, true, true, true)
        // The visitor's record is cleared when the first walk ends, so reusing it gives the same
        // two calls.
        assertEquals(2, reached.size)
        reached.clear()
        list.visit(visitor, true, true, false)
        // genericTypes is not a containment, so with non-contained references off nothing is
        // reached.
        assertEquals(emptyList<String>(), reached)

        val names = ArrayList<String>()
        node("router").visitAttributes(object : ModelAttributeVisitor {
            override fun visit(value: Any?, name: String, parent: KMFContainer) {
                names.add(name)
            }
        })
        // The five attributes of a NodeTypeImpl; the order is not checked.
        assertEquals(setOf("abstract", "bean", "name", "factoryBean", "version"), names.toSet())
    }

    @Test
    fun cleanCacheVisitorDropsTheCachedPathsBelowAnElement() {
        val channel = ChannelTypeImpl()
        val dictionaryType = DictionaryTypeImpl().also { it.setGenerated_KMF_ID("dt") }
        channel.setDictionaryType(dictionaryType)
        assertEquals("dictionaryType[dt]", dictionaryType.path())
        channel.visit(cleanCacheVisitor, true, true, false)
        // path() has been computed first, and the visit from the channel still leaves both caches
        // null on the contained element.
        assertNull(dictionaryType.path_cache)
        assertNull(dictionaryType.key_cache)
    }

}
