/*
 * Moves a product to the front, drops its older entry and keeps ten entries.
 */
package tr.com.pridafen

object RecentProductList {
    fun remember(previous: List<RecentProduct>, product: RecentProduct): List<RecentProduct> =
        (listOf(product) + previous.filterNot { it.id == product.id }).take(10)
}
