package com.torsatec.ui.screens

// Content type for a lazy list item: the lookup only checks the index, every item has a null type.
internal class IndexedListGetter(private val items: List<Any>, private val variant: Int) : (Int) -> Any? {
    /**
     * Both branches are the same; items[index] only enforces bounds, so a bad index throws and a
     * valid one yields null.
     */
    override fun invoke(index: Int): Any? {
        return when (variant) {
            0 -> {
                items[index]
                null
            }
            else -> {
                items[index]
                null
            }
        }
    }
}
