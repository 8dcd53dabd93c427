package com.ellemex.noonsai

import android.app.Application
import com.ellemex.noonsai.audio.VoiceController
import com.ellemex.noonsai.data.HistoryDao
import com.ellemex.noonsai.data.HistoryDatabase

/** Holds the one voice engine and the one history database that the service and the screens share. */
class NoonsaiApplication : Application() {
    val voices: VoiceController by lazy { VoiceController(this) }
    val history: HistoryDao by lazy { HistoryDatabase.create(this).dao() }
}
