/*
 * Empty input root, since the task-complete event takes no settings.
 */
package com.misalio.tasker.taskcompleteevent

import com.joaomgcd.taskerpluginlibrary.input.TaskerInputRoot

@TaskerInputRoot
class TaskerCompleteEventInput
