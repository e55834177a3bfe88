/*
 * Runs long jobs that are queued as JSON files in a pending folder under a manager path, and
 * exposes the queue to React Native as the TaskMgr module. Each file is parsed into a Task whose
 * id is the file name. executeTask then dispatches on its type to the native llama_infer or
 * summarise_bart call and times the run. completeTask writes the finished task into the error or
 * completed folder and only then deletes the pending file. The bridge methods run one task or the
 * whole queue on a new thread, hand the queue to TaskMgrService, or schedule LaylaWorker through
 * WorkManager for when the device is idle.
 */
package com.misalio.taskmgr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.joaomgcd.taskerpluginlibrary.condition.TaskerPluginRunnerCondition;
import com.misalio.LaylaWorker;
import com.misalio.jni.CTranslate2Jni;
import com.misalio.jni.LlamaCppJni;
import com.misalio.tasker.taskcompleteevent.ActivityConfigTaskCompleteEvent;
import com.misalio.tasker.taskcompleteevent.TaskerCompleteEventOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Tasks: processing individual long-running tasks, e.g. inferring an LLM model, in the background.
 * Tasks are JSON files stored under [mgrPath]/pending and moved to [mgrPath]/completed or [mgrPath]/error
 * once executed.
 */
public class TaskMgr extends ReactContextBaseJavaModule {
    static {
        // Loaded once, when the class is initialised, before any of its static methods can call
        // into the native library.
        System.loadLibrary("llama-jni");
    }

    /**
     * Shared by every static method, including those running on the bridge threads and the service
     * thread; a Jackson ObjectMapper that is not reconfigured can be shared across threads.
     */
    static private ObjectMapper objectMapper = new ObjectMapper();
    private int listenerCount = 0;

    /**
     * Build a Task from local file.
     */
    private static Task buildTaskFromFile(String _taskPath) throws IOException {
        // Any id stored in the JSON body is overwritten by the file name, so completeTask writes
        // and deletes files under the same name the task was read from.
        String taskId = Paths.get(_taskPath).getFileName().toString();
        // Task has no ignore-unknown setting, so a file with a field Task lacks makes readValue
        // throw under Jackson's default settings.
        Task task = objectMapper.readValue(new File(_taskPath), Task.class);
        task.id = taskId;
        return task;
    }

    /**
     * Mirrors one task file: inputJSON holds the type-specific input as a JSON string that is
     * parsed again by the executor, and outputJSON holds a serialised TaskResult.
     */
    public static class Task {
        public String id;
        public String note;
        public String type;
        public String inputJSON;
        public String outputJSON;
        public String error;
        public long timeTakenMs;
        public float queuePosition;
    }

    /**
     * Parsed from Task.inputJSON. The string pieces are wrapped around each message by
     * executeInfer. An unknown field makes parsing throw, and executeInfer stores that as the task
     * error.
     */
    public static class TaskInferInput {
        public List<ReplMsg> msgs = new ArrayList<>();
        public String modelPath;
        public String promptCachePath;
        public String logPath;
        public String grammar;
        public String inputPrefix;
        public String inputSuffix;
        public String antiPrompt;
        public String replyStart;
        public String sysPromptStart;
        public String sysPromptEnd;
    }

    /**
     * Lets callers send messages with extra fields; the prompt builder reads only role and msg
     * from each message.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplMsg {
        public String role;
        public String msg;
        public String grammar;
    }

    public static class TaskSummariseInput {
        public String modelPath;
        public String content;
    }

    public static class TaskResult {
        /**
         * Serialised under the key result, so outputJSON reads as {"result":"..."}.
         */
        @JsonProperty("result")
        public String result;

