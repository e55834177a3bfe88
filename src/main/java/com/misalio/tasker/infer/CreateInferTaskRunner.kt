/*
 * Runs the Tasker inference action by passing it to a headless JavaScript service and returning
 * success at once, without waiting for the result. Each run gets a new random task id. The id goes
 * to the service together with the action name, the configured model path and prompt settings, and
 * any dynamic Tasker values. The same id is returned as the action's output so later steps can
 * refer to the task.
 */
package com.misalio.tasker.infer

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerAction
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultSucess
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner
import com.misalio.HeadlessJsService
import com.misalio.R
import java.util.UUID

class CreateInferTaskRunner : TaskerPluginRunnerAction<NewInferTaskInput, NewInferTaskOutput>() {
    override fun getNotificationProperties(): TaskerPluginRunner.NotificationProperties = TaskerPluginRunner.NotificationProperties(
        icon_res = R.drawable.plugin
    )

    override fun run(
        context: Context,
        input: TaskerInput<NewInferTaskInput>,
    ): TaskerPluginResult<NewInferTaskOutput> {
        val intent = Intent(context, HeadlessJsService::class.java)
        val taskId = UUID.randomUUID().toString()
        intent.putExtra("taskId", taskId)
        intent.putExtra("action", "createInferTask")
        intent.putExtra("modelPath", input.regular.modelPath)
        intent.putExtra("sysPromptStart", input.regular.sysPromptStart)
        intent.putExtra("sysPromptEnd", input.regular.sysPromptEnd)
        intent.putExtra("antiprompt", input.regular.antiprompt)
        intent.putExtra("inputPrefix", input.regular.inputPrefix)
        intent.putExtra("inputSuffix", input.regular.inputSuffix)
        // Only keys listed in infosForTasker are copied, each as a string under its own key. A
        // dynamic key that matches an extra set above replaces that value.
        infosForTasker.forEach { dynamicInput ->
            input.dynamic.getByKey(dynamicInput.name)?.let {
                intent.putExtra(
                    it.key,
                    it.value.toString()
                )
            }
        }
        context.startService(intent)
        // Takes the headless-task wake lock so the device stays awake while the service starts its
        // work.
        HeadlessJsTaskService.acquireWakeLockNow(context)
        return TaskerPluginResultSucess(NewInferTaskOutput(taskId))
    }
}
