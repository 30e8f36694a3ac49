/*
 * Room data-access interfaces, one per table: contacts, chat rows, queued and triggered auto
 * replies, group members, the video-call library and scheduled calls. Every SELECT returns
 * LiveData, so Room runs it off the main thread and delivers a fresh result whenever a table it
 * reads changes. Each insert, update and delete is a plain blocking call, which Room refuses on
 * the main thread unless the database was built to allow it. Enum parameters are bound by name,
 * the same way Room stores enum columns.
 */
package com.tellavio.fakechat.fakenger.room.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity

@Dao
interface ContactsDao {
    /**
     * Returns the row id SQLite assigned. Room does not write it back into contact, so callers
     * that need the id must take it from here.
     */
    @Insert
    fun insert(contact: ContactEntity): Long

    /**
     * Matches the row by primary key, so a contact whose id is not in the table changes nothing.
     */
    @Update
    fun update(contact: ContactEntity)

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM contacts WHERE id = :contactId")
    fun getById(contactId: Long): LiveData<ContactEntity>

    // One row per contact with its last INCOMING/OUTGOING message.
    @Query(
        "SELECT contacts.*, m.createdAt AS last_date, m.direction AS last_direction, m.type AS last_type, m.text AS last_text " +
            "FROM contacts LEFT JOIN conversations m ON m.id = (SELECT c.id FROM conversations c " +
            "WHERE c.contactId = contacts.id AND c.direction IN (:incoming, :outgoing) " +
            "ORDER BY c.createdAt DESC, c.id DESC LIMIT 1) " +
            "ORDER BY contacts.lastUpdated DESC"
    )
    /**
     * For each contact, the correlated subquery picks the newest row whose direction is one of the
     * two passed in, so HEADER and DATE rows never count. A tie on createdAt goes to the higher
     * id: of rows 5 and 7 with the same time, 7 wins. LEFT JOIN keeps contacts with no such row,
     * with every last_* column null. The list is ordered by contacts.lastUpdated, not by message
     * time.
     */
    fun getConversationItems(
        incoming: ConversationEntity.MessageDirection,
        outgoing: ConversationEntity.MessageDirection
    ): LiveData<List<ConversationItem>>
}

@Dao
interface ConversationsDao {
    /**
     * Sorting by id after createdAt keeps rows that share a timestamp in insertion order.
     */
    @Query("SELECT * FROM conversations WHERE contactId = :contactId ORDER BY createdAt, id")
    fun getAll(contactId: Long): LiveData<List<ConversationEntity>>

    /**
     * Uses Room's default ABORT strategy, so inserting a row whose nonzero id already exists
     * throws.
     */
    @Insert
    fun insert(entity: ConversationEntity)

    /**
     * Removes every row of the contact, including its HEADER and DATE rows.
     */
    @Query("DELETE FROM conversations WHERE contactId = :contactId")
    fun deleteAll(contactId: Long)

    @Delete
    fun delete(conversations: List<ConversationEntity>)

    @Update
    fun update(conversations: List<ConversationEntity>)
}

@Dao
interface AutoConversationsDao {
    @Query("SELECT * FROM auto_conversations WHERE contactId = :contactId ORDER BY id")
    fun getAll(contactId: Long): LiveData<List<AutoConversationEntity>>

    @Query("SELECT * FROM auto_conversations WHERE id = :id")
    fun getById(id: Long): LiveData<AutoConversationEntity>

    /**
     * REPLACE overwrites a row that has the same id; rows with id 0 get a new id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(list: List<AutoConversationEntity>)

    @Query("DELETE FROM auto_conversations WHERE id = :id")
    fun deleteById(id: Long)
}

@Dao
interface AdvancedAutoConversationsDao {
    @Query(
        "SELECT * FROM advanced_auto_conversations WHERE contactId = :contactId AND triggerType = :triggerType " +
            "AND triggerTime >= :now ORDER BY triggerTime DESC"
    )
    /**
     * now must be in the same unit as triggerTime. Rows whose time has passed are left out, and
     * the latest pending time comes first: with now 1000 and rows at 900, 1000 and 1200, the
     * result is 1200, then 1000.
     */
    fun getTimeTriggered(
        contactId: Long,
        now: Long,
        triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>>

    @Query(
        "SELECT * FROM advanced_auto_conversations WHERE contactId = :contactId AND triggerType = :triggerType " +
            "AND triggerText = :text COLLATE NOCASE ORDER BY id DESC"
    )
    /**
     * Matches the whole trigger text ignoring case, so Hi matches hi, but text that merely
     * contains it does not match. SQLite's NOCASE folds only ASCII letters.
     */
    fun getTextTriggered(
        contactId: Long,
        text: String,
        triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>>

    /**
     * Filters on trigger type alone, newest row first.
     */
    @Query("SELECT * FROM advanced_auto_conversations WHERE contactId = :contactId AND triggerType = :triggerType ORDER BY id DESC")
    fun getTypeTriggered(
        contactId: Long,
        triggerType: AdvancedAutoConversationEntity.TriggerType
    ): LiveData<List<AdvancedAutoConversationEntity>>

    @Insert
    fun insert(entity: AdvancedAutoConversationEntity)

    @Query("DELETE FROM advanced_auto_conversations WHERE id = :id")
    fun deleteById(id: Long)
}

@Dao
interface GroupMembersDao {
    @Query("SELECT * FROM group_members WHERE groupId = :groupId ORDER BY id")
    fun getMembers(groupId: Long): LiveData<List<GroupMemberEntity>>

    /**
     * REPLACE lets one call add new members (id 0) and overwrite existing ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(members: List<GroupMemberEntity>)

    @Delete
    fun delete(member: GroupMemberEntity)
}

@Dao
interface VideoCallLibraryDao {
    @Query("SELECT * FROM video_call_library WHERE id = :id")
    fun getById(id: Long): LiveData<VideoCallLibraryEntity>

    @Query("SELECT * FROM video_call_library ORDER BY id")
    fun getAll(): LiveData<List<VideoCallLibraryEntity>>

    @Insert
    fun insert(entity: VideoCallLibraryEntity)

    @Delete
    fun delete(entity: VideoCallLibraryEntity)
}

@Dao
interface ReceiveCallsDao {
    /**
     * Counts the calls of every contact, not of one.
     */
    @Query("SELECT COUNT(*) FROM receive_calls")
    fun getCount(): LiveData<Int>

    @Query("SELECT * FROM receive_calls WHERE contactId = :contactId ORDER BY callTime")
    fun getCalls(contactId: Long): LiveData<List<ReceiveCallEntity>>

    @Insert
    fun insert(call: ReceiveCallEntity)
}
