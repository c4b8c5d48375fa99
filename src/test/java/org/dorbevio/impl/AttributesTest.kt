/*
 * Tests how attribute setters on model elements notify listeners and how the text-based
 * `reflexiveMutator` converts and checks its input. Each test adds a listener that collects every
 * `ModelEvent` into a list, then calls setters and compares the collected events with the expected
 * ones.
 */
package org.dorbevio.impl

import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.dorbevio.util.Constants
import org.garnodex.impl.AdaptationPrimitiveImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AttributesTest {

    @Test
    fun settingAnAttributeFiresOneSetEventAndAnEqualValueFiresNone() {
        val channel = ChannelTypeImpl()
        val events = ArrayList<ModelEvent>()
        channel.addModelElementListener { events.add(it) }
        channel.setFactoryBean("factory")
        // Setting an equal value a second time adds no event, so the list must hold exactly the
        // one `SET` event from the first call.
        channel.setFactoryBean("factory")
        assertEquals(listOf(ModelEvent("", ActionType.SET, ElementAttributeType.ATTRIBUTE, "factoryBean", "factory", "")), events)
        assertEquals("factory", channel.getFactoryBean())

        val primitive = AdaptationPrimitiveImpl()
        // The primitive's listener feeds the same list, so `events.last()` is the event from
        // `setTargetNodeName`.
        primitive.addModelElementListener { events.add(it) }
        primitive.setTargetNodeName("node0")
        assertEquals("node0", events.last().value)
    }

    @Test
    fun aKeyAttributeAlsoFiresRenewIndexWithTheNewPath() {
        val node = NodeTypeImpl()
        val events = ArrayList<ModelEvent>()
        node.addModelElementListener { events.add(it) }
        node.name = "router"
        // A key attribute fires `SET` first and then `RENEW_INDEX`, so the order of this list
        // matters.
        assertEquals(listOf(ActionType.SET, ActionType.RENEW_INDEX), events.map { it.type })
        // The key is built from the name, which gives "router/" here.
        assertEquals("router/", node.internalGetKey())
    }

    @Test
    fun reflexiveMutatorConvertsTextAndRejectsUnknownNamesAndActions() {
        val channel = ChannelTypeImpl()
        // Values come in as text, and the mutator parses each one into the attribute's type: "3"
        // becomes the Int 3 and "true" becomes a Boolean.
        channel.reflexiveMutator(ActionType.SET, Constants.att_lowerBindings, "3", true, true)
        channel.reflexiveMutator(ActionType.SET, Constants.att_abstract, "true", true, true)
        channel.reflexiveMutator(ActionType.SET, Constants.att_name, "udp", true, true)
        assertEquals(3, channel.getLowerBindings())
        assertEquals(true, channel.getAbstract())
        assertEquals("udp", channel.getName())

        // An attribute name the mutator does not know throws.
        assertThrows(Exception::class.java) { channel.reflexiveMutator(ActionType.SET, "colour", "red", true, true) }
        // `ADD_ALL` on the `deployUnit` reference is refused, and the message starts with
        // `UNKNOWN_MUTATION_TYPE_EXCEPTION`.
        val error = assertThrows(Exception::class.java) { channel.reflexiveMutator(ActionType.ADD_ALL, Constants.ref_deployUnit, null, true, true) }
        assertTrue(error.message!!.startsWith(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION))
        // Text that does not parse as a number for `upperBindings` throws `NumberFormatException`.
        assertThrows(NumberFormatException::class.java) { channel.reflexiveMutator(ActionType.SET, Constants.att_upperBindings, "many", true, true) }
    }

}
