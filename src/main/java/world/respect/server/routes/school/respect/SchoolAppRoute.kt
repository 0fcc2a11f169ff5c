/*
 * Serves school app setup records over HTTP at "schoolappsetup", reading and writing them through
 * a data source that is, by default, looked up from the caller's account scope. GET turns
 * offset/limit query parameters into paging load params and loads one page from a paging source
 * filtered by the same query parameters. It then sets consistency, total-count and last-modified
 * headers and answers with the list or with 304. POST stores a received list of apps and answers
 * 204.
 */
package world.respect.server.routes.school.respect

import androidx.paging.PagingSource

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import kotlin.reflect.typeOf
import kotlin.time.Clock

import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.SchoolAppDataSource
import world.respect.datalayer.school.model.SchoolApp
import world.respect.datalayer.shared.maxLastStoredOrNull
import world.respect.server.util.ext.lastModified
import world.respect.server.util.ext.offsetLimitPagingLoadParams
import world.respect.server.util.ext.requireAccountScope
import world.respect.server.util.ext.validateIfNotModifiedSince

fun Route.SchoolAppRoute(
    schoolDataSource: (ApplicationCall) -> SchoolDataSource = { it.requireAccountScope().get<SchoolDataSource>() },
) {
    get("schoolappsetup"){
        // Replies differ per Authorization header, so caches must not reuse one account's response
        // for another.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)

        val paging = call.request.queryParameters.offsetLimitPagingLoadParams()
        val schoolAppDataSource = schoolDataSource(call).schoolAppDataSource
        val pagingSource = schoolAppDataSource
            .listAsPagingSource(
                DataLoadParams(),
                SchoolAppDataSource.GetListParams.fromParams(call.request.queryParameters)
            )
            .invoke()

        // Captured before loading, so the header never claims to cover writes made during or after
        // the load.
        val consistentThrough = Clock.System.now()
        val result = pagingSource.load(paging)

        // Any load result other than a Page is thrown through error(result) instead of being sent.
        if (result is PagingSource.LoadResult.Page) {
            val listVal = result.data

            call.response.header(
                "X-Consistent-Through", consistentThrough.toString()
            )
            //the total length of a paging source is only known when both the count before and after are defined.
            if(result.itemsBefore != PagingSource.LoadResult.Page.COUNT_UNDEFINED
                && result.itemsAfter != PagingSource.LoadResult.Page.COUNT_UNDEFINED) {
                // For example, itemsBefore 20, a page of 10 and itemsAfter 5 give a total of 35.
                val totalLength = result.itemsBefore + result.itemsAfter + result.data.size
                call.response.header("X-Total-Count", totalLength)
            }

            // An empty page yields null, so it gets no Last-Modified header and can never be
            // answered with 304.
            val lastModifiedDate = listVal.maxLastStoredOrNull()
            lastModifiedDate?.also(call.response::lastModified)


            if(lastModifiedDate != null && call.request.validateIfNotModifiedSince(lastModifiedDate)) {
                //send back not modified
                call.respond(HttpStatusCode.NotModified)
            }else {
                call.respond(listVal)
            }
        } else error(result)
    }

    post("schoolappsetup") {
        val ds = schoolDataSource(call).schoolAppDataSource
        // A body that deserializes to null is rejected with this exception rather than storing
        // nothing.
        ds.store(call.receiveNullable<List<SchoolApp>>() ?: throw CannotTransformContentToTypeException(
            typeOf<List<SchoolApp>>()
        )

        )
        // Sent only after store returns, with no response body.
        call.respond(HttpStatusCode.NoContent)
    }
}
