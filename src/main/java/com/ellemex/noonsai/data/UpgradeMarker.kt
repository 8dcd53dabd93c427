package com.ellemex.noonsai.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row per one-time upgrade step already carried out; the id names the step.
 */
@Entity(tableName = "upgrade_markers") data class UpgradeMarker(@PrimaryKey val id: String)
