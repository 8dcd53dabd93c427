/*
 * Forwards each settings value the collected flow emits to the service's applyConfiguration, in
 * emission order.
 */
package com.ellemex.noonsai.service

import com.ellemex.noonsai.core.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class MonitoringServiceSettingsCollector(
    private val service: MonitoringService
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        service.applyConfiguration(value)
    }
}
