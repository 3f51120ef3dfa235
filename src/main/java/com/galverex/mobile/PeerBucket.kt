package com.galverex.mobile

/** Buckets a LAN peer can be listed under. */
enum class PeerBucket {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal() and compareTo results.
     */
    TRUSTED,
    INCOMING,
    WAITING,
    NEARBY,
    OTHER,
}
