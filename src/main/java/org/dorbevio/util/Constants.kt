/*
 * Holds, in one Kotlin object, the fixed strings and default values that other code reads by
 * property name: exception message texts, a default value for each primitive type plus String, and
 * the class and feature names of two model packages. Every entry is a read-only val of an
 * immutable type, so there is no shared mutable state and no call order to respect, and the object
 * is set up on first access to any member. Class names come in pairs of a qualified form and a
 * simple form, and feature names are split by the case of their prefix. Renaming a name therefore
 * means touching every form of it.
 */
package org.dorbevio.util

/**
 * Shared names and messages for the model code. Entries are plain `val`, not `const val`, so each
 * read goes through the object's getter and none can be an annotation argument. The prefixes
 * follow the values: `org_dorbevio_` and `org_garnodex_` hold package-qualified class
 * names, `CN_` the matching simple name, `ref_` and `att_` the feature names that the model classes
 * read, and `Ref_` and `Att_` the others.
 */
object Constants {
    /**
     * Ends in a colon and a space, so it reads as a prefix: appending an unknown type name such as
     * "MOVE" gives "Unknown mutation type: MOVE".
     */
    val UNKNOWN_MUTATION_TYPE_EXCEPTION: String = "Unknown mutation type: "
    val READ_ONLY_EXCEPTION: String = "This model is ReadOnly. Elements are not modifiable."
    /**
     * The text tells callers that null is not a way to clear a collection, and it names removeAll
     * as the way to empty one.
     */
    val LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION: String = "The list in parameter of the setter cannot be null. Use removeAll to empty a collection."
    val ELEMENT_HAS_NO_KEY_IN_COLLECTION: String = "Cannot set the collection, because at least one element of it has no key!"
    /**
     * This message puts a space before its colon, so any code that compares message texts must
     * copy it exactly, space included.
     */
    val EMPTY_KEY: String = "Key empty : please set the attribute key before adding the object."
    val KMFQL_CONTAINED: String = "contained"
    val STRING_DEFAULTVAL: String = ""
    val INT_DEFAULTVAL: Int = 0
    val BOOLEAN_DEFAULTVAL: Boolean = false
    val CHAR_DEFAULTVAL: Char = 'a'
    /**
     * The integer literal 0 takes the declared Short type here, as it does for Byte below, so no
     * conversion call is needed. The Long entry calls 0.toLong() instead and yields the same 0L.
     */
    val SHORT_DEFAULTVAL: Short = 0
    val LONG_DEFAULTVAL: Long = 0.toLong()
    val DOUBLE_DEFAULTVAL: Double = 0.0
    val FLOAT_DEFAULTVAL: Float = 0.0f
    val BYTE_DEFAULTVAL: Byte = 0
    /**
     * Qualified names carry the package, so "org.dorbevio.Instance" and "Instance" (CN_Instance)
     * name the same class in two forms; changing one without the other breaks any match between
     * them.
     */
    val org_dorbevio_Instance: String = "org.dorbevio.Instance"
    /**
     * Lower-case ref_superTypes and capitalised Ref_subTypes put the two directions of the type
     * hierarchy in different prefix groups, so a rename done by matching one prefix misses the
     * other.
     */
    val ref_superTypes: String = "superTypes"
    val Att_started: String = "started"
    /**
     * Paired with CN_NodeNetwork: the qualified string is exactly "org.dorbevio." followed by that
     * simple name.
     */
    val org_dorbevio_NodeNetwork: String = "org.dorbevio.NodeNetwork"
    val org_dorbevio_TypedElement: String = "org.dorbevio.TypedElement"
    val Ref_hub: String = "hub"
    val Ref_dataTypes: String = "dataTypes"
    /**
     * Simple names alone do not tell the two packages apart: CN_ParallelStep pairs with
     * org_garnodex_ParallelStep, not with an org.dorbevio name.
     */
    val CN_ParallelStep: String = "ParallelStep"
    /**
     * att_factoryBean and att_bean are separate names, so an exact lookup of "bean" never matches
     * "factoryBean".
     */
    val att_factoryBean: String = "factoryBean"
    val Ref_port: String = "port"
    val Ref_returnType: String = "returnType"
    val ref_elements: String = "elements"
    val CN_Dictionary: String = "Dictionary"
    val Ref_portTypeRef: String = "portTypeRef"
    val CN_ContainerRoot: String = "ContainerRoot"
    val CN_Operation: String = "Operation"
    val CN_PortType: String = "PortType"
    val Att_networkType: String = "networkType"
    val ref_values: String = "values"
    val Ref_initBy: String = "initBy"
    /**
     * att_ref and Ref_ref both hold "ref", so a lookup keyed by the string alone cannot tell the
     * attribute from the reference.
     */
    val att_ref: String = "ref"
    val Ref_link: String = "link"
    val org_dorbevio_ContainerRoot: String = "org.dorbevio.ContainerRoot"
    val CN_Group: String = "Group"
    /**
     * Ref_hosts and Ref_host differ only by the trailing s, as do Ref_hubs and Ref_hub and
     * Ref_typeDefinitions and Ref_typeDefinition. Each plural is therefore its own feature name,
     * not a spelling variant of the singular.
     */
    val Ref_hosts: String = "hosts"
    val Att_interface: String = "interface"
    val org_dorbevio_MBinding: String = "org.dorbevio.MBinding"
    val Ref_subTypes: String = "subTypes"
    val Ref_groups: String = "groups"
    val org_dorbevio_Group: String = "org.dorbevio.Group"
    /**
     * Att_type and Ref_type both hold "type", the same overlap as att_ref and Ref_ref, so a map
     * keyed by name alone would keep only one of them.
     */
    val Att_type: String = "type"
    val CN_TypedElement: String = "TypedElement"
    val att_primitiveType: String = "primitiveType"
    val Ref_dictionary: String = "dictionary"
    val org_dorbevio_DeployUnit: String = "org.dorbevio.DeployUnit"
    val Ref_fragmentDictionary: String = "fragmentDictionary"
    val Ref_hubs: String = "hubs"
    val Ref_mappings: String = "mappings"
    val Ref_attributes: String = "attributes"
    val Att_hashcode: String = "hashcode"
    /**
     * att_lowerFragments and att_upperFragments come as a lower and upper pair in the same prefix
     * group, like att_lowerBindings and att_upperBindings; renaming one side alone breaks the
     * pair.
     */
    val att_lowerFragments: String = "lowerFragments"
    val CN_AdaptationPrimitive: String = "AdaptationPrimitive"
    val Ref_networkInformation: String = "networkInformation"
    val Att_datatype: String = "datatype"
    val Ref_type: String = "type"
    val CN_Step: String = "Step"
    val att_abstract: String = "abstract"
    val att_version: String = "version"
    /**
     * CN_Object is paired with org_garnodex_Object, the only qualified "Object" here.
     */
    val CN_Object: String = "Object"
    val CN_Namespace: String = "Namespace"
    val org_dorbevio_ContainerNode: String = "org.dorbevio.ContainerNode"
    val Ref_components: String = "components"
    val att_targetNodeName: String = "targetNodeName"
    val CN_ChannelType: String = "ChannelType"
    val CN_GroupType: String = "GroupType"
    val Ref_typeDefinitions: String = "typeDefinitions"
    val ref_genericTypes: String = "genericTypes"
    val Ref_requiredLibs: String = "requiredLibs"
    val CN_PortTypeRef: String = "PortTypeRef"
    val CN_DeployUnit: String = "DeployUnit"
    val Ref_units: String = "units"
    val org_dorbevio_DictionaryValue: String = "org.dorbevio.DictionaryValue"
    val org_dorbevio_NodeLink: String = "org.dorbevio.NodeLink"
    val org_dorbevio_Parameter: String = "org.dorbevio.Parameter"
    val org_dorbevio_Repository: String = "org.dorbevio.Repository"
    val CN_NamedElement: String = "NamedElement"
    val Att_serviceMethodName: String = "serviceMethodName"
    val CN_Instance: String = "Instance"
    /**
     * From here on, names starting `org_garnodex_` belong to a second package and mix
     * freely with the `org_dorbevio_` ones; order in this object carries no meaning.
     */
    val org_garnodex_SequentialStep: String = "org.garnodex.SequentialStep"
    val Ref_networkProperties: String = "networkProperties"
    val att_name: String = "name"
    val CN_Repository: String = "Repository"
    val CN_ComponentType: String = "ComponentType"
    val Att_order: String = "order"
    val att_lowerBindings: String = "lowerBindings"
    val org_dorbevio_GroupType: String = "org.dorbevio.GroupType"
    val org_dorbevio_Operation: String = "org.dorbevio.Operation"
    val CN_Port: String = "Port"
    val org_garnodex_Object: String = "org.garnodex.Object"
    val Att_optional: String = "optional"
    val ref_nextStep: String = "nextStep"
    val CN_FragmentDictionary: String = "FragmentDictionary"
    val Att_metaData: String = "metaData"
    val Att_beanMethodName: String = "beanMethodName"
    val org_dorbevio_TypeDefinition: String = "org.dorbevio.TypeDefinition"
    val Ref_target: String = "target"
    val org_dorbevio_TypeLibrary: String = "org.dorbevio.TypeLibrary"
    val Att_paramTypes: String = "paramTypes"
    val CN_MBinding: String = "MBinding"
    val Att_noDependency: String = "noDependency"
    val CN_NodeLink: String = "NodeLink"
    val CN_PortTypeMapping: String = "PortTypeMapping"
    val Ref_provided: String = "provided"
    val Att_defaultValue: String = "defaultValue"
    val org_dorbevio_PortTypeMapping: String = "org.dorbevio.PortTypeMapping"
    val ref_dictionaryType: String = "dictionaryType"
    val CN_ComponentInstance: String = "ComponentInstance"
    val Att_zoneID: String = "zoneID"
    val att_upperBindings: String = "upperBindings"
    val Ref_host: String = "host"
    val org_garnodex_AdaptationPrimitive: String = "org.garnodex.AdaptationPrimitive"
    val CN_TypeLibrary: String = "TypeLibrary"
    val ref_adaptations: String = "adaptations"
    val Att_url: String = "url"
    val Ref_namespace: String = "namespace"
    val org_dorbevio_NodeType: String = "org.dorbevio.NodeType"
    val CN_ServicePortType: String = "ServicePortType"
    val CN_NodeNetwork: String = "NodeNetwork"
    val Att_state: String = "state"
    val Att_fragmentDependant: String = "fragmentDependant"
    /**
     * org_garnodex_Step is one of six org.garnodex names, with SequentialStep, Object,
     * AdaptationPrimitive, AdaptationModel and ParallelStep. Each has a matching CN_ simple name
     * elsewhere in the object.
     */
    val org_garnodex_Step: String = "org.garnodex.Step"
    val org_dorbevio_ServicePortType: String = "org.dorbevio.ServicePortType"
    val org_dorbevio_PortType: String = "org.dorbevio.PortType"
    val CN_MessagePortType: String = "MessagePortType"
    val Ref_operations: String = "operations"
    val CN_DictionaryAttribute: String = "DictionaryAttribute"
    /**
     * An attribute name like any other `att_` entry, so a model attribute with this exact name
     * would collide with it.
     */
    val att_generated_KMF_ID: String = "generated_KMF_ID"
    val org_dorbevio_NamedElement: String = "org.dorbevio.NamedElement"
    val CN_AdaptationModel: String = "AdaptationModel"
    val CN_TypeDefinition: String = "TypeDefinition"
    val org_dorbevio_ComponentType: String = "org.dorbevio.ComponentType"
    val Ref_mBindings: String = "mBindings"
    val Ref_subNodes: String = "subNodes"
    val Ref_nodes: String = "nodes"
    /**
     * Lower-case ref_deployUnit is in the read group while its plural Ref_deployUnits is
     * capitalised, so the singular and plural forms fall under different prefix rules.
     */
    val ref_deployUnit: String = "deployUnit"
    val org_dorbevio_ChannelType: String = "org.dorbevio.ChannelType"
    val Ref_nodeNetworks: String = "nodeNetworks"
    val Ref_parameters: String = "parameters"
    val CN_SequentialStep: String = "SequentialStep"
    val Att_estimatedRate: String = "estimatedRate"
    val att_value: String = "value"
    val org_dorbevio_NetworkProperty: String = "org.dorbevio.NetworkProperty"
    val org_dorbevio_Port: String = "org.dorbevio.Port"
    val org_dorbevio_ComponentInstance: String = "org.dorbevio.ComponentInstance"
    val CN_NetworkInfo: String = "NetworkInfo"
    val org_dorbevio_DictionaryAttribute: String = "org.dorbevio.DictionaryAttribute"
    val org_garnodex_AdaptationModel: String = "org.garnodex.AdaptationModel"
    val org_garnodex_ParallelStep: String = "org.garnodex.ParallelStep"
    val Ref_orderedPrimitiveSet: String = "orderedPrimitiveSet"
    val org_dorbevio_Namespace: String = "org.dorbevio.Namespace"
    val org_dorbevio_FragmentDictionary: String = "org.dorbevio.FragmentDictionary"
    val Ref_typeDefinition: String = "typeDefinition"
    val org_dorbevio_Channel: String = "org.dorbevio.Channel"
    val Ref_deployUnits: String = "deployUnits"
    val Att_synchrone: String = "synchrone"
    val org_dorbevio_Dictionary: String = "org.dorbevio.Dictionary"
    val Ref_repositories: String = "repositories"
    val Ref_required: String = "required"
    val Att_lastCheck: String = "lastCheck"
    val Ref_libraries: String = "libraries"
    val att_upperFragments: String = "upperFragments"
    val org_dorbevio_NetworkInfo: String = "org.dorbevio.NetworkInfo"
    val CN_ContainerNode: String = "ContainerNode"
    val Att_groupName: String = "groupName"
    val CN_Parameter: String = "Parameter"
    val CN_DictionaryValue: String = "DictionaryValue"
    val org_dorbevio_PortTypeRef: String = "org.dorbevio.PortTypeRef"
    val Ref_filters: String = "filters"
    val CN_NetworkProperty: String = "NetworkProperty"
    /**
     * Pairs with CN_DictionaryType further down. ref_dictionaryType spells the same word as a
     * feature name, but it starts lower-case and has no package, so it never compares equal to
     * either class-name form.
     */
    val org_dorbevio_DictionaryType: String = "org.dorbevio.DictionaryType"
    val CN_NodeType: String = "NodeType"
    val att_bean: String = "bean"
    val CN_Channel: String = "Channel"
    val Ref_bindings: String = "bindings"
    val Ref_ref: String = "ref"
    val CN_DictionaryType: String = "DictionaryType"
    /**
     * The last entry pairs with CN_MessagePortType. It is one of three qualified names that end in
     * "PortType", with org_dorbevio_ServicePortType and org_dorbevio_PortType, so a suffix match
     * on "PortType" would hit all three.
     */
    val org_dorbevio_MessagePortType: String = "org.dorbevio.MessagePortType"
}
