/*
 * Runs an on-device LiteRT-LM chat session for React Native JavaScript and streams each reply back
 * as events. repl_start starts a worker thread that loads the engine and builds a conversation
 * from the JS chat history. The thread then takes messages one at a time from a shared queue.
 * repl_send_msg adds messages to that queue and repl_stop adds a stop marker. messageQueue and
 * isRunning are the only state shared between the JS-facing methods and the worker. The worker
 * emits REPL_READY, REPL_MSG and REPL_STATS events, and JS waits for REPL_READY before sending
 * again.
 */
package com.misalio.litertlm

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class LiteRtLm(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    internal val TAG = "LiteRtLm"
    /**
     * Unbounded queue with JS calls as producers and the worker as the only consumer, so put never
     * waits for space.
     */
    private val messageQueue = LinkedBlockingQueue<MsgQueueItem>()
    /**
     * True from an accepted repl_start until the worker's finally block runs, even while the model
     * is still loading.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Any queued item whose text equals this marker ends the loop, whether it came from repl_stop
     * or repl_send_msg.
     */
    private val POISON_PILL = "###KILL###"


    override fun getName(): String {
        return "LiteRtLm"
    }

    /**
     * Every payload is a string. This is called both from the worker thread and from the
     * generation callbacks.
     */
    internal fun sendEvent(eventName: String, msg: String) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, msg)
    }

    /**
     * Returns at once. The promise is settled later by the worker: resolved after the conversation
     * exists, or rejected on any exception.
     */
    @ReactMethod
    fun repl_start(
        modelPath: String,
        systemPrompt: String,
        chatHistories: ReadableArray,
        temperature: Float,
        topP: Float,
        topK: Int,
        promise: Promise
    ) {
        if (isRunning.get()) {
            promise.reject("ERROR", "Engine is already running")
            return
        }

        // A stop marker left by a repl_stop while no loop ran would end this session at once.
        messageQueue.clear()
        // Set before the thread starts, so repl_send_msg accepts messages during model loading and
        // they wait in the queue.
        isRunning.set(true)

        // The worker owns the engine and conversation for the whole session. They are never shared
        // with the JS thread.
        val t1 = Thread {
            var engine: Engine? = null
            try {
                try {
                    val config = EngineConfig(
                        modelPath = modelPath,
                        backend = Backend.CPU(),
                        visionBackend = Backend.GPU(),
                        cacheDir = reactApplicationContext.cacheDir.absolutePath
                    )
                    engine = Engine(config)
                    engine.initialize()
                } catch (e: Exception) {
                    // Models without a vision encoder are retried without a vision backend
                    if (e.message?.contains("NOT_FOUND: TF_LITE_VISION_ENCODER") == true) {
                        val mainConfig = EngineConfig(
                            modelPath = modelPath,
                            backend = Backend.CPU(),
                            cacheDir = reactApplicationContext.cacheDir.absolutePath
                        )
                        engine = Engine(mainConfig)
                        engine.initialize()
                    } else {
                        // Any other initialisation error goes to the outer catch and becomes a
                        // promise reject.
                        throw e
                    }
                }

                val history = mutableListOf<Message>()
                // Entries without a role or content, or with any role other than user, model or
                // assistant, are dropped silently.
                for (i in 0 until chatHistories.size()) {
                    val chatMap = chatHistories.getMap(i)
                    val role = chatMap?.getString("role")
                    val content = chatMap?.getString("content")
                    if (role != null && content != null) {
                        when (role) {
                            "user" -> history.add(Message.user(content))
                            "model", "assistant" -> history.add(Message.model(content))
                        }
                    }
                }
                val conversation = engine.createConversation(
                    ConversationConfig(
                        systemInstruction = Contents.of(systemPrompt),
                        initialMessages = history,
                        samplerConfig = SamplerConfig(
                            topK = topK,
                            topP = topP.toDouble(),
                            temperature = temperature.toDouble()
                        )
                    )
                )

                // Resolved once the model has loaded, so a failure to load reaches JS as a reject.
                promise.resolve("Engine Initialized and Listening")
                sendEvent("REPL_READY", "")

                // Zeroed stats use the same format as the per-reply stats, so JS can parse them
                // before the first reply.
                val statsString =
                    String.format(
                        "prefill: %.2f;decode: %.2f;context usage: %d",
                        0.0,
                        0.0,
                        0
                    )

                sendEvent("REPL_STATS", statsString)

                Log.d(TAG, "REPL Loop started")
                // isRunning is only re-checked between messages, because take blocks until an item
                // arrives.
                while (isRunning.get()) {
                    val item = messageQueue.take()
                    if (item.msg == POISON_PILL) {
                        Log.d(TAG, "Stopping REPL loop")
                        break
                    } else {
                        Log.d(TAG, "Processing message: $item")
                    }


                    // The callbacks run off this thread. The latch makes the loop wait until
                    // onDone or onError counts it down, so only one generation runs at a time.
                    val latch = CountDownLatch(1)
                    val startTime = System.nanoTime()
                    var firstTokenTime: Long = 0
                    var tokenCount = 0

                    val callback = object : MessageCallback {
                        override fun onMessage(message: Message) {
                            val res = message.toString()
                            sendEvent("REPL_MSG", res)
                            Log.d(TAG, "Response: $res")

                            val t = System.nanoTime()
                            // Each onMessage call counts as one token. The first call fixes the
                            // time to first token.
                            if (tokenCount == 0) {
                                firstTokenTime = t // First token received
                            }
                            tokenCount++
                        }

                        override fun onDone() {
                            val endTime = System.nanoTime()
                            Log.d(TAG, "Generation Done")
                            // If startTime is 0 ns and the first token arrives at 500,000,000 ns,
                            // the result is 0.5 s. With no tokens it is 0.0.
                            val ttftSeconds =
                                if (firstTokenTime > 0) (firstTokenTime - startTime) / 1e9 else 0.0
                            Log.i(TAG, "Time To First Token: $ttftSeconds s")

                            // With 20 callbacks, the first at 1 s and the end at 3 s, the rate is
                            // 20 / 2 = 10.0. If the end is not after the first token, the raw
                            // count is reported instead.
                            val decodeTPS =
                                if (firstTokenTime > 0 && endTime > firstTokenTime) {
                                    val timeSec = (endTime - firstTokenTime) / 1e9
                                    if (timeSec > 0) (tokenCount.toDouble() / timeSec) else 0.0
                                } else if (tokenCount > 0) {
                                    tokenCount.toDouble()
                                } else 0.0

                            val statsString =
                                String.format(
                                    "prefill: %.2f;decode: %.2f;context usage: %d",
                                    0.0,
                                    decodeTPS,
                                    0
                                )

                            sendEvent("REPL_STATS", statsString)

                            sendEvent("REPL_READY", "")
                            latch.countDown()
                        }

                        // No stats are sent for a failed generation. Only the ready signal is sent
                        // and the latch is released.
                        override fun onError(throwable: Throwable) {
                            Log.e(TAG, "Error: ${throwable.message}")
                            // JS waits for REPL_READY before it sends the next message.
                            sendEvent("REPL_READY", "")
                            latch.countDown()
                        }
                    }

                    // Block until LiteRT-LM is completely finished generating
                    if (item.imgPath.isNullOrEmpty()) {
                        conversation.sendMessageAsync(
                            Contents.of(Content.Text(item.msg)),
                            callback
                        )
                    } else {
                        // The image content is placed before the text in the same message.
                        conversation.sendMessageAsync(
                            Contents.of(Content.ImageFile(item.imgPath), Content.Text(item.msg)),
                            callback
                        )
                    }
                    latch.await()
                }
                // The conversation is closed here; the engine is closed in finally if it initialised
                // (closing an uninitialised engine throws), even if a later step failed.
                conversation.close()
            } catch (e: Exception) {
                // Exceptions from loading, history conversion, conversation creation or the loop
                // all land here and are reported as a reject.
                Log.e(TAG, "Engine crash: ${e.message}")
                promise.reject("ERROR", "Failed to initialise LiteRT-LM engine: ${e.message}")
            } finally {
                // The engine is closed only when it reached the initialised state. Closing an
                // engine that never initialised throws.
                if (engine?.isInitialized() == true) engine.close()
                // Cleared last, so a new repl_start is accepted only after the previous session
                // has been torn down.
                isRunning.set(false)
            }
        }
        t1.priority = Thread.MAX_PRIORITY
        t1.start()
    }

    @ReactMethod
    fun repl_send_msg(message: String, imgPath: String?, promise: Promise) {
        if (!isRunning.get()) {
            promise.reject(
                "ERROR",
                "Engine is not running. Call repl_start first."
            )
            return
        }

        try {
            messageQueue.put(MsgQueueItem(message, imgPath))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to queue message: ${e.message}")
        }
    }

    @ReactMethod
    fun repl_stop(promise: Promise) {
        // There is no running check here. The marker is handled after any messages queued earlier,
        // or is cleared by the next repl_start.
        try {
            messageQueue.put(MsgQueueItem(POISON_PILL))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * A null or empty imgPath sends the message as text only.
     */
    data class MsgQueueItem(val msg: String, val imgPath: String? = null)
}
