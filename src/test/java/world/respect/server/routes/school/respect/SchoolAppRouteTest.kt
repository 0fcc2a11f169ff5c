/*
 * Drives the full module through Ktor's test client. Every store call posts JSON as account "a",
 * so later requests must send the same header to see that data.
 */
package world.respect.server.routes.school.respect

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import world.respect.server.module

class SchoolAppRouteTest {
    private suspend fun ApplicationTestBuilder.store(body: String) = client.post("/schoolappsetup") {
        header("Authorization", "a")
        header("Content-Type", "application/json")
        setBody(body)
    }

    @Test
    fun getListsAPage() = testApplication {
        application { module() }
        store("""[{"appUrl":"a"},{"appUrl":"b"}]""")
        // Both apps share one stored time, and the sort keeps the map's URL order, so offset 1
        // returns "b".
        val page = client.get("/schoolappsetup?offset=1&limit=1") { header("Authorization", "a") }
        assertTrue(page.bodyAsText().startsWith("""[{"appUrl":"b""""))
        // The total counts both stored apps, not just the one on the page.
        assertEquals("2", page.headers["X-Total-Count"])
        val again = client.get("/schoolappsetup") {
            header("Authorization", "a")
            // Echoing the Last-Modified value back should yield 304, since nothing has been stored
            // since.
            header("If-Modified-Since", page.headers["Last-Modified"])
        }
        assertEquals(HttpStatusCode.NotModified, again.status)
        // Account "b" has its own scope, so it sees an empty list.
        assertEquals("[]", client.get("/schoolappsetup") { header("Authorization", "b") }.bodyAsText())
    }

    @Test
    fun postStoresAList() = testApplication {
        application { module() }
        assertEquals(HttpStatusCode.NoContent, store("""[{"appUrl":"a"}]""").status)
        // An empty body cannot be parsed as a list.
        assertEquals(HttpStatusCode.BadRequest, store("").status)
        // Without an Authorization header, no account scope can be resolved.
        assertEquals(HttpStatusCode.BadRequest, client.get("/schoolappsetup").status)
    }
}
