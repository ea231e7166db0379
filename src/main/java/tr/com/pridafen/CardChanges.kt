package tr.com.pridafen

/** Which fields of a stock card an edit changes. */
data class CardChanges(val name: Boolean, val unit: Boolean, val vat: Boolean, val price: Boolean) {
    val any: Boolean get() = name || unit || vat || price

    companion object {
        /**
         * The price counts as changed when one is given and differs numerically (12.5 equals
         * 12.50), or when the card has no price to compare with.
         */
        fun between(original: Stock, edit: StockEdit): CardChanges {
            val price = edit.price?.let { given ->
                original.price?.toBigDecimalOrNull()?.compareTo(given) != 0
            } ?: false
            return CardChanges(
                name = edit.name != original.name,
                unit = edit.unit != original.unit,
                vat = edit.vat != VatSelection.current(original.vat),
                price = price,
            )
        }
    }
}
