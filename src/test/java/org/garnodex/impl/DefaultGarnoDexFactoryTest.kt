/*
 * Tests that the factory builds each class of its package by name and through its `create`
 * methods.
 */
package org.garnodex.impl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DefaultGarnoDexFactoryTest {

    private val factory = DefaultGarnoDexFactory()

    @Test
    fun createsEachClassByQualifiedAndSimpleNameAndNullOtherwise() {
        val classes = mapOf(
                "AdaptationPrimitive" to AdaptationPrimitiveImpl::class.java,
                "AdaptationModel" to AdaptationModelImpl::class.java,
                "Step" to StepImpl::class.java,
                "ParallelStep" to ParallelStepImpl::class.java,
                "SequentialStep" to SequentialStepImpl::class.java)
        for ((name, type) in classes) {
            // Each class is created from its qualified name in `org.garnodex` and also from its
            // simple name.
            assertTrue(type.isInstance(factory.create("org.garnodex.$name")), name)
            assertTrue(type.isInstance(factory.create(name)), name)
        }
        // A class from another package is not known to this factory, so `create` returns null.
        assertNull(factory.create("org.dorbevio.ChannelType"))
        assertEquals("3.0.0-BETA3", factory.getVersion())
    }

    @Test
    fun createMethodsBuildANewElementEachCall() {
        // Two calls give two distinct instances, checked by identity.
        assertTrue(factory.createStep() !== factory.createStep())
        assertTrue(factory.createParallelStep() is ParallelStepImpl)
        assertTrue(factory.createSequentialStep() is SequentialStepImpl)
        assertTrue(factory.createAdaptationPrimitive() is AdaptationPrimitiveImpl)
        assertTrue(factory.createAdaptationModel() is AdaptationModelImpl)
    }

}
