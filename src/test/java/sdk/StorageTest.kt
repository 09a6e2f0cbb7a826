/*
 * Robolectric tests of four on-device stores: the variant, display and global control group Room
 * databases, and an in-app events buffer. Each test gets a DAO or the buffer from its singleton
 * accessor, writes rows, then checks lookups, counts and clean-up queries. Every Completable and
 * Single goes through the two private extension functions, which block the test thread until the
 * io scheduler has finished. Expected values below are worked from the rows each test writes.
 */
package sdk

import android.database.sqlite.SQLiteDatabase
import com.ixlera.sdk.Components
import com.ixlera.sdk.event.Event
import com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups.InAppGCGStorageInfo
import com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups.InAppGlobalControlGroupsDatabase
import com.ixlera.sdk.injector.inapp.persistence.storage.display.InAppDisplay
import com.ixlera.sdk.injector.inapp.persistence.storage.display.InAppDisplayDatabase
import com.ixlera.sdk.injector.inapp.persistence.storage.eventsBuffer.InAppEventsBufferStorage
import com.ixlera.sdk.injector.inapp.persistence.storage.variant.VariantContainer
import com.ixlera.sdk.injector.inapp.persistence.storage.variant.VariantDatabase
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Room refuses the main thread, where Robolectric runs tests, so each call runs on the io scheduler. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * blockingAwait returns when the Completable completes and rethrows its error, so a failed
     * write fails the test.
     */
    private fun Completable.run() = subscribeOn(Schedulers.io()).blockingAwait()

    /**
     * blockingGet returns the single value or rethrows the error.
     */
    private fun <T : Any> Single<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun variants() {
        val dao = VariantDatabase.getInstance(context).variantDao()
        val now = System.currentTimeMillis()
        dao.saveVariant(VariantContainer("hash-1", "client-1", "A", Date(now + 60_000))).run()
        // A save with the same hash and client replaces the first, so the search finds only B.
        dao.saveVariant(VariantContainer("hash-1", "client-1", "B", Date(now + 60_000))).run()
        // hash-2 expired a minute ago, while hash-1 expires a minute from now.
        dao.saveVariant(VariantContainer("hash-2", "client-1", "C", Date(now - 60_000))).run()
        assertEquals(listOf("B"), dao.searchForVariant("client-1", "hash-1").get().map { it.variantId })
        assertEquals(listOf("hash-1", "hash-2"), dao.getAllVariants().get().map { it.campaignHash }.sorted())

        // Clearing at now removes only the row whose expiry has passed, which is hash-2.
        dao.clearExpiredVariants(now).run()
        assertEquals(listOf("hash-1"), dao.getAllVariants().get().map { it.campaignHash })
        // A search matches on the client as well as the hash.
        assertTrue(dao.searchForVariant("client-2", "hash-1").get().isEmpty())
    }

    @Test
    fun displaysMigrateFromVersionTwoAndCount() {
        val file = context.getDatabasePath("inapp_display_db")
        // The database is written by hand as version 2, so opening it through Room runs the
        // migration, and the old row must survive it.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `display` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `campaignHash` TEXT, `clientUuid` TEXT, `displayTime` INTEGER)")
            db.execSQL("INSERT INTO display (campaignHash, clientUuid, displayTime) VALUES ('old', 'uuid-1', 1000)")
            db.version = 2
        }
        val dao = InAppDisplayDatabase.getInstance(context).displayDao()
        // The migrated row keeps its uuid and counts under a null client id.
        assertEquals(1, dao.getDisplayLifetimeCountForCampaign("uuid-1", null, "old").get())

        for (time in listOf(2000L, 3000L, 4000L)) {
            dao.insertDisplayedInApp(InAppDisplay("camp", "uuid-1", null, Date(time))).run()
        }
        dao.insertDisplayedInApp(InAppDisplay("camp", "uuid-2", "client-2", Date(5000))).run()
        // Displays at 2000, 3000 and 4000, counted from 2000, give 2, so the time bound is
        // exclusive.
        assertEquals(2, dao.getDisplayCountForCampaign("uuid-1", null, "camp", 2000).get())
        assertEquals(3, dao.getDisplayLifetimeCountForCampaign("uuid-1", null, "camp").get())
        // A row also matches by client id: nobody with client-2 finds uuid-2's display.
        assertEquals(1, dao.getDisplayLifetimeCountForCampaign("nobody", "client-2", "camp").get())

        dao.updateClientIdInRowsWithUuid("uuid-1", "client-1").run()
        // After client-1 is set on uuid-1's three rows, they count under client-1 for any uuid.
        assertEquals(3, dao.getDisplayLifetimeCountForCampaign("other", "client-1", "camp").get())

        // Delete matches on the primary key alone; id 1 is the migrated row, the first one
        // inserted.
        dao.deleteDisplayedInApp(InAppDisplay("", "", "", null).apply { id = 1 }).run()
        assertEquals(0, dao.getDisplayLifetimeCountForCampaign("uuid-1", null, "old").get())
        // Of the rows at 2000, 3000, 4000 and 5000, a limit of 2 keeps the latest two: uuid-1's
        // 4000 and uuid-2's 5000.
        dao.deleteDisplayedInAppAboveLimit(2).run()
        assertEquals(1, dao.getDisplayCountForCampaign("uuid-1", null, "camp", 0).get())
        assertEquals(1, dao.getDisplayCountForCampaign("uuid-2", null, "camp", 0).get())
        // Zero since 4000 shows that the kept uuid-1 row is the one at 4000.
        assertEquals(0, dao.getDisplayCountForCampaign("uuid-1", null, "camp", 4000).get())
    }

    @Test
    fun globalControlGroups() {
        val dao = InAppGlobalControlGroupsDatabase.getInstance(context).inAppGCGDao()
        val now = System.currentTimeMillis()
        // One live entry, one expired entry and one with no expiry.
        dao.saveInAppGCGInfos(listOf(
            InAppGCGStorageInfo("client-1", "group-1", true, Date(now + 60_000)),
            InAppGCGStorageInfo("client-1", "group-2", false, Date(now - 60_000)),
            InAppGCGStorageInfo("client-2", "group-1", true, null),
        )).run()
        // Saving client-1's group-1 again replaces it, so its isInGCG becomes false.
        dao.saveInAppGCGInfo(InAppGCGStorageInfo("client-1", "group-1", false, Date(now + 60_000))).run()

        // group-3 was never saved, so two rows come back; the sort fixes their order.
        val found = dao.searchForInAppGCG(listOf("group-1", "group-2", "group-3"), "client-1").get().sortedBy { it.controlGroupUuid }
        assertEquals(listOf("group-1" to false, "group-2" to false), found.map { it.controlGroupUuid to it.isInGCG })

        // Clearing at now removes only the expired group-2; client-2's entry with no expiry
        // survives, as the last assertion shows.
        dao.clearExpiredGCG(now).run()
        assertEquals(listOf("group-1"), dao.searchForInAppGCG(listOf("group-1", "group-2"), "client-1").get().map { it.controlGroupUuid })
        // Removes client-1's rows only.
        dao.clearGCGForUuid("client-1").run()
        assertTrue(dao.searchForInAppGCG(listOf("group-1"), "client-1").get().isEmpty())
        assertEquals(1, dao.searchForInAppGCG(listOf("group-1"), "client-2").get().size)
    }

    @Test
    fun eventsBuffer() {
        Components.init(context)
        val buffer = InAppEventsBufferStorage.getInstance()
        val started = Event("client.applicationStarted", mapOf("launch" to "1"))
        assertTrue(buffer.addUniqueEvent(Event("purchase", mapOf("sku" to "a"))))
        // An equal event is refused; a different parameter map counts as new.
        assertFalse(buffer.addUniqueEvent(Event("purchase", mapOf("sku" to "a"))))
        assertTrue(buffer.addUniqueEvent(Event("purchase", mapOf("sku" to "b"))))
        assertTrue(buffer.addUniqueEvent(started))
        // Only one client.applicationStarted is kept: the second replaces the first, so three
        // events remain, with launch 2 last.
        assertTrue(buffer.addUniqueEvent(Event("client.applicationStarted", mapOf("launch" to "2"))))
        assertEquals(3L, buffer.eventCount)
        val expected = listOf(Event("purchase", mapOf("sku" to "a")), Event("purchase", mapOf("sku" to "b")), Event("client.applicationStarted", mapOf("launch" to "2")))
        assertEquals(expected, buffer.events.map { it.event })
        // getEvents returns at most n events, oldest first.
        assertEquals(2, buffer.getEvents(2).size)

        // Removing the oldest, sku a, leaves two.
        buffer.removeEvent(buffer.events[0])
        assertEquals(2L, buffer.eventCount)
        assertTrue(buffer.addUniqueEvent(Event("purchase", mapOf("sku" to "c"))))
        // The events are [b, started, c], so removing the first two leaves only c.
        buffer.removeEvents(buffer.getEvents(2))
        assertEquals(listOf(Event("purchase", mapOf("sku" to "c"))), buffer.events.map { it.event })
        // With no argument, every event is removed.
        buffer.removeEvents()
        assertEquals(0L, buffer.eventCount)
    }
}
