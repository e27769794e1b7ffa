/*
 * Holds three placement ids as mutable strings shared across the process.
 */
package com.pelbenor.uibaseads.toponad

/** The placement IDs, empty until the app sets them. */
object YbAdTopOnConfig {
    var toponInsertPlacementID = ""
    var toponFullPlacementID = ""
    var toponNativePlacementID = ""
}
