/*
 * Lets the user configure the Tasker inference action with five text fields and a model-file
 * spinner, restoring them from saved input and rebuilding input from them. The spinner lists
 * regular files in one fixed models folder. Picking a file stores its absolute path in
 * selectedFilePath, and the saved input reads that field rather than the spinner. Restoring a
 * saved path moves the spinner only after setupFileSpinner has installed the adapter.
 */
package com.misalio.tasker.infer

import android.os.Bundle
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

class ActivityConfigNewInferTask :
    ActivityConfigTasker<NewInferTaskInput, NewInferTaskOutput, CreateInferTaskRunner, NewInferTaskHelper, ActivityConfigNewInferTaskBinding>() {

    override val isConfigurable = true

    override fun getNewHelper(config: TaskerPluginConfig<NewInferTaskInput>): NewInferTaskHelper {
        return NewInferTaskHelper(config)
    }

    /**
     * Absolute path of the chosen model; null when nothing is selected or the restored input
     * carried no path.
     */
    private var selectedFilePath: String? = null

    override fun assignFromInput(input: TaskerInput<NewInferTaskInput>) {
        input.regular.let {
            binding?.editTextSysPromptStart?.setText(it.sysPromptStart)
            binding?.editTextSysPromptEnd?.setText(it.sysPromptEnd)
            binding?.editTextAntiprompt?.setText(it.antiprompt)
            binding?.editTextInputPrefix?.setText(it.inputPrefix)
            binding?.editTextInputSuffix?.setText(it.inputSuffix)
            selectedFilePath = it.modelPath
            updateSpinnerSelection()
        }
    }

    /**
     * Each read builds new input from the current field text. Every infosForTasker entry becomes a
     * Tasker variable named with a leading percent sign, so the name prompt gives %prompt. Its
     * desc text fills both the label and the description slot.
     */
    override val inputForTasker: TaskerInput<NewInferTaskInput> get() {
        return NewInferTaskInput(
            selectedFilePath,
            binding?.editTextSysPromptStart?.text?.toString(),
            binding?.editTextSysPromptEnd?.text?.toString(),
            binding?.editTextAntiprompt?.text?.toString(),
            binding?.editTextInputPrefix?.text?.toString(),
            binding?.editTextInputSuffix?.text?.toString()
        ).let { new ->
            TaskerInputInfos().apply {
                infosForTasker.forEach {
                    add(
                        TaskerInputInfo(
                            it.name,
                            it.desc,
                            it.desc,
                            false,
                            "%${it.name}"
                        )
                    )
                }
            }.let { infos ->
                TaskerInput(new, infos)
            }
        }
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityConfigNewInferTaskBinding {
        return ActivityConfigNewInferTaskBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFileSpinner()
    }

    private fun setupFileSpinner() {
        val modelDir = File("/data/user/0/com.misalio/files/models/")
        // listFiles returns null when the folder is missing or unreadable, which leaves the
        // spinner empty; subfolders are skipped.
        val files = modelDir.listFiles()?.filter { it.isFile } ?: listOf()
        // Names and paths are built from the same list, so spinner position n always maps to
        // filePaths[n].
        val fileNames = files.map { it.name }
        val filePaths = files.map { it.absolutePath }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            fileNames
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding?.spinnerFileSelect?.adapter = adapter

        binding?.spinnerFileSelect?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedFilePath = filePaths[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedFilePath = null
            }
        }
    }

    /**
     * Matches the saved path by file name only, so /any/dir/a.bin selects the entry a.bin. Nothing
     * changes when the adapter is not set yet, the path is null, or no name matches, because
     * getPosition then returns -1.
     */
    private fun updateSpinnerSelection() {
        val adapter = binding?.spinnerFileSelect?.adapter as? ArrayAdapter<String>
        val position = adapter?.getPosition(selectedFilePath?.let { File(it).name }) ?: -1
        if (position != -1) {
            binding?.spinnerFileSelect?.setSelection(position)
        }
    }

    private fun loadFileContents(filePath: String?) {
        filePath?.let {
            File(it).readText()
        }
    }
}
