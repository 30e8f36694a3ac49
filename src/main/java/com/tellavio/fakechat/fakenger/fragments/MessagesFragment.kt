/*
 * Shows the whole home query. Each emission from AppDatabase.getConversationItems is copied into
 * items, shown behind a placeholder row, and used to rebuild the stories strip and the unread
 * badge on MainActivity. Stories come from the files in each contact's STATUS folder, so onResume
 * rebuilds them from the current items without waiting for the database. A tap opens
 * ConversationActivity for the row's contact.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.ConversationActivity
import com.tellavio.fakechat.fakenger.MainActivity
import com.tellavio.fakechat.fakenger.adapters.ConversationListAdapter
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.models.StatusEntry
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader

/**
 * Tab 0: the stories strip (row 0) and every conversation, newest first.
 */
class MessagesFragment : Fragment(), View.OnClickListener, View.OnLongClickListener {

    /**
     * The latest query result without the placeholder row; buildStatuses and the badge count read
     * it.
     */
    private val items = ArrayList<ConversationItem>()
    /**
     * Null between onDestroyView and the next onViewCreated, so onResume then skips the refresh.
     */
    private var adapter: ConversationListAdapter? = null
    /**
     * Set once the tooltip has been asked for, so later emissions don't repeat it.
     */
    private var storyTooltipShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listAdapter = ConversationListAdapter(ArrayList<ConversationItem>(), this, this)
        adapter = listAdapter
        val rvList = view.findViewById<RecyclerView>(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(requireContext())
        rvList.adapter = listAdapter
        AppDatabase.getConversationItems(requireContext()).observe(viewLifecycleOwner, Observer<List<ConversationItem>> { list ->
            items.clear()
            // A null result leaves items empty.
            list?.let { items.addAll(it) }
            // Row 0 is the stories strip, so a dummy item stands at index 0.
            listAdapter.setConversations(listOf(ConversationItem()) + items)
            listAdapter.notifyDataSetChanged()
            // Statuses follow the conversation list, since they are built from the items just
            // stored.
            listAdapter.updateStatuses(buildStatuses())
            updateBadgeAndTutorial()
        })
    }

    override fun onResume() {
        super.onResume()
        // A story added through the picker shows on return.
        adapter?.updateStatuses(buildStatuses())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
    }

    private fun buildStatuses(): List<Status> {
        val statuses = ArrayList<Status>()
        val own = ContactEntity()
        // The own story always comes first; the others follow in query order, with groups
        // excluded.
        statuses.add(Status(statusEntity = own, statusEntries = storyEntries(own.id)))
        for (item in items) {
            val contact = item.contact ?: continue
            if (contact.isGroup) continue
            statuses.add(Status(contact.name, contact.isMale, contact.profilePath, contact.activeState, contact, storyEntries(contact.id)))
        }
        return statuses
    }

    // The files of the contact's story folder, newest first.
    private fun storyEntries(contactId: Long): List<StatusEntry> {
        // A missing folder or a failed listing gives no entries.
        val files = ImageLoader.getDirectory(contactId.toString(), ImageLoader.Companion.ImageType.STATUS)?.listFiles() ?: return emptyList()
        // Folders inside are skipped; for example, files modified at 100 and at 300 put the one at
        // 300 first.
        return files.filter { it.isFile }.sortedByDescending { it.lastModified() }.map { StatusEntry(it.name) }
    }

    private fun updateBadgeAndTutorial() {
        // Outside MainActivity there is no badge or tooltip to update.
        val mainActivity = activity as? MainActivity ?: return
        // Counts conversations whose contact's read receipt state is RECEIVED; three such rows set
        // the badge to 3.
        mainActivity.setUnreadChatCount(items.count { it.contact?.readReceiptState == ContactEntity.ReadReceiptState.RECEIVED })
        // Once per fragment; showAddStoryTooltip marks the story tutorial as seen.
        if (!storyTooltipShown && items.isNotEmpty() &&
            ProFeatures.getInstance().isShown(mainActivity, "TUTORIAL_CREATE_CONTACT") &&
            !ProFeatures.getInstance().isShown(mainActivity, "TUTORIAL_CREATE_STORY")) {
            // The tooltip needs at least one conversation, the contact tutorial already seen and
            // the story tutorial not yet seen.
            storyTooltipShown = true
            mainActivity.showAddStoryTooltip(500L)
        }
    }

    override fun onClick(view: View?) {
        // The view's R.id.contact tag must hold a ConversationItem with a contact; otherwise
        // nothing opens.
        val contact = (view?.getTag(R.id.contact) as? ConversationItem)?.contact ?: return
        startActivity(Intent(requireContext(), ConversationActivity::class.java).putExtra("CONTACT", contact))
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onLongClick(view: View?): Boolean = false

    companion object {
        fun newInstance(title: String): MessagesFragment {
            val fragment = MessagesFragment()
            fragment.arguments = Bundle().apply { putString("TITLE", title) }
            return fragment
        }
    }
}
