/*
 * Runs download tasks through a single shared queue. Three worker coroutines, started when the
 * object is first used, consume a rendezvous channel and run a task only if it is still registered
 * in taskMap. enqueue registers a task by tag. It then either runs the task at once in the
 * caller's coroutine or sends it to the channel, suspending until a worker receives it. dequeue
 * unregisters a task, so a queued task removed before a worker takes it is skipped.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.tag
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

internal object DownloadManager {

    private const val TAG = "DownloadManager"
    private const val DOWNLOAD_WORKER_COUNT = 3

    internal val channel: Channel<DownloadTask> = Channel()

    /**
     * Keyed by tag, so enqueuing another task with the same tag replaces the earlier entry.
     */
    private val taskMap: ConcurrentHashMap<String, DownloadTask> = ConcurrentHashMap()


    init {
        GlobalScope.launch {
            repeat(DOWNLOAD_WORKER_COUNT) {
                launch {
                    channel.consumeEach { task ->
                        if (contain(task)) {
                            task.run()
                        }
                    }
                }
            }
        }
    }

    internal fun contain(task: DownloadTask): Boolean = taskMap[task.tag()] != null

    fun dequeue(task: DownloadTask) {
        log(TAG, "dequeue $task")
        taskMap.remove(task.tag())
    }

    suspend fun enqueue(task: DownloadTask, startNow: Boolean) {
        log(TAG, "enqueue startNow=$startNow, task=$task")
        taskMap[task.mppManifest.tag()] = task
        if (startNow) {
            task.run()
        } else {
            // suspend if channel queue full
            channel.send(task)
        }
    }

    fun getTask(tag: String): DownloadTask? {
        val task = taskMap[tag]
        log(TAG, "getTask[${tag}]=${task}, isActive=${task?.isActive}")
        // A completed task is removed and reported as absent; one still queued is kept.
        if (task == null || !task.isCompleted) return task
        else task.remove()
        return null
    }
}
