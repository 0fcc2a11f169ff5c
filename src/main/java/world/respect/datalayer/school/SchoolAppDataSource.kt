/*
 * Keeps school apps in memory keyed by app URL and serves them to Paging as offset-based pages.
 * Storing stamps every app in the batch with the same current time. Listing filters to apps stored
 * strictly after an optional since time, then sorts them by that time. Every load rebuilds the
 * list, so a page reflects the store at that moment.
 */
package world.respect.datalayer.school

import androidx.paging.PagingSource
import androidx.paging.PagingSourceFactory
import androidx.paging.PagingState

import io.ktor.http.Parameters

import java.util.concurrent.ConcurrentSkipListMap

import kotlin.time.Clock
import kotlin.time.Instant

import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.school.model.SchoolApp

class SchoolAppDataSource {
    private val apps = ConcurrentSkipListMap<String, SchoolApp>()

    data class GetListParams(val since: Instant?) {
        companion object {
            fun fromParams(params: Parameters) = GetListParams(params["since"]?.let { Instant.parseOrNull(it) })
        }
    }

    fun listAsPagingSource(loadParams: DataLoadParams, listParams: GetListParams) = PagingSourceFactory {
        object : PagingSource<Int, SchoolApp>() {
            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SchoolApp> {
                // The comparison is strict, so an app stored exactly at since is left out.
                val list = apps.values.filter { listParams.since == null || it.lastStored > listParams.since }
                    .sortedBy { it.lastStored }
                // An offset past the end is clamped, so it yields an empty page rather than
                // failing.
                val offset = (params.key ?: 0).coerceAtMost(list.size)
                val slice = list.drop(offset).take(params.loadSize)
                // Both keys are null, so Paging never loads further pages by itself. For example,
                // two apps with offset 1 and limit 1 give slice [b], itemsBefore 1 and itemsAfter
                // 0.
                return LoadResult.Page(slice, null, null, offset, list.size - offset - slice.size)
            }

            override fun getRefreshKey(state: PagingState<Int, SchoolApp>): Int? = null
        }
    }

    suspend fun store(list: List<SchoolApp>) {
        val now = Clock.System.now()
        // A repeated appUrl replaces the earlier entry, so the store keeps one app per URL.
        list.forEach { apps[it.appUrl] = it.copy(lastStored = now) }
    }
}
