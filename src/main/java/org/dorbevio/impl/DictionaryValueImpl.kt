package org.dorbevio.impl

import org.dorbevio.DictionaryValue
import org.dorbevio.container.KMFContainerImpl
import org.dorbevio.container.RemoveFromContainerCommand
import org.dorbevio.container.cleanCacheVisitor
import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.events.ModelElementListener
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.dorbevio.modeling.api.util.ModelAttributeVisitor
import org.dorbevio.modeling.api.util.ModelVisitor
import org.dorbevio.util.Constants

/**
 * A name and a value held by a FragmentDictionary, which indexes it by its name; both start at
 * Constants.STRING_DEFAULTVAL and can be set to null.
 */
class DictionaryValueImpl : KMFContainerImpl, DictionaryValue {

    override var internal_eContainer: KMFContainer? = null

    override var internal_containmentRefName: String? = null

    override var internal_unsetCmd: RemoveFromContainerCommand? = null

    override var internal_readOnlyElem: Boolean = false

    override var internal_recursive_readOnlyElem: Boolean = false

    override var internal_modelElementListeners: List<ModelElementListener>? = null

    override var internal_modelTreeListeners: List<ModelElementListener>? = null

    override var path_cache: String? = null

    override var key_cache: String? = null

    /**
     * Runs the unset command recorded when the dictionary took this value in, which removes it from
     * the dictionary.
     */
    override fun delete() {
        internal_unsetCmd?.run()
    }

    private var nameValue: String? = Constants.STRING_DEFAULTVAL

    override var name: String?
        get() = nameValue
        set(iP: String?) = internal_name(iP, true)

    /**
     * The name is the key, so a change makes the dictionary move this value to the new key and
     * drops the cached paths, as NetworkPropertyImpl does.
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != name) {
            val oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = nameValue

            nameValue = iP

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal))
            }
            if (previousParent != null) {
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, path(), null))
            }
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    private var valueField: String? = Constants.STRING_DEFAULTVAL

    override var value: String?
        get() = valueField
        set(iP: String?) = internal_value(iP, true)

    /**
     * The value takes no part in the key or path.
     */
    private fun internal_value(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != value) {
            val oldPath = path()
            val kmf_previousVal = valueField
            valueField = iP
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_value, value, kmf_previousVal))
            }
        }
    }

    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            Constants.att_name -> {
                internal_name(value as? String, fireEvents)
            }
            Constants.att_value -> {
                internal_value(value as? String, fireEvents)
            }
            else -> {
                throw Exception("Can reflexively $mutationType for $refName on $this")
            }
        }
    }

    /**
     * The key is the name as text, so a null name gives "null"; it stays cached until the name
     * changes.
     */
    override fun internalGetKey(): String? {
        val cache = key_cache
        if (cache != null) {
            return cache
        }
        val res = "" + name
        key_cache = res
        return res
    }

    /**
     * This type has no relations, so the lookup always returns null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        return null
    }

    /**
     * This type has no relations and contains nothing, so every query gives an empty list.
     */
    override fun selectByQuery(query: String): List<Any> {
        return ArrayList<Any>()
    }

    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        visitor.visit(name, Constants.att_name, this)
        visitor.visit(value, Constants.att_value, this)
    }

    override fun metaClassName(): String {
        return Constants.org_dorbevio_DictionaryValue
    }

}
