package it.valrebex.app.smartstoves.model

import java.io.Serializable

/** Serializable: the list sheet keeps its items in its arguments, which the saved state parcels. */
data class Country(
        val name: String,
        val code: String,
        val Country: String,
        val filename: String
) : Serializable {
    /**
     * Returns only the name, so list widgets that render items with toString show it.
     */
    override fun toString(): String {
        return name
    }
}
