/*
 * Performs the action: it checks overlay permission and builds a JSON request from the configured
 * fields plus the dynamic sysprompt and prompt values. It hands that request to
 * TaskMgr.executeInfer and blocks the calling thread until the call returns. A missing permission
 * or a task error is thrown as an exception. On success, the time taken and the output JSON become
 * InferInBackgroundOutput.
 */
package com.misalio.tasker.infer

import android.content.Context
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerAction
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultSucess
import com.misalio.taskmgr.TaskMgr
import kotlinx.coroutines.runBlocking

class InferInBackgroundRunner: TaskerPluginRunnerAction<NewInferTaskInput, InferInBackgroundOutput>() {
    override fun run(context: Context, input: TaskerInput<NewInferTaskInput>): TaskerPluginResult<InferInBackgroundOutput> {
        // The task needs to launch activities from the background, so the run fails here before
        // anything starts.
        if (!Settings.canDrawOverlays(context)) {
            throw RuntimeException("Have to be able to draw overlays to launch activities from background")
        }
        // runBlocking keeps run synchronous, because the result must be returned from this call.
        return TaskerPluginResultSucess(runBlocking {
            val gson = Gson()
            val json = JsonObject()
            json.addProperty("modelPath", input.regular.modelPath)
            json.addProperty("promptCachePath", "/data/user/0/com.misalio/cache/prompts/infer_in_bg")
            json.addProperty("logPath", "/data/user/0/com.misalio/files/app-data/long-term-memory/infer_in_bg.log")
            // A system message is sent first, then a user message. A missing dynamic value becomes
            // "", so an unset prompt sends "msg": "".
            val msgs = listOf(
                mapOf(
                    "role" to "system",
                    "msg" to (input.dynamic.getByKey("sysprompt")?.value?.toString() ?: ""),
                    "grammar" to null,
                    "imgPath" to null
                ),
                mapOf(
                    "role" to "user",
                    "msg" to (input.dynamic.getByKey("prompt")?.value?.toString() ?: ""),
                    "grammar" to null,
                    "imgPath" to null
                )
            )
            json.add("msgs", gson.toJsonTree(msgs))
            json.addProperty("replyStart", "")
            json.add("grammar", null)
            // Gson stores a null string as JSON null, so fields left unset in the configuration
            // arrive as null.
            json.addProperty("sysPromptStart", input.regular.sysPromptStart)
            json.addProperty("sysPromptEnd", input.regular.sysPromptEnd)
            json.addProperty("antiPrompt", input.regular.antiprompt)
            json.addProperty("inputPrefix", input.regular.inputPrefix)
            json.addProperty("inputSuffix", input.regular.inputSuffix)

            val task = TaskMgr.Task().apply {
                // The id is fixed, so every run submits a task with the same id.
                id = "infer-in-background"
                type = "infer"
                inputJSON = gson.toJson(json)
            }
            val result = TaskMgr.executeInfer(context, task, false)
            // Any non-empty error string makes the action fail instead of returning output.
            if (result.error.isNotEmpty()) {
                throw RuntimeException(result.error)
            }
            // outputJSON is passed through unparsed as %result.
            InferInBackgroundOutput(result.timeTakenMs, result.outputJSON)
        })
    }
}
