/*
 * Declares native helpers for PNG conversion, PNG text-chunk edits and running a script from a
 * path; the static block loads their library.
 */
package com.misalio.jni;

public class UtilsJni {
  public static native void convert_to_png(
    String inputFileString,
    String outputFileString
  );
  public static native void modify_png_text_chunk(
    String filePath,
    String text_key,
    String text_value,
    String dstFilePath
  );
  public static native String execPython(
    String scriptPath
  );
  static {
    System.loadLibrary("utils-jni");
  }
}
