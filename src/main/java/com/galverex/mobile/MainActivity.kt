package com.galverex.mobile

/**
 * Checks run in order, so a peer that is both trusted and pending lands in TRUSTED.
 */
internal fun peerBucket(
    trusted: Boolean, pending: Boolean, outgoing: Boolean, discovered: Boolean,
): PeerBucket = when {
    trusted -> PeerBucket.TRUSTED
    pending -> PeerBucket.INCOMING
    outgoing -> PeerBucket.WAITING
    discovered -> PeerBucket.NEARBY
    else -> PeerBucket.OTHER
}
