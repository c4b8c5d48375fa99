/*
 * Builds a channel type, a fragment dictionary, a namespace and an adaptation plan, printing
 * events and results along the way. One printer listener is added as a tree listener to both the
 * channel and the dictionary, so it reports their own changes and those of what they contain. Each
 * value it prints goes through describe. The plan is two steps linked by nextStep, each with one
 * primitive, and it is walked from the first step until nextStep is null.
 */
package org.dorbevio.example

import org.dorbevio.container.KMFContainerImpl
import org.dorbevio.impl.ChannelTypeImpl
import org.dorbevio.impl.DeployUnitImpl
import org.dorbevio.impl.DictionaryTypeImpl
import org.dorbevio.impl.DictionaryValueImpl
import org.dorbevio.impl.FragmentDictionaryImpl
import org.dorbevio.impl.InstanceImpl
import org.dorbevio.impl.NamespaceImpl
import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.events.ModelElementListener
import org.garnodex.impl.DefaultGarnoDexFactory

/**
 * Builds a small model from the library's classes and prints what comes back.
 */
fun main() {
    // Each event prints its action, feature name and source path, then the old and new values.
    val printer = ModelElementListener { println("  event ${it.type} ${it.elementAttributeName} at '${it.sourcePath}': ${describe(it.previousValue)} -> ${describe(it.value)}") }

    val channel = ChannelTypeImpl()
    channel.addModelTreeListener(printer)
    channel.setName("udp")
    channel.setVersion("1.0")
    val dictionaryType = DictionaryTypeImpl()
    // The id is set before the type is placed in the channel, so once it is contained its path
    // reads "dictionaryType[udpSettings]".
    dictionaryType.setGenerated_KMF_ID("udpSettings")
    channel.setDictionaryType(dictionaryType)
    val unit = DeployUnitImpl()
    unit.setGenerated_KMF_ID("udp-jar")
    channel.setDeployUnit(unit)
    println("dictionaryType path: " + dictionaryType.path())
    // findByPath, given the element's path from the channel, returns that same element.
    println("findByPath gives it back: " + (channel.findByPath(dictionaryType.path()!!) === dictionaryType))

    val dictionary = FragmentDictionaryImpl()
    dictionary.setName("node0")
    dictionary.addModelTreeListener(printer)
    val port = DictionaryValueImpl().also { it.name = "port"; it.value = "9000" }
    val host = DictionaryValueImpl().also { it.name = "host"; it.value = "localhost" }
    dictionary.addAllValues(listOf(port, host))
    // The name is the value's key, so the rename changes the key the query below matches. The
    // sorted list then reads host, udpPort.
    port.name = "udpPort"
    println("values after the rename: " + dictionary.getValues().mapNotNull { it.name }.sorted())
    println("selectByQuery(\"values[udp*]\"): " + dictionary.selectByQuery("values[udp*]").map { (it as DictionaryValueImpl).name })

    val namespace = NamespaceImpl()
    namespace.name = "lan"
    val gateway = InstanceImpl()
    gateway.setGenerated_KMF_ID("gateway")
    namespace.addElements(gateway)
    // An instance's key is its generated id, so the namespace finds it by "gateway".
    println("namespace finds its instance: " + (namespace.findElementsByID("gateway") === gateway))

    val factory = DefaultGarnoDexFactory()
    val stop = factory.createSequentialStep()
    stop.setGenerated_KMF_ID("stop")
    val start = factory.createParallelStep()
    start.setGenerated_KMF_ID("start")
    stop.setNextStep(start)
    for ((step, type) in listOf(stop to "StopInstance", start to "StartInstance")) {
        val primitive = factory.createAdaptationPrimitive()
        primitive.setGenerated_KMF_ID(type)
        primitive.setPrimitiveType(type)
        primitive.setTargetNodeName("node0")
        step.addAdaptations(primitive)
    }
    // stop's nextStep is start, and start's is never set, so the loop prints two steps and ends.
    var step: org.garnodex.Step? = stop
    while (step != null) {
        println("step " + step.getGenerated_KMF_ID() + ": " + step.getAdaptations().map { it.getPrimitiveType() + " on " + it.getTargetNodeName() })
        step = step.getNextStep()
    }
    // create takes the simple class name here; the element it returns reports its own metaclass
    // name.
    println("plan version " + factory.getVersion() + ", first step is " + (factory.create("SequentialStep") as KMFContainer).metaClassName())
}

/**
 * An element as its class and key, a list as its elements, anything else as itself.
 */
private fun describe(value: Any?): String = when (value) {
    is KMFContainerImpl -> value.metaClassName().substringAfterLast('.') + "[" + value.internalGetKey() + "]"
    is List<*> -> value.map { describe(it) }.toString()
    else -> value.toString()
}
