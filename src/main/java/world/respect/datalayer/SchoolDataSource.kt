/*
 * Each instance owns a separate in-memory school app store.
 */
package world.respect.datalayer

import world.respect.datalayer.school.SchoolAppDataSource

class DataLoadParams

class SchoolDataSource {
    val schoolAppDataSource = SchoolAppDataSource()
}
