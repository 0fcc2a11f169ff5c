/*
 * Route helpers. They resolve a per-account Koin scope from the Authorization header, turn offset
 * and limit query values into a Paging refresh load, and write and check the HTTP date caching
 * headers.
 */
package world.respect.server.util.ext

import androidx.paging.PagingSource

import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.fromHttpToGmtDate
import io.ktor.http.toHttpDate
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.request.authorization
import io.ktor.server.response.ApplicationResponse
import io.ktor.util.date.GMTDate

import kotlin.time.Instant

import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

import world.respect.datalayer.SchoolDataSource

/**
 * One process-wide Koin application. Each distinct scope id gets its own SchoolDataSource, so data
 * is split by account and kept for the life of the process.
 */
private val koin = koinApplication {
    modules(module { scope(named("account")) { scoped { SchoolDataSource() } } })
}.koin

// Sign-in stand-in: the Authorization header names the account.
fun ApplicationCall.requireAccountScope() = koin.getOrCreateScope(
    request.authorization() ?: throw BadRequestException("No account"), named("account")
)

/**
 * A missing or non-numeric offset or limit falls back to 0 and 100.
 */
fun Parameters.offsetLimitPagingLoadParams() = PagingSource.LoadParams.Refresh(
    key = this["offset"]?.toIntOrNull() ?: 0,
    loadSize = this["limit"]?.toIntOrNull() ?: 100,
    placeholdersEnabled = false,
)

fun ApplicationResponse.lastModified(time: Instant) =
    headers.append(HttpHeaders.LastModified, GMTDate(time.toEpochMilliseconds()).toHttpDate())

/**
 * Compares whole seconds because HTTP dates carry no milliseconds. For example, 12:00:00.750
 * becomes 12:00:00, which is not after a header of 12:00:00, so the result is true. Without the
 * header the result is false.
 */
fun ApplicationRequest.validateIfNotModifiedSince(lastModified: Instant) = headers[HttpHeaders.IfModifiedSince]
    ?.let { lastModified.epochSeconds * 1000 <= it.fromHttpToGmtDate().timestamp } == true
