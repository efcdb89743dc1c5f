// Stand-in for MaterialPopupMenu (com.github.zawadz88.materialpopupmenu): the popupMenu { section {
// item { label; icon; callback } } } builder.
package com.github.zawadz88.materialpopupmenu

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu {
    return MaterialPopupMenuBuilder().apply(init).build()
}

class MaterialPopupMenuBuilder {
    private val sections = ArrayList<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    fun build(): MaterialPopupMenu {
        check(sections.isNotEmpty()) { "Popup menu sections cannot be empty!" }
        return MaterialPopupMenu(sections.map { section ->
            MaterialPopupMenu.Section(section.title, section.items.map {
                MaterialPopupMenu.Item(it.label, it.icon, it.callback, it.dismissOnSelect)
            })
        })
    }

    class SectionHolder {
        var title: String? = null
        internal val items = ArrayList<ItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            items.add(ItemHolder().apply(init))
        }
    }

    class ItemHolder {
        var label: String? = null
        var icon: Int = 0
        var callback: () -> Unit = {}
        var dismissOnSelect: Boolean = true
    }
}
