/*
 * Checks element comparison and trace building on NodeTypeImpl elements from node(), which differ
 * only in the id of their contained DictionaryTypeImpl and, in some cases, in bean. modelEquals
 * and deepModelEquals are compared on that difference. toTraces is checked for what it emits at
 * each flag setting. createTraces is checked both for the events it returns and for the same
 * events reaching an element listener in the same order.
 */
package org.dorbevio.container

import org.dorbevio.impl.DeployUnitImpl
import org.dorbevio.impl.DictionaryTypeImpl
import org.dorbevio.impl.NodeTypeImpl
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComparisonAndTracesTest {

    private fun node(dictionaryTypeId: String) = NodeTypeImpl().also {
        it.name = "router"
        it.version = "1"
        it.dictionaryType = DictionaryTypeImpl().also { type -> type.setGenerated_KMF_ID(dictionaryTypeId) }
    }

    @Test
    fun modelEqualsComparesAttributesAndDeepModelEqualsAlsoTheContainedElements() {
        val router = node("dt")
        // Only the contained dictionary type's id differs, so the shallow comparison holds and the
        // deep one fails.
        assertTrue(router.modelEquals(node("other")))
        assertFalse(router.deepModelEquals(node("other")))
        assertTrue(router.deepModelEquals(node("dt")))
        // bean is an attribute of the element itself, so changing it breaks even the shallow
        // comparison.
        assertFalse(router.modelEquals(node("dt").also { it.bean = "bean" }))
        assertFalse(router.modelEquals(DeployUnitImpl()))
    }

    @Test
    fun toTracesGivesWhatRebuildsAnElementAndItsContainedElements() {
        val router = node("dt")
        val unit = DeployUnitImpl()
        router.deployUnit = unit
        val traces = router.toTraces(true, true).map { it as ModelEvent }
        assertTrue(traces.contains(ModelEvent("", ActionType.SET, ElementAttributeType.ATTRIBUTE, "name", "router", null)))
        assertTrue(traces.contains(ModelEvent("", ActionType.ADD, ElementAttributeType.REFERENCE, "deployUnit", unit, null)))
        assertTrue(traces.contains(ModelEvent("", ActionType.ADD, ElementAttributeType.CONTAINMENT, "dictionaryType", router.dictionaryType, null)))
        assertTrue(traces.contains(ModelEvent("dictionaryType[dt]", ActionType.SET, ElementAttributeType.ATTRIBUTE, "generated_KMF_ID", "dt", null)))
        // Seven non-recursive traces: one SET for each of the five attributes, one ADD for the
        // deployUnit reference and one ADD for the contained dictionaryType. Without contained
        // references the containment trace drops and six remain.
        assertEquals(5 + 1 + 1, router.toTraces(false, true).size)
        assertEquals(5 + 1, router.toTraces(false, false).size)
    }

    @Test
    fun createTracesGivesAndFiresTheChangesThatMakeOneElementEqualAnother() {
        val router = node("dt")
        val target = node("dt2").also { it.bean = "bean" }
        val fired = ArrayList<Any>()
        router.addModelElementListener { fired.add(it) }
        val traces = router.createTraces(target, true, true, true, true)
        // The dictionary types' keys differ ("dt" against "dt2"), so the containment shows up as
        // an ADD of the target's element and a REMOVE of router's, not as a change inside it. The
        // bean trace carries "" as its previous value, which is router's bean before any set.
        assertEquals(listOf(
                ModelEvent("", ActionType.SET, ElementAttributeType.ATTRIBUTE, "bean", "bean", ""),
                ModelEvent("", ActionType.ADD, ElementAttributeType.CONTAINMENT, "dictionaryType", target.dictionaryType, null),
                ModelEvent("", ActionType.REMOVE, ElementAttributeType.CONTAINMENT, "dictionaryType", router.dictionaryType, null)), traces)
        assertEquals(traces, fired)
        // An equal target with fireEvents false gives no traces at all.
        assertEquals(emptyList<Any>(), router.createTraces(node("dt"), true, true, true, false))
    }

}
