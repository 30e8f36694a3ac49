/*
 * Declares the Room database of seven entity tables, built once per process and shared. Nested
 * objects group the calls for auto conversations, advanced auto conversations, group members, the
 * video-call library and received calls, while the companion holds contacts, messages and the home
 * list. Reads hand back the DAO's LiveData directly, and every write goes through write, which
 * queues the work on the single io thread. Callers therefore cannot count on a write having landed
 * when the call returns; they can only count on observers seeing it later.
 */
package com.tellavio.fakechat.fakenger.room.db

import android.content.Context
import androidx.collection.LongSparseArray
import androidx.lifecycle.LiveData
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's Room database. Reads are LiveData; writes return at once and run on one background
 * thread, in call order.
 */
@Database(
    entities = [ContactEntity::class, ConversationEntity::class, AutoConversationEntity::class,
        AdvancedAutoConversationEntity::class, GroupMemberEntity::class, VideoCallLibraryEntity::class,
        ReceiveCallEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Converters supplies column conversions for every entity and query result of this database.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun contactsDao(): ContactsDao
    abstract fun conversationsDao(): ConversationsDao
    abstract fun autoConversationsDao(): AutoConversationsDao
    abstract fun advancedAutoConversationsDao(): AdvancedAutoConversationsDao
    abstract fun groupMembersDao(): GroupMembersDao
    abstract fun videoCallLibraryDao(): VideoCallLibraryDao
    abstract fun receiveCallsDao(): ReceiveCallsDao

    object AutoConversations {
        fun getAll(contactId: Long, context: Context): LiveData<List<AutoConversationEntity>> =
            AppDatabase.db(context).autoConversationsDao().getAll(contactId)

        fun getById(id: Long, context: Context): LiveData<AutoConversationEntity> =
            AppDatabase.db(context).autoConversationsDao().getById(id)

        // REPLACE: an edited row keeps its id
        fun saveAutoConversations(context: Context, list: List<AutoConversationEntity>) {
            AppDatabase.write(context) { autoConversationsDao().save(list) }
        }

        fun delete(context: Context, id: Long) {
            AppDatabase.write(context) { autoConversationsDao().deleteById(id) }
        }
    }

    object AdvancedAutoConversations {
        // now is epoch seconds; the soonest trigger comes last
        fun getTimeTriggered(contactId: Long, now: Long, context: Context): LiveData<List<AdvancedAutoConversationEntity>> =
            AppDatabase.db(context).advancedAutoConversationsDao()
                .getTimeTriggered(contactId, now, AdvancedAutoConversationEntity.TriggerType.TIME)

        /**
         * Only TEXT-triggered rows are requested; the matching against text happens in the DAO
         * query.
         */
        fun getTextTriggered(contactId: Long, text: String, context: Context): LiveData<List<AdvancedAutoConversationEntity>> =
            AppDatabase.db(context).advancedAutoConversationsDao()
                .getTextTriggered(contactId, text, AdvancedAutoConversationEntity.TriggerType.TEXT)

        /**
         * Unlike the two calls above, this one leaves the trigger type to the caller.
         */
        fun getTypeTriggered(
            contactId: Long,
            triggerType: AdvancedAutoConversationEntity.TriggerType,
            context: Context
        ): LiveData<List<AdvancedAutoConversationEntity>> =
            AppDatabase.db(context).advancedAutoConversationsDao().getTypeTriggered(contactId, triggerType)

        fun delete(context: Context, id: Long) {
            AppDatabase.write(context) { advancedAutoConversationsDao().deleteById(id) }
        }

        fun insert(context: Context, entity: AdvancedAutoConversationEntity) {
            AppDatabase.write(context) { advancedAutoConversationsDao().insert(entity) }
        }
    }

    /**
     * A helper object, separate from the groupMembersDao accessor it reads and deletes through.
     */
    object GroupMemberDao {
        fun getMembersLiveData(context: Context, groupId: Long): LiveData<List<GroupMemberEntity>> =
            AppDatabase.db(context).groupMembersDao().getMembers(groupId)

        fun deleteMember(context: Context, member: GroupMemberEntity) {
            // Deletes the row that has the passed entity's primary key.
            AppDatabase.write(context) { groupMembersDao().delete(member) }
        }
    }

    object VideoCallLibrary {
        fun getById(context: Context, id: Long): LiveData<VideoCallLibraryEntity> =
            AppDatabase.db(context).videoCallLibraryDao().getById(id)

        fun getAll(context: Context): LiveData<List<VideoCallLibraryEntity>> =
            AppDatabase.db(context).videoCallLibraryDao().getAll()

        fun insert(context: Context, entity: VideoCallLibraryEntity) {
            AppDatabase.write(context) { videoCallLibraryDao().insert(entity) }
        }

        fun delete(context: Context, entity: VideoCallLibraryEntity) {
            AppDatabase.write(context) { videoCallLibraryDao().delete(entity) }
        }
    }

    object CallRepository {
        // all contacts; CallReceiveDialog uses count + 1 as the next schedule code
        fun getCallCount(context: Context): LiveData<Int> =
            AppDatabase.db(context).receiveCallsDao().getCount()

        /**
         * Only the rows for the given contact.
         */
        fun getCalls(context: Context, contactId: Long): LiveData<List<ReceiveCallEntity>> =
            AppDatabase.db(context).receiveCallsDao().getCalls(contactId)

        fun insertCall(context: Context, call: ReceiveCallEntity) {
            AppDatabase.write(context) { receiveCallsDao().insert(call) }
        }
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        internal val io: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Double-checked: the first read skips the lock once the database is built, and the second
         * read inside synchronized keeps two threads from both building it; the application
         * context keeps the singleton from holding an activity.
         */
        internal fun db(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "fakenger.db")
                    .build().also { instance = it }
            }

        // Every write: returns at once, runs on io in call order.
        internal fun write(context: Context, work: AppDatabase.() -> Unit) {
            // The database is resolved on the calling thread, so the queued task holds only the
            // instance and runs the work with it as receiver.
            val database = db(context)
            // An exception thrown inside work is not reported to the caller, who has already
            // returned.
            io.execute { database.work() }
        }

        fun insertContact(context: Context, contact: ContactEntity) {
            // Any id the insert returns is dropped here.
            write(context) { contactsDao().insert(contact) }
        }

        fun updateContact(context: Context, contact: ContactEntity) {
            write(context) { contactsDao().update(contact) }
        }

        // One transaction: the group (inserted when its id is 0, else updated), then its members.
        fun insertGroup(context: Context, group: ContactEntity, members: List<GroupMemberEntity>) {
            write(context) {
                runInTransaction(Runnable {
                    // Id 0 marks a new group: the row id returned by the insert becomes the group
                    // id, while an existing group keeps its own id.
                    val groupId = if (group.id == 0L) {
                        contactsDao().insert(group)
                    } else {
                        contactsDao().update(group)
                        group.id
                    }
                    // Every member is tied to the group before saving, so members built before the
                    // group had an id still land under it.
                    for (member in members) {
                        member.groupId = groupId
                    }
                    // Because both steps run inside the transaction, a failure in either one rolls
                    // back both the group and its members.
                    groupMembersDao().save(members)
                })
            }
        }

        fun getConversations(contactId: Long, context: Context): LiveData<List<ConversationEntity>> =
            db(context).conversationsDao().getAll(contactId)

        fun insertConversation(context: Context, entity: ConversationEntity) {
            write(context) { conversationsDao().insert(entity) }
        }

        fun deleteAllConversations(context: Context, contactId: Long) {
            // Removes every message of that one contact.
            write(context) { conversationsDao().deleteAll(contactId) }
        }

        fun deleteConversations(context: Context, conversations: List<ConversationEntity>) {
            write(context) { conversationsDao().delete(conversations) }
        }

        fun updateConversations(context: Context, conversations: List<ConversationEntity>) {
            write(context) { conversationsDao().update(conversations) }
        }

        // Moves the contact's lastUpdated to its last remaining message; groupMembers is not needed.
        fun updateLastMessage(
            context: Context,
            conversations: List<ConversationEntity>?,
            contact: ContactEntity?,
            groupMembers: LongSparseArray<GroupMemberEntity>?
        ) {
            // Picks the last message in list order whose direction is INCOMING or OUTGOING and
            // passes over any other direction. For example, OUTGOING at 10:00, INCOMING at 10:05
            // and then another direction at 10:06 gives 10:05.
            val last = conversations?.lastOrNull {
                it.direction == ConversationEntity.MessageDirection.INCOMING ||
                    it.direction == ConversationEntity.MessageDirection.OUTGOING
            }
            val createdAt = last?.createdAt
            // With no such message or no contact, nothing is written and lastUpdated keeps its old
            // value; otherwise the passed contact is changed in place before the update is queued.
            if (createdAt != null && contact != null) {
                contact.lastUpdated = createdAt.time
                updateContact(context, contact)
            }
        }

        /**
         * The two directions tell the query which messages count as a row's last message.
         */
        fun getConversationItems(context: Context): LiveData<List<ConversationItem>> =
            db(context).contactsDao().getConversationItems(
                ConversationEntity.MessageDirection.INCOMING,
                ConversationEntity.MessageDirection.OUTGOING
            )

        // null when missing
        fun getContactById(context: Context, contactId: Long): LiveData<ContactEntity> =
            db(context).contactsDao().getById(contactId)
    }
}
