/*
 * Configuration screen for the background-inference action: the user picks a model file from a
 * spinner of files in the app's models directory and fills in prompt-formatting text fields.
 * onCreate fills the spinner and, when overlay permission is missing, opens the system settings
 * screen. On return from that screen, onActivityResult finishes the configuration. assignFromInput
 * writes saved values into the widgets, and inputForTasker reads them back out. selectedFilePath
 * is the state these paths share: the spinner listener sets it, restored input sets it, and
 * inputForTasker reads it.
 */
package com.misalio.tasker.infer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputInfo
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputInfos
import com.misalio.databinding.ActivityConfigNewInferTaskBinding
import com.misalio.tasker.ActivityConfigTasker
import java.io.File
import android.widget.Toast

class InferInBackgroundActivity: ActivityConfigTasker<NewInferTaskInput, InferInBackgroundOutput, InferInBackgroundRunner, InferInBackgroundHelper, ActivityConfigNewInferTaskBinding>() {
    /**
     * Absolute path of the chosen model. It is null when nothing is selected.
     */
    private var selectedFilePath: String? = null
    override val context get() = applicationContext

    override val isConfigurable = true

    override fun getNewHelper(config: TaskerPluginConfig<NewInferTaskInput>) =
        InferInBackgroundHelper(config)

    /**
     * The spinner needs its adapter already in place so that updateSpinnerSelection can find the
     * restored model by its file name.
     */
    override fun assignFromInput(input: TaskerInput<NewInferTaskInput>) {
        with(input.regular) {
            binding?.editTextSysPromptStart?.setText(sysPromptStart)
            binding?.editTextSysPromptEnd?.setText(sysPromptEnd)
            binding?.editTextAntiprompt?.setText(antiprompt)
            binding?.editTextInputPrefix?.setText(inputPrefix)
            binding?.editTextInputSuffix?.setText(inputSuffix)
            selectedFilePath = modelPath
            updateSpinnerSelection()
        }
    }

    /**
     * Rebuilt from the current widget text on every read. A null binding yields null fields.
     */
    override val inputForTasker: TaskerInput<NewInferTaskInput>
        get() = TaskerInput(
            NewInferTaskInput(
                selectedFilePath,
                binding?.editTextSysPromptStart?.text?.toString(),
                binding?.editTextSysPromptEnd?.text?.toString(),
                binding?.editTextAntiprompt?.text?.toString(),
                binding?.editTextInputPrefix?.text?.toString(),
                binding?.editTextInputSuffix?.text?.toString()
            ),
            TaskerInputInfos().apply {
                // Each flagged input is registered with its description passed twice and the value
                // "%" plus its name, so "prompt" gives "%prompt".
                for (info in infosForTasker) add(
                    TaskerInputInfo(
                        info.name,
                        info.desc,
                        info.desc,
                        false,
                        "%${info.name}",
                    )
                )
            })

    /**
     * Reached only after the overlay-permission settings screen returns.
     */
    private fun finishForTasker() {
        taskerHelper.finishForTasker()
    }

    private val permissionRequestCode = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFileSpinner()
        // The runner refuses to run without this permission, so the user is sent to the setting.
        // When the permission is already granted, the screen stays open for editing.
        if (!Settings.canDrawOverlays(context)) {
            Toast.makeText(
                context,
                "You must grant \"draw over other apps\" permission to use this plugin!",
                Toast.LENGTH_SHORT
            ).show()
            // The "package:" URI opens the settings page for this app's own entry.
            val uri = Uri.parse("package:$packageName")
            startActivityForResult(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(uri),
                permissionRequestCode
            )
        }
    }

    /**
     * Whatever the outcome, the permission is rechecked only to show a warning, and the
     * configuration is then handed back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!Settings.canDrawOverlays(context)) {
            Toast.makeText(
                context,
                "You must grant \"draw over other apps\" permission to use this plugin!",
                Toast.LENGTH_SHORT
            ).show()
        }
        finishForTasker()
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityConfigNewInferTaskBinding {
        return ActivityConfigNewInferTaskBinding.inflate(layoutInflater)
    }

    private fun setupFileSpinner() {
        // Only regular files directly in this directory are listed. A missing or unreadable
        // directory (listFiles returns null) leaves the spinner empty.
        val modelsDir = File("/data/user/0/com.misalio/files/models/")
        val files = modelsDir.listFiles()?.filter { it.isFile } ?: listOf()

        val fileNames = files.map { it.name }
        // Kept in the same order as fileNames, so one spinner position indexes both lists;
        // position 1 maps to the second file's absolute path.
        val filePaths = files.map { it.absolutePath } // Store paths for later reference

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, fileNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding?.spinnerFileSelect?.adapter = adapter

        binding?.spinnerFileSelect?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedFilePath = filePaths[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedFilePath = null
            }
        }
    }

    private fun updateSpinnerSelection() {
        // The adapter holds names only, so a stored path "/a/b/m.bin" is matched as "m.bin". If
        // that name is absent, getPosition gives -1 and the selection is left alone.
        val adapter = binding?.spinnerFileSelect?.adapter as? ArrayAdapter<String>
        val index = adapter?.getPosition(selectedFilePath?.let { File(it).name }) ?: -1
        if (index != -1) {
            binding?.spinnerFileSelect?.setSelection(index)
        }
    }
}
