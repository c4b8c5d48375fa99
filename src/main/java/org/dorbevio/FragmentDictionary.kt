package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A dictionary, keyed by name, that contains its values.
 */
interface FragmentDictionary : KMFContainer {

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(value: String?)
    fun getName(): String?
    fun setName(value: String?)

    fun getValues(): List<DictionaryValue>
    fun setValues(valuesP: List<DictionaryValue>)
    fun addValues(valuesP: DictionaryValue)
    fun addAllValues(valuesP: List<DictionaryValue>)
    fun removeValues(valuesP: DictionaryValue)
    fun removeAllValues()
    /**
     * Returns null when no value has the key.
     */
    fun findValuesByID(key: String): DictionaryValue?

}
