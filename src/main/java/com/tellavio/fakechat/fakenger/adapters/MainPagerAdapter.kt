/*
 * Serves a fixed list of fragments and tab titles to a ViewPager, both looked up by position, so
 * the two lists must be the same length. The adapter learns its pager from the container passed to
 * finishUpdate. A tab requested before that waits in pendingTab.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * The home tabs. setStartTab applies at once when the pager is known, else after its first
 * populate.
 */
class MainPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>, private val titles: List<String>, behavior: Int) : FragmentPagerAdapter(fm, behavior) {

    private var pager: ViewPager? = null
    /**
     * -1 means no tab is waiting.
     */
    private var pendingTab = -1

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    fun setStartTab(tab: Int) {
        pendingTab = tab
        pager?.let { showPendingTab(it) }
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        val viewPager = container as ViewPager
        pager = viewPager
        if (pendingTab != -1) {
            showPendingTab(viewPager)
        }
    }

    private fun showPendingTab(viewPager: ViewPager) {
        val tab = pendingTab
        // Cleared before posting, so later finishUpdate calls do not switch tabs again. The switch
        // runs on a later pass of the main loop, without animation.
        pendingTab = -1
        viewPager.post { viewPager.setCurrentItem(tab, false) }
    }
}
