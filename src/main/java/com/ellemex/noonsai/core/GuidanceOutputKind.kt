/*
 * Distinguishes distance warnings from cover notices in guidance requests and actions.
 */
package com.ellemex.noonsai.core

enum class GuidanceOutputKind { DISTANCE_WARNING, COVER_NOTICE }
