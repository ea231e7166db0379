/*
 * Builds SQL fragments that bind the price and the date as UTF8 text parameters, plus a query that
 * reports whether the stored row holds those values.
 */
package tr.com.pridafen

object PriceWriteSql {
    fun amount(schema: PriceSchema): String =
        "CAST(CAST(? AS VARCHAR(80) CHARACTER SET UTF8) AS TYPE OF COLUMN STOK_FIYAT.${schema.quote(schema.amount.name)})"

    fun date(schema: PriceSchema): String =
        if (schema.date.type == 35) "CAST(CAST(? AS VARCHAR(80) CHARACTER SET UTF8) AS TIMESTAMP)"
        else "CAST(? AS VARCHAR(80) CHARACTER SET UTF8)"

    /**
     * Parameters bind in the order amount, date, product code. A type-35 date passes anywhere
     * between the given value and now. FIRST 2 exposes duplicate rows.
     */
    fun verification(schema: PriceSchema): String =
        "SELECT FIRST 2 CASE WHEN ${schema.quote(schema.amount.name)}=${amount(schema)} " +
            "AND ${if (schema.date.type == 35) "FIYAT_DEG_TARIHI BETWEEN ${date(schema)} AND CURRENT_TIMESTAMP" else "FIYAT_DEG_TARIHI=${date(schema)}"} " +
            "THEN 1 ELSE 0 END FROM STOK_FIYAT WHERE ${schema.filter}"
}
