/*
 * The stored event row and its JSON form for uploads. In asJson, the fixed fields are put after
 * the params are parsed, so a param named name, id, time or cgid is overwritten by the event's own
 * value.
 */
package com.appvestor.android.stats.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

/**
 * One row of the event table. An id of 0 lets the table assign one.
 */
@Entity(tableName = "event")
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Int,
    @ColumnInfo(name = "event_name") val name: InternalEventKey,
    @ColumnInfo(name = "event_id") val eventId: String,
    val time: Long,
    val cgid: String,
    @ColumnInfo(name = "optional_params") val optionalParams: String?,
) {
    /**
     * Used by makeEvent and by any caller without a row id. With autoGenerate, Room treats the 0
     * as unset and assigns the next id on insert.
     */
    constructor(
        name: InternalEventKey,
        eventId: String,
        time: Long,
        cgid: String,
        optionalParams: String? = null,
    ) : this(0, name, eventId, time, cgid, optionalParams)

    /**
     * The optional params (a JSON object) sit beside name, id, time and cgid.
     */
    fun asJson(): String = JSONObject(optionalParams ?: "{}")
        .put("name", name.name)
        .put("id", eventId)
        .put("time", time)
        .put("cgid", cgid)
        .toString()
}
