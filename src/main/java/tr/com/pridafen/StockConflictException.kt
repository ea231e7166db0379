/*
 * A subtype of IllegalStateException with a fixed message, so code that catches
 * IllegalStateException also catches it.
 */
package tr.com.pridafen

class StockConflictException :
    IllegalStateException("Ürün başka bir işlemde değiştirildi. Yeniden sorgulayın.")
