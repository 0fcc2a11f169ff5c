/*
 * Runs a CIO server on port 8080. Its module installs JSON content negotiation, then mounts the
 * school app routes.
 */
package world.respect.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing

import world.respect.server.routes.school.respect.SchoolAppRoute

fun Application.module() {
    // Lets routes receive and send bodies as JSON through kotlinx serialization.
    install(ContentNegotiation) { json() }
    routing { SchoolAppRoute() }
}

fun main() {
    embeddedServer(CIO, 8080, module = Application::module).start(wait = true)
}
