/*
 * Shared unbuffered channel carrying result strings from background work to a receiver.
 */
package com.misalio.tasker.infer

import kotlinx.coroutines.channels.Channel

val channelResult = Channel<String>()
