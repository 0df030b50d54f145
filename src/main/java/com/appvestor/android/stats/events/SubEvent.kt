package com.appvestor.android.stats.events

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A subscription as last synced: its order id and how often it was renewed.
 */
@Entity
data class SubEvent(
    @PrimaryKey val orderId: String,
    val renewCount: Int,
)
