/*
 * Declares native image bindings and the SDGenImgCallback interface, whose onProgress receives a
 * step count, total steps and step time. safetensor2mnn takes a model path and a destination path.
 * upscale takes a package name, model and image paths and a result path. The static block loads
 * the library.
 */
package com.misalio.jni;

public class SDJni {
  public interface SDGenImgCallback {
    /**
     * Receives the step done, the total steps and that step's time in ms during generation.
     */
    public void onProgress(int step, int totalSteps, float stepsMs);
  }
  public static native String[] sd_qnn_get_socs(
    String destpath
  );
  public static native void sd(
    int backend_type,
    String model_dir,
    String prompt,
    String negative_prompt,
    int steps,
    int n_threads,
    float cfg,
    int seed,
    String append_to_save_name,
    SDGenImgCallback cb
  );
  public static native void safetensor2mnn(
    String model_path,
    String dst_path
  );

  public static native void upscale(
    String package_name,
    String model_path,
    String image_path,
    String result_path
  );

  static {
    System.loadLibrary("sd-jni");
  }
}
