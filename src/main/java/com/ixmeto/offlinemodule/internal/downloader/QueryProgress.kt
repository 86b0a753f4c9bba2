/*
 * Carries a CompletableDeferred through which a Progress can be handed back.
 */
package com.ixmeto.offlinemodule.internal.downloader

import kotlinx.coroutines.CompletableDeferred

class QueryProgress(val completableDeferred: CompletableDeferred<Progress>)
