/*
 * Pairs the amount and the change time of a price row as optional text.
 */
package tr.com.pridafen

data class SalesPriceRow(val amount: String?, val changedAt: String?)
