/*
 * Tests list references whose elements are indexed by key: the add, remove and set events they
 * fire, lookup by key, and the previous value carried by a `SET` event. Also tests the rules for
 * keys: an empty key throws, a second element under a key already held is ignored, and a key
 * change re-indexes the element in its container.
 */
package org.dorbevio.impl

import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.util.Constants
import org.garnodex.impl.DefaultGarnoDexFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class KeyedReferencesTest {

    /**
     * The name is the key, as the lookups below by "Int" and "Long" show.
     */
    private fun typed(name: String) = TypedElementImpl().also { it.name = name }

    /**
     * Sets the list [old], then [new], and gives the previous value of the second SET event.
     */
    private fun <T> previousValueOfASet(element: KMFContainer, old: T, new: T, set: (List<T>) -> Unit): Any? {
        set(listOf(old))
        val events = ArrayList<ModelEvent>()
        // The listener is added after the first set, so only the event of the second set is
        // recorded. `single()` fails if that set fires anything but exactly one event.
        element.addModelElementListener { events.add(it) }
        set(listOf(new))
        return events.single().previousValue
    }

    @Test
    fun addRemoveAndSetFireTheirEventsAndKeepTheIndex() {
        val list = typed("List")
        val events = ArrayList<ModelEvent>()
        list.addModelElementListener { events.add(it) }
        val int = typed("Int")
        val long = typed("Long")
        list.addGenericTypes(int)
        list.addAllGenericTypes(listOf(long))
        assertSame(long, list.findGenericTypesByID("Long"))
        assertSame(int, list.findByID(Constants.ref_genericTypes, "Int"))
        list.removeGenericTypes(int)
        list.removeAllGenericTypes()
        list.genericTypes = listOf(int)
        // Each call fires exactly one event, including `addAll` and `removeAll`, and the events
        // come in the order of the calls.
        assertEquals(listOf(ActionType.ADD, ActionType.ADD_ALL, ActionType.REMOVE, ActionType.REMOVE_ALL, ActionType.SET), events.map { it.type })
        assertEquals(listOf(int), list.genericTypes)
    }

    @Test
    fun aSetReportsTheElementsItReplacedAsItsPreviousValue() {
        val channel = ChannelTypeImpl()
        val base = ChannelTypeImpl().also { it.setName("base") }
        // The previous value is the list of elements that were replaced, here [base].
        assertEquals(listOf(base), previousValueOfASet(channel, base, ChannelTypeImpl().also { it.setName("udp") }) { channel.setSuperTypes(it) })
        val list = typed("List")
        val int = typed("Int")
        assertEquals(listOf(int), previousValueOfASet(list, int, typed("Long")) { list.genericTypes = it })
        val namespace = NamespaceImpl()
        val gateway = InstanceImpl()
        assertEquals(listOf(gateway), previousValueOfASet(namespace, gateway, InstanceImpl()) { namespace.elements = it.toMutableList() })
        val factory = DefaultGarnoDexFactory()
        // Runs the same check for both step kinds.
        for (step in listOf(factory.createParallelStep(), factory.createSequentialStep())) {
            val stop = factory.createAdaptationPrimitive()
            assertEquals(listOf(stop), previousValueOfASet(step, stop, factory.createAdaptationPrimitive()) { step.setAdaptations(it) })
        }
    }

    @Test
    fun anEmptyKeyThrowsAndASecondElementUnderAHeldKeyIsIgnored() {
        val node = NodeTypeImpl()
        val empty = TypedElementImpl()
        // An unnamed element has an empty key, and adding it throws with `EMPTY_KEY` as the
        // message.
        val error = assertThrows(Exception::class.java) { typed("List").addGenericTypes(empty) }
        assertEquals(Constants.EMPTY_KEY, error.message)

        val first = NodeTypeImpl().also { it.name = "base"; it.version = "1" }
        val second = NodeTypeImpl().also { it.name = "base"; it.version = "1" }
        node.addSuperTypes(first)
        node.addSuperTypes(second)
        // Both node types have the name "base" and the version "1", so `second` falls under the
        // key already held and is not added.
        assertEquals(listOf(first), node.superTypes)
    }

    @Test
    fun aNullListGivenToASetterThrows() {
        val namespace = NamespaceImpl()
        // A null list is refused with `IllegalArgumentException` instead of being treated as
        // empty.
        val error = assertThrows(IllegalArgumentException::class.java) { namespace.elements = null }
        assertEquals(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION, error.message)
    }

    @Test
    fun aKeyChangeMovesTheElementUnderItsNewKeyInItsContainer() {
        val dictionary = FragmentDictionaryImpl()
        val value = DictionaryValueImpl().also { it.name = "port" }
        dictionary.addValues(value)
        value.name = "udpPort"
        // After the rename the old key finds nothing, and the element is indexed under "udpPort".
        assertNull(dictionary.findValuesByID("port"))
        assertSame(value, dictionary.findValuesByID("udpPort"))
        assertEquals("values[udpPort]", value.path())
    }

}
