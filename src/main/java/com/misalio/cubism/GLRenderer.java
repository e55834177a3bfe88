/*
 * Sets up the background once per GL surface: onSurfaceCreated compiles the shader program from
 * two raw resources and uploads the image file as a texture. It keeps their ids in program and
 * textureId, where 0 stands for a step that failed. onDrawFrame draws the quad only when both ids
 * are nonzero. destroy deletes both objects and sets the ids back to 0. After its own GL work,
 * each surface callback passes the same event on to JniBridgeJava's native side.
 */
package com.misalio.cubism;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.misalio.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of CubismGLSurfaceView: draws the background image as a full-screen quad, then has the
 * native bridge draw the model on top. All methods run on the GL thread.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "GLRenderer";

    /** Full-screen quad as a triangle strip: x, y, u, v per vertex. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final Context context;
    private final String backgroundImagePath;
    private final FloatBuffer quadBuffer;
    private int program = 0;
    private int textureId = 0;

    public GLRenderer(Context context, String backgroundImagePath) {
        this.context = context;
        this.backgroundImagePath = backgroundImagePath;
        Log.d(TAG, "Background image: " + backgroundImagePath);
        // 16 floats at 4 bytes each is 64 bytes. GL reads vertex data from native memory, so the
        // buffer must be direct and in native byte order. position(0) after put makes reads start
        // at the first x.
        quadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadBuffer.put(QUAD).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Is 0 if either shader fails to compile or the link fails. An empty raw resource makes
        // readRaw throw instead.
        program = createProgram(readRaw(R.raw.background_vertex_shader), readRaw(R.raw.background_fragment_shader));
        textureId = loadTexture(backgroundImagePath);
        JniBridgeJava.nativeOnSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface, and the native side gets the same size.
        GLES20.glViewport(0, 0, width, height);
        JniBridgeJava.nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clears to black with alpha 0, so pixels that nothing draws stay transparent.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Without a background texture only the model is drawn, over a transparent clear.
        if (program != 0 && textureId != 0) {
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "a_position");
            int texCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
            // The stride of 16 bytes is one vertex of 4 floats. Position reads floats 0 and 1 of
            // each vertex; texCoord starts at float 2. The second vertex therefore gives position
            // (1, -1) and uv (1, 1).
            quadBuffer.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
            GLES20.glEnableVertexAttribArray(position);
            // The v values put t=0 at the top edge (y=1). Bitmap rows upload top row first, so the
            // image shows upright.
            quadBuffer.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The sampler reads texture unit 0, the unit the texture was just bound to.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(texCoord);
        }

        // Runs after the background draw, so the model lands on top of it.
        JniBridgeJava.nativeOnDrawFrame();
    }

    /** Frees the background's GL objects; called on the GL thread during the view's cleanup. */
    public void destroy() {
        // Setting each id to 0 makes onDrawFrame skip the quad and makes a second destroy do
        // nothing.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private String readRaw(int resId) {
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(resId), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // stream as one token. An empty resource makes next() throw NoSuchElementException.
            // The try closes the scanner and the stream.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader is logged and deleted, and 0 is returned, which createProgram checks.
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile error: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If either compile failed, the method returns 0 without linking.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vertexShader);
        GLES20.glAttachShader(prog, fragmentShader);
        GLES20.glLinkProgram(prog);
        // The program keeps the compiled code; the shader objects are no longer needed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Program link error: " + GLES20.glGetProgramInfoLog(prog));
            GLES20.glDeleteProgram(prog);
            return 0;
        }
        return prog;
    }

    /** Returns 0 when the image cannot be decoded, e.g. an empty or missing path. */
    private static int loadTexture(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.w(TAG, "Background image not loaded: " + path);
            return 0;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Linear filtering without mipmaps and clamp-to-edge on both axes are what OpenGL ES 2.0
        // needs to sample a texture whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // GL now holds its own copy of the pixels, so the bitmap's memory can be freed at once.
        bitmap.recycle();
        return ids[0];
    }
}
