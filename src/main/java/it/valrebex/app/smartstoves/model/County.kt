package it.valrebex.app.smartstoves.model

data class County(val name: String, val code: String) {
    /**
     * Returns only the name, so list widgets that render items with toString show it.
     */
    override fun toString(): String {
        return name
    }
}
