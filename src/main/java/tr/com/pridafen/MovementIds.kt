/*
 * Holds the STOKHR_GEN queries and issues a new movement number only when the generator does not
 * trail the largest stored BLKODU.
 */
package tr.com.pridafen

object MovementIds {
    const val NEXT_SQL = "SELECT GEN_ID(STOKHR_GEN, 1) FROM RDB\$DATABASE"
    /**
     * Increment 0 reads the generator without advancing it, and COALESCE gives 0 for an empty
     * table.
     */
    const val STATUS_SQL = "SELECT GEN_ID(STOKHR_GEN, 0), CAST(COALESCE((SELECT MAX(BLKODU) FROM STOKHR),0) AS BIGINT) FROM RDB\$DATABASE"

    inline fun reserve(current: Long, largest: Long, next: () -> Long): Long {
        require(current >= largest) {
            "STOKHR_GEN numaratörü geride (numaratör: $current, son kayıt: $largest). Hareket kaydedilmedi. Bu şirket/yıl veritabanında numaratör bakımını yaptırın."
        }
        require(current < Long.MAX_VALUE) { "STOKHR_GEN numara kapasitesi doldu." }
        // The generator is advanced only after both checks pass.
        val id = next()
        require(id > 0 && id > largest) {
            "STOKHR_GEN geçerli ve yeni bir hareket numarası üretmedi. Hareket kaydedilmedi; numaratörü kontrol edin."
        }
        return id
    }
}
