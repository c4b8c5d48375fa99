/*
 * Checks that listeners hear only the changes they are registered for and nothing once removed,
 * and that read-only elements refuse changes. A tree listener on a FragmentDictionaryImpl is
 * traced through changes to a contained value, while an element listener on the same dictionary is
 * checked to hear none of them. Recursive and plain read-only state are then compared on a channel
 * type and on a step.
 */
package org.dorbevio.container

import org.dorbevio.util.Constants
import org.dorbevio.impl.ChannelTypeImpl
import org.dorbevio.impl.DictionaryTypeImpl
import org.dorbevio.impl.DictionaryValueImpl
import org.dorbevio.impl.FragmentDictionaryImpl
import org.dorbevio.modeling.api.events.ModelElementListener
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.garnodex.impl.AdaptationPrimitiveImpl
import org.garnodex.impl.StepImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ListenersAndReadOnlyTest {

    @Test
    fun aTreeListenerHearsTheChangesBelowItAndRemovedListenersHearNothing() {
        val dictionary = FragmentDictionaryImpl()
        val port = DictionaryValueImpl().also { it.name = "port" }
        dictionary.addValues(port)
        val heard = ArrayList<ModelEvent>()
        val treeListener = ModelElementListener { heard.add(it) }
        dictionary.addModelTreeListener(treeListener)
        port.value = "80"
        // The source path is the value's path from the dictionary, which has no container, and ""
        // is the value before the first set.
        assertEquals(ModelEvent("values[port]", ActionType.SET, ElementAttributeType.ATTRIBUTE, "value", "80", ""), heard.single())

        val elementHeard = ArrayList<ModelEvent>()
        dictionary.addModelElementListener { elementHeard.add(it) }
        port.value = "81"
        // An element listener hears only the element's own changes, not those of what it contains.
        assertEquals(0, elementHeard.size)
        dictionary.removeModelTreeListener(treeListener)
        dictionary.removeAllModelElementListeners()
        dictionary.setName("udp")
        port.value = "82"
        // These are the "80" and "81" events only; after removal neither the rename nor the third
        // value set is heard.
        assertEquals(2, heard.size)
        assertEquals(0, elementHeard.size)
    }

    @Test
    fun aRecursivelyReadOnlyElementAndWhatItContainsRejectEveryChange() {
        val channel = ChannelTypeImpl()
        val dictionaryType = DictionaryTypeImpl()
        channel.setDictionaryType(dictionaryType)
        channel.setRecursiveReadOnly()
        assertTrue(channel.isRecursiveReadOnly())
        // The recursive flag reaches the contained dictionary type, so its own setters throw too.
        assertTrue(dictionaryType.isReadOnly())
        assertTrue(dictionaryType.isRecursiveReadOnly())
        val error = assertThrows(Exception::class.java) { channel.setName("udp") }
        assertEquals(Constants.READ_ONLY_EXCEPTION, error.message)
        assertThrows(Exception::class.java) { dictionaryType.setGenerated_KMF_ID("dt") }
        assertThrows(Exception::class.java) { channel.addSuperTypes(ChannelTypeImpl()) }

        val step = StepImpl()
        step.setInternalReadOnly()
        assertTrue(step.isReadOnly())
        // setInternalReadOnly marks only this element, yet adding and removing adaptations on it
        // both throw.
        assertFalse(step.isRecursiveReadOnly())
        assertThrows(Exception::class.java) { step.addAdaptations(AdaptationPrimitiveImpl()) }
        assertThrows(Exception::class.java) { step.removeAllAdaptations() }
    }

}
