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
            val dao = AppDatabase.db(context).autoConversationsDao()
            AppDatabase.io.execute { dao.save(list) }
        }

        fun delete(context: Context, id: Long) {
            val dao = AppDatabase.db(context).autoConversationsDao()
            AppDatabase.io.execute { dao.deleteById(id) }
        }
    }

    object AdvancedAutoConversations {
        // now is epoch seconds; the soonest trigger comes last
        fun getTimeTriggered(contactId: Long, now: Long, context: Context): LiveData<List<AdvancedAutoConversationEntity>> =
            AppDatabase.db(context).advancedAutoConversationsDao()
                .getTimeTriggered(contactId, now, AdvancedAutoConversationEntity.TriggerType.TIME)

        fun getTextTriggered(contactId: Long, text: String, context: Context): LiveData<List<AdvancedAutoConversationEntity>> =
            AppDatabase.db(context).advancedAutoConversationsDao()
                .getTextTriggered(contactId, text, AdvancedAutoConversationEntity.TriggerType.TEXT)

        fun getTypeTriggered(
            contactId: Long,
            triggerType: AdvancedAutoConversationEntity.TriggerType,
            context: Context
        ): LiveData<List<AdvancedAutoConversationEntity>> =
            AppDatabase.db(context).advancedAutoConversationsDao().getTypeTriggered(contactId, triggerType)

        fun delete(context: Context, id: Long) {
            val dao = AppDatabase.db(context).advancedAutoConversationsDao()
            AppDatabase.io.execute { dao.deleteById(id) }
        }

        fun insert(context: Context, entity: AdvancedAutoConversationEntity) {
            val dao = AppDatabase.db(context).advancedAutoConversationsDao()
            AppDatabase.io.execute { dao.insert(entity) }
        }
    }

    object GroupMemberDao {
        fun getMembersLiveData(context: Context, groupId: Long): LiveData<List<GroupMemberEntity>> =
            AppDatabase.db(context).groupMembersDao().getMembers(groupId)

        fun deleteMember(context: Context, member: GroupMemberEntity) {
            val dao = AppDatabase.db(context).groupMembersDao()
            AppDatabase.io.execute { dao.delete(member) }
        }
    }

    object VideoCallLibrary {
        fun getById(context: Context, id: Long): LiveData<VideoCallLibraryEntity> =
            AppDatabase.db(context).videoCallLibraryDao().getById(id)

        fun getAll(context: Context): LiveData<List<VideoCallLibraryEntity>> =
            AppDatabase.db(context).videoCallLibraryDao().getAll()

        fun insert(context: Context, entity: VideoCallLibraryEntity) {
            val dao = AppDatabase.db(context).videoCallLibraryDao()
            AppDatabase.io.execute { dao.insert(entity) }
        }

        fun delete(context: Context, entity: VideoCallLibraryEntity) {
            val dao = AppDatabase.db(context).videoCallLibraryDao()
            AppDatabase.io.execute { dao.delete(entity) }
        }
    }

    object CallRepository {
        // all contacts; CallReceiveDialog uses count + 1 as the next schedule code
        fun getCallCount(context: Context): LiveData<Int> =
            AppDatabase.db(context).receiveCallsDao().getCount()

        fun getCalls(context: Context, contactId: Long): LiveData<List<ReceiveCallEntity>> =
            AppDatabase.db(context).receiveCallsDao().getCalls(contactId)

        fun insertCall(context: Context, call: ReceiveCallEntity) {
            val dao = AppDatabase.db(context).receiveCallsDao()
            AppDatabase.io.execute { dao.insert(call) }
        }
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        internal val io: ExecutorService = Executors.newSingleThreadExecutor()

        internal fun db(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "fakenger.db")
                    .build().also { instance = it }
            }

        fun insertContact(context: Context, contact: ContactEntity) {
            val dao = db(context).contactsDao()
            io.execute { dao.insert(contact) }
        }

        fun updateContact(context: Context, contact: ContactEntity) {
            val dao = db(context).contactsDao()
            io.execute { dao.update(contact) }
        }

        // One transaction: the group (inserted when its id is 0, else updated), then its members.
        fun insertGroup(context: Context, group: ContactEntity, members: List<GroupMemberEntity>) {
            val database = db(context)
            io.execute {
                database.runInTransaction(Runnable {
                    val groupId = if (group.id == 0L) {
                        database.contactsDao().insert(group)
                    } else {
                        database.contactsDao().update(group)
                        group.id
                    }
                    for (member in members) {
                        member.groupId = groupId
                    }
                    database.groupMembersDao().save(members)
                })
            }
        }

        fun getConversations(contactId: Long, context: Context): LiveData<List<ConversationEntity>> =
            db(context).conversationsDao().getAll(contactId)

        fun insertConversation(context: Context, entity: ConversationEntity) {
            val dao = db(context).conversationsDao()
            io.execute { dao.insert(entity) }
        }

        fun deleteAllConversations(context: Context, contactId: Long) {
            val dao = db(context).conversationsDao()
            io.execute { dao.deleteAll(contactId) }
        }

        fun deleteConversations(context: Context, conversations: List<ConversationEntity>) {
            val dao = db(context).conversationsDao()
            io.execute { dao.delete(conversations) }
        }

        fun updateConversations(context: Context, conversations: List<ConversationEntity>) {
            val dao = db(context).conversationsDao()
            io.execute { dao.update(conversations) }
        }

        // Moves the contact's lastUpdated to its last remaining message; groupMembers is not needed.
        fun updateLastMessage(
            context: Context,
            conversations: List<ConversationEntity>?,
            contact: ContactEntity?,
            groupMembers: LongSparseArray<GroupMemberEntity>?
        ) {
            val last = conversations?.lastOrNull {
                it.direction == ConversationEntity.MessageDirection.INCOMING ||
                    it.direction == ConversationEntity.MessageDirection.OUTGOING
            }
            val createdAt = last?.createdAt
            if (createdAt != null && contact != null) {
                contact.lastUpdated = createdAt.time
                updateContact(context, contact)
            }
        }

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
