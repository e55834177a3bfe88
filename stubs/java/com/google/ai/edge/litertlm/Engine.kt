// Stands in for the LiteRT-LM engine (com.google.ai.edge.litertlm): the served package is Java 21 bytecode
// over a native engine built for Android only. A plain engine with the members the app calls: a model is a
// file that can be read, and it has a vision encoder when its bytes hold the name TF_LITE_VISION_ENCODER;
// a reply is the message's words in reverse order, one onMessage a word, where an image is the word
// "WIDTHxHEIGHT" of its decoded size.
package com.google.ai.edge.litertlm

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

sealed class Backend {
  class CPU : Backend()
  class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend? = null,
    val cacheDir: String? = null
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val samplerConfig: SamplerConfig? = null
)

sealed class Content {
  class Text(val text: String) : Content()
  class ImageFile(val absolutePath: String) : Content()
}

class Contents private constructor(val contents: List<Content>) {
  companion object {
    fun of(text: String) = Contents(listOf(Content.Text(text)))
    fun of(vararg contents: Content) = Contents(contents.toList())
  }
}

class Message private constructor(val role: String, val text: String) {
  override fun toString() = text

  companion object {
    fun user(text: String) = Message("user", text)
    fun model(text: String) = Message("model", text)
  }
}

interface MessageCallback {
  fun onMessage(message: Message)
  fun onDone()
  fun onError(throwable: Throwable)
}

class Engine(private val config: EngineConfig) : AutoCloseable {
  private var initialized = false

  fun initialize() {
    val model = File(config.modelPath)
    if (!model.canRead()) throw IOException("Cannot read model file: ${config.modelPath}")
    if (config.visionBackend != null && "TF_LITE_VISION_ENCODER" !in model.readText(Charsets.ISO_8859_1)) {
      throw IllegalStateException("NOT_FOUND: TF_LITE_VISION_ENCODER")
    }
    initialized = true
  }

  fun isInitialized() = initialized

  fun createConversation(conversationConfig: ConversationConfig) = Conversation(conversationConfig)

  override fun close() {
    initialized = false
  }
}

class Conversation(val config: ConversationConfig) : AutoCloseable {
  /** Answers on another thread, as the engine does. */
  fun sendMessageAsync(contents: Contents, callback: MessageCallback) {
    Thread {
      try {
        val words = contents.contents.flatMap { part ->
          when (part) {
            is Content.Text -> part.text.split(" ").filter { it.isNotEmpty() }
            is Content.ImageFile -> listOf(BitmapFactory.decodeFile(part.absolutePath)?.let { "${it.width}x${it.height}" }
                ?: throw IOException("Cannot decode image: ${part.absolutePath}"))
          }
        }
        words.asReversed().forEachIndexed { i, word -> callback.onMessage(Message.model(if (i == 0) word else " $word")) }
        callback.onDone()
      } catch (e: Exception) {
        callback.onError(e)
      }
    }.start()
  }

  override fun close() {}
}
