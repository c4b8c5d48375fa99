/*
 * Tests how containment links a child to its container: the container reference, the name of the
 * reference the child sits under, and the path built from them. Paths have the form refName[key],
 * and `findByPath`, `findByID` and `selectByQuery` resolve them back to the element. Deleting the
 * container, deleting the child, replacing it or moving it to another container must clear both
 * sides of the link.
 */
package org.dorbevio.impl

import org.dorbevio.DeployUnit
import org.dorbevio.DictionaryType
import org.dorbevio.util.Constants
import org.garnodex.impl.DefaultGarnoDexFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ContainmentTest {

    @Test
    fun aDictionaryTypeSetOnAChannelTypeGetsItsContainerAndPath() {
        val channel = ChannelTypeImpl()
        // The generated ID "dt" is the key that appears inside the brackets of the path.
        val dictionaryType = DictionaryTypeImpl().also { it.setGenerated_KMF_ID("dt") }
        channel.setDictionaryType(dictionaryType)
        assertSame(channel, dictionaryType.eContainer())
        assertEquals(Constants.ref_dictionaryType, dictionaryType.getRefInParent())
        assertEquals("dictionaryType[dt]", dictionaryType.path())
        assertSame(dictionaryType, channel.findByPath(dictionaryType.path()!!))
        // With a class argument, `findByPath` returns the element only if it is an instance of
        // that class, so asking for `DeployUnit` on the next line yields null.
        assertSame(dictionaryType, channel.findByPath("dictionaryType[dt]", DictionaryType::class.java))
        assertNull(channel.findByPath("dictionaryType[dt]", DeployUnit::class.java))
        // The same reference with a key that matches nothing gives null rather than throwing.
        assertNull(channel.findByPath("dictionaryType[other]"))

        dictionaryType.setGenerated_KMF_ID("renamed")
        // The path is worked out again from the current ID, so the renamed key shows up at once.
        assertEquals("dictionaryType[renamed]", dictionaryType.path())
        channel.delete()
        // Deleting the container clears its reference and also the child's container link.
        assertNull(channel.getDictionaryType())
        assertNull(dictionaryType.eContainer())
    }

    @Test
    fun aDictionaryValueIsFoundByKeyAndPathAndLeavesTheDictionaryOnDelete() {
        val dictionary = FragmentDictionaryImpl()
        val value = DictionaryValueImpl().also { it.name = "port"; it.value = "80" }
        dictionary.addValues(value)
        // `findByID` takes the reference name and the key, which for a dictionary value is its
        // name.
        assertSame(value, dictionary.findByID(Constants.ref_values, "port"))
        assertSame(value, dictionary.findByPath("values[port]"))
        value.delete()
        assertEquals(emptyList<Any>(), dictionary.getValues())
        assertNull(value.eContainer())
        // Once a value is detached, its path is the empty string.
        assertEquals("", value.path())
    }

    @Test
    fun valuesReplacedOrRemovedAllFromADictionaryLeaveIt() {
        val dictionary = FragmentDictionaryImpl()
        val port = DictionaryValueImpl().also { it.name = "port" }
        val host = DictionaryValueImpl().also { it.name = "host" }
        dictionary.setValues(listOf(port))
        dictionary.setValues(listOf(host))
        // Setting a new list detaches the elements of the old list.
        assertNull(port.eContainer())
        assertSame(dictionary, host.eContainer())
        dictionary.removeAllValues()
        assertNull(host.eContainer())
        assertEquals("", host.path())
    }

    @Test
    fun aDeletedOrMovedDictionaryTypeLeavesTheTypeThatHeldIt() {
        val node = NodeTypeImpl()
        val dictionaryType = DictionaryTypeImpl()
        node.dictionaryType = dictionaryType
        dictionaryType.delete()
        // Deleting the child clears the reference that its former container held.
        assertNull(node.dictionaryType)
        assertNull(dictionaryType.eContainer())

        val channel = ChannelTypeImpl()
        val other = ChannelTypeImpl()
        channel.setDictionaryType(dictionaryType)
        other.setDictionaryType(dictionaryType)
        // Setting the same dictionary type on a second channel moves it there, so the first
        // channel loses its reference.
        assertNull(channel.getDictionaryType())
        assertSame(other, dictionaryType.eContainer())
        dictionaryType.delete()
        assertNull(other.getDictionaryType())
    }

    @Test
    fun anInstanceIsFoundInANamespaceByKeyAndByWildcard() {
        val namespace = NamespaceImpl()
        val instance = InstanceImpl().also { it.setGenerated_KMF_ID("gateway-1") }
        namespace.addElements(instance)
        assertSame(instance, namespace.findElementsByID("gateway-1"))
        // The wildcard "gate*" matches the key "gateway-1", and `selectByQuery` returns the
        // matches as a list.
        assertEquals(listOf(instance), namespace.selectByQuery("elements[gate*]"))
    }

    @Test
    fun singleReferencesAreFoundByTheirKeyOnly() {
        val node = NodeTypeImpl()
        val unit = DeployUnitImpl()
        node.deployUnit = unit
        assertSame(unit, node.findByID(Constants.ref_deployUnit, unit.internalGetKey()!!))
        // A single reference is found only under the key of the element it holds.
        assertNull(node.findByID(Constants.ref_deployUnit, "other"))
        node.delete()
        assertNull(node.deployUnit)

        val factory = DefaultGarnoDexFactory()
        val first = factory.createSequentialStep()
        val second = factory.createParallelStep()
        first.setNextStep(second)
        // A step's key is its generated ID.
        assertSame(second, first.findByID(Constants.ref_nextStep, second.getGenerated_KMF_ID()!!))
        assertTrue(first.getNextStep() === second)
    }

}
