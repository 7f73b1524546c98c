package com.obtazo.nemo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class Files {

  private Files() {
  }

  /**
   * False for a null file as well as for a missing one.
   */
  public static boolean exists(File file) {
    return file != null && file.exists();
  }

  /**
   * Creates missing parent folders first.
   */
  public static void writeStringToFile(File file, String data, Charset charset, boolean append) throws IOException {
    File parent = file.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("cannot create folder " + parent);
    }
    Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), charset);
    try {
      writer.write(data);
    } finally {
      writer.close();
    }
  }

  /**
   * The part of the name after its last dot, e.g. "jpg" for "a.b.jpg"; "" when the name has none.
   */
  public static String extractSuffix(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }
}
