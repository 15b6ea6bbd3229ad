// Stand-in for L4Digital FastScroll (not served by the registries): the section-indexer interface an adapter
// implements; the scrolling itself is in FastScrollRecyclerView.
package com.l4digital.fastscroll

object FastScroller {
    interface SectionIndexer {
        fun getSectionText(position: Int): CharSequence?
    }
}
