// Stand-in for the install referrer service's answer, which no registry here serves.
package com.android.installreferrer.api

/**
 * The referrer of an install and its timestamps.
 */
class ReferrerDetails(
    val installReferrer: String,
    val referrerClickTimestampSeconds: Long,
    val referrerClickTimestampServerSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val installBeginTimestampServerSeconds: Long,
    val installVersion: String?
)