        public TaskResult(String result) {
            this.result = result;
        }
    }

    /**
     * Writes the task to /error or /completed, then deletes the pending file. An IOException is
     * only printed; if the write fails, the task stays in /pending.
     */
    private static void completeTask(String _mgrPath, Task task, long timeTakenMs) {
        // Set before the write so that the saved JSON carries the duration.
        task.timeTakenMs = timeTakenMs;

        /**
         * Delete file from [mgrPath]/pending and store the task under /error or /completed
         */
        try {
            // A null or empty error counts as success; executeInfer sets error to "" on success,
            // so such tasks land in /completed.
            String folder =  (task.error != null && !task.error.isEmpty()) ? "/error" : "/completed";
            // The target folder must already exist. Writing to a missing folder throws, the
            // exception is caught below, and the delete is skipped.
            objectMapper.writeValue(new File(_mgrPath + folder, task.id), task);

            // Removed only after the result file is written; deleteIfExists tolerates a pending
            // file that is already gone.
            Files.deleteIfExists(Paths.get(_mgrPath + "/pending", task.id));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public TaskMgr(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TaskMgr";
    }

    /**
     * Fills the callback parameter of llama_infer and drops every event it sends.
     */
    public static class NoOpCallback implements LlamaCppJni.LlamaCppCallback {
        @Override
        public void sendEvent(String eventName, String msg) {
            // Do nothing
        }
    }

    /**
     * Builds a single prompt string from the messages and template pieces, runs llama_infer on it,
     * and stores the reply as a TaskResult in outputJSON. Every exception, including a bad
     * inputJSON or a failing close, is caught and copied into task.error, so callers learn of
     * failure only through that field.
     */
    public static Task executeInfer(Context context, Task task, boolean runUiCode) throws IOException {
        try {
            // Build prompt
            TaskInferInput input = objectMapper.readValue(task.inputJSON, TaskInferInput.class);
            // For msgs [system S, user U], with sysPromptStart A, sysPromptEnd B, inputPrefix P,
            // antiPrompt X, inputSuffix Q and replyStart R, the prompt is ASBPUXQR; the final QR
            // opens the reply.
            StringBuilder inputString = new StringBuilder();
            // Messages whose role is not system, assistant or user add nothing and raise no error.
            for (ReplMsg msg : input.msgs) {
                if ("system".equals(msg.role)) {
                    inputString.append(input.sysPromptStart);
                    inputString.append(msg.msg);
                    inputString.append(input.sysPromptEnd);
                } else if ("assistant".equals(msg.role)) {
                    inputString.append(input.inputSuffix);
                    inputString.append(msg.msg);
                    inputString.append(input.antiPrompt);
                } else if ("user".equals(msg.role)) {
                    inputString.append(input.inputPrefix);
                    inputString.append(msg.msg);
                    inputString.append(input.antiPrompt);
                }
            }

            inputString.append(input.inputSuffix);
            inputString.append(input.replyStart);
            // Collapses every run of repeated antiPrompt into one. With antiPrompt "|", "a|||b"
            // becomes "a||b" and then "a|b". An empty antiPrompt has nothing to collapse.
            String pattern = input.antiPrompt + input.antiPrompt;
            while (!pattern.isEmpty() && inputString.indexOf(pattern) != -1) {
                inputString.replace(inputString.indexOf(pattern), inputString.indexOf(pattern) + pattern.length(), input.antiPrompt);
            }

            // The check is case-insensitive and has no dot, so both x.GGUF and xgguf pass. Any
            // other path records an unsupported-model error and writes no output.
            if (input.modelPath.toLowerCase().endsWith("gguf") ) {
                String modelPathParam = input.modelPath;

                // Check if modelPath is a Uri and convert to FileDescriptor if it is
                ParcelFileDescriptor fd = null;
                // For a content URI, the open descriptor number is passed in place of a path as a
                // decimal string, for example descriptor 57 becomes "57". It stays open until the
                // native call returns.
                if (modelPathParam.startsWith("content://")) {
                    Uri uri = Uri.parse(modelPathParam);
                    fd = context.getContentResolver().openFileDescriptor(uri, "r");
                    modelPathParam = "" + fd.getFd();
                }

                String result;
                try {
                    // Blocks until the native call returns the whole reply text.
                    result = LlamaCppJni.llama_infer(modelPathParam, inputString.toString(), input.logPath, input.antiPrompt, input.promptCachePath, input.grammar, 2048, 0.82f, 0.5f, 1.0f, 0.1f, 2048, 10000, new NoOpCallback());
                } finally {
                    // Closed in finally so that the descriptor is released even when the native
                    // call throws.
                    if (fd != null) fd.close();
                }
                task.outputJSON = objectMapper.writeValueAsString(new TaskResult(result));
                // An empty string, not null; completeTask treats both as success.
                task.error = "";
                // Asks the Tasker plugin library to query the task-complete condition with this
                // task's id and reply; this happens only after a successful run.
                TaskerPluginRunnerCondition.Companion.requestQuery(context, ActivityConfigTaskCompleteEvent.class, new TaskerCompleteEventOutput(task.id, result));
            } else {
                task.error = "Unsupported model type.";
            }
        } catch (Exception e) {
            // getMessage can be null, for example for a bare NullPointerException, so toString
            // supplies the class name instead. Either way the error is non-empty and the task goes
            // to /error.
            task.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return task;
    }

    /**
     * Unlike executeInfer, it lets exceptions escape to executeTask, which records them, and it
     * leaves task.error untouched on success.
     */
    private static Task executeSummarise(Task task) throws IOException {
        TaskSummariseInput input = objectMapper.readValue(task.inputJSON, TaskSummariseInput.class);
        String result = CTranslate2Jni.summarise_bart(input.modelPath, input.content);
        task.outputJSON = objectMapper.writeValueAsString(new TaskResult(result));
        return task;
    }

    /**
     * Times the run from just before the type dispatch and then completes the task, so every infer
     * or summarise task leaves pending. A null type makes the String switch throw
     * NullPointerException, which is caught, so such a task is moved to /error.
     */
    private static Task executeTask(Context context, String _mgrPath, Task task, boolean runUiCode) {
        Instant start = Instant.now();

        try {
            switch (task.type) {
                case "infer":
                    task = executeInfer(context, task, runUiCode);
                    break;
                case "summarise":
                    task = executeSummarise(task);
                    break;
                default:
                    // Unknown task types are left pending
                    return task;
            }
        } catch (Exception e) {
            task.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // The duration covers parsing, the native call and building the output, but not the write
        // done inside completeTask.
        completeTask(_mgrPath, task, Duration.between(start, Instant.now()).toMillis());
        return task;
    }

    /**
     * Executes a single task from [mgrPath]/pending, if it exists.
     */
    public static void executeTaskIdImpl(Context context, String _mgrPath, String taskId) throws IOException {
        // Reads the task from disk again instead of reusing a caller's copy, so a task that
        // another run has already completed is skipped without error.
        String pendingTaskFile = Paths.get(_mgrPath + "/pending", taskId).toString();
        if (Files.exists(Paths.get(pendingTaskFile))) {
            Task task = buildTaskFromFile(pendingTaskFile);
            // The returned task is dropped; the outcome is visible only in the completed or error
            // folder.
            executeTask(context, _mgrPath, task, true);
        }
    }

    /**
     * Reads all tasks in [mgrPath]/pending.
     */
    public static List<Task> getPendingTasksImpl(String _mgrPath) throws IOException {
        List<Task> taskList = new ArrayList<>();
        // Directory order is unspecified, so tasks run in whatever order the file system lists
        // them. A missing pending folder throws here.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(_mgrPath + "/pending"))) {
            for (Path path : paths) {
                if (Files.isRegularFile(path)) {
                    // A file that fails to parse throws out of the whole listing, and the caller
                    // gets the IOException instead of a partial list.
                    taskList.add(buildTaskFromFile(path.toString()));
                }
            }
        }
        return taskList;
    }

    /**
     * Executes all pending tasks, stopping early when the thread is interrupted.
     */
    public static void executeTaskQueueImpl(Context context, String _mgrPath, boolean runUiCode) throws IOException {
        // The list is read once, so tasks added after this point wait for a later run.
        List<Task> taskList = getPendingTasksImpl(_mgrPath);

        // Blocks the current Thread
        for (Task task : taskList) {
            // executeTask catches each task's own failures, so one failed task does not stop the
            // rest.
            executeTask(context, _mgrPath, task, runUiCode);

            // Checked only after a task returns, so an interrupt never cuts short the running
            // task; interrupted() also clears the flag.
            if (Thread.interrupted()) {
                break;
            }
        }
    }

    /**
     * Executes a single task id on a new thread.
     */
    @ReactMethod
    public void executeTaskId(String _mgrPath, String _id, Promise promise) {
        // Runs on a separate thread so the native call doesn't block the bridge. The promise
        // resolves even when the task itself fails, because that failure is stored in its error
        // file; it rejects only when reading the task fails.
        Thread thread = new Thread(() -> {
            try {
                executeTaskIdImpl(getReactApplicationContext(), _mgrPath, _id);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("ERROR", e);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Executes the entire task queue on a new thread.
     */
    @ReactMethod
    public void executeTaskQueue(String _mgrPath, Promise promise) {
        // Resolves with null after every listed task has been processed, and rejects if listing or
        // reading the pending folder fails.
        Thread thread = new Thread(() -> {
            try {
                executeTaskQueueImpl(getReactApplicationContext(), _mgrPath, true);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("ERROR", e);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Executes the task queue in TaskMgrService, which shows a floating widget. Needs the overlay permission.
     */
    @ReactMethod
    public void executeTaskQueueWidget(String _mgrPath, String _csvTaskIds, Promise promise) {
        // The service adds a TYPE_APPLICATION_OVERLAY window, so without overlay permission the
        // call is rejected with MISSING_PERMISSION and no service is started.
        if (Settings.canDrawOverlays(getReactApplicationContext())) {
            Intent serviceIntent = new Intent(getReactApplicationContext(), TaskMgrService.class);
            serviceIntent.putExtra("mgrPath", _mgrPath);
            // A comma-separated list of ids that limits the run; null runs every pending task,
            // while an empty string splits into one empty id and matches no task.
            serviceIntent.putExtra("csvTaskIds", _csvTaskIds);
            // Resolves as soon as the service is asked to start, not when the tasks finish.
            getReactApplicationContext().startService(serviceIntent);
            promise.resolve(true);
        } else {
            promise.reject("Error", "MISSING_PERMISSION");
        }
    }

    /**
     * Only can be killed if permission is there.
     */
    @ReactMethod
    public void killTaskQueueWidget(Promise promise) {
        // Resolves true in both branches; without overlay permission no kill intent is sent.
        if (Settings.canDrawOverlays(getReactApplicationContext())) {
            Intent serviceIntent = new Intent(getReactApplicationContext(), TaskMgrService.class);
            // Sent through startService so it reaches onStartCommand, where any positive kill
            // value stops the service and interrupts its worker.
            serviceIntent.putExtra("kill", 1);
            getReactApplicationContext().startService(serviceIntent);
            promise.resolve(true);
        } else {
            promise.resolve(true);
        }
    }

    /**
     * Runs the task queue in the background once the device is idle, if it's not already enqueued.
     *
     * @param _mgrPath
     * @param promise
     */
    @ReactMethod
    public void kickOffBackgroundTaskQueue(String _mgrPath, Promise promise) {
        // The idle constraint holds LaylaWorker back until the device is idle; its only input is
        // the manager path.
        try {
            // Create a data object to pass the directory path
            Data inputData = new Data.Builder()
                    .putString("mgrPath", _mgrPath)
                    .build();

            // Create the WorkManager request
            Constraints constraints = new Constraints.Builder().setRequiresDeviceIdle(true).build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LaylaWorker.class)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .build();

            WorkManager workManager = WorkManager.getInstance(getReactApplicationContext());

            // Using ExistingWorkPolicy.KEEP tells WorkManager to ignore the new request
            // if a work with the same name is already running or is enqueued
            workManager.enqueueUniqueWork(
                    "backgroundTaskQueue",
                    ExistingWorkPolicy.KEEP,
                    workRequest
            );

            // Resolves once the request is enqueued, or ignored under KEEP, long before the work
            // itself runs.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("ERROR", e);
        }
    }

    @ReactMethod
    public void cancelBackgroundTasksQueue(Promise promise) {
        try {
            // Uses the same unique name as kickOffBackgroundTaskQueue; if no such work exists, the
            // cancel has no effect.
            WorkManager.getInstance(getReactApplicationContext())
                    .cancelUniqueWork("backgroundTaskQueue");
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("ERROR", e);
        }
    }
}
