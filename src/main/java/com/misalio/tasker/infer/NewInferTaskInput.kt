/*
 * Holds the settings for a new inference task: six optional strings, each stored under its own key
 * and labelled by a resource name of the same text.
 */
package com.misalio.tasker.infer

import com.joaomgcd.taskerpluginlibrary.input.TaskerInputField
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputRoot

@TaskerInputRoot
class NewInferTaskInput @JvmOverloads constructor(
    @field:TaskerInputField("model_path", labelResIdName = "model_path")
    var modelPath: String? = null,
    @field:TaskerInputField("sys_prompt_start", labelResIdName = "sys_prompt_start")
    var sysPromptStart: String? = null,
    @field:TaskerInputField("sys_prompt_end", labelResIdName = "sys_prompt_end")
    var sysPromptEnd: String? = null,
    @field:TaskerInputField("antiprompt", labelResIdName = "antiprompt")
    var antiprompt: String? = null,
    @field:TaskerInputField("input_prefix", labelResIdName = "input_prefix")
    var inputPrefix: String? = null,
    @field:TaskerInputField("input_suffix", labelResIdName = "input_suffix")
    var inputSuffix: String? = null
)
