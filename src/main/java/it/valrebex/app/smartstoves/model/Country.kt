package it.valrebex.app.smartstoves.model

data class Country(
        val name: String,
        val code: String,
        val Country: String,
        val filename: String
) {
    /**
     * Returns only the name, so list widgets that render items with toString show it.
     */
    override fun toString(): String {
        return name
    }
}
