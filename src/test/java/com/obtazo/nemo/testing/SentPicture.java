/*
 * Builds a small blue JPEG in memory, uploads it twice by HTTP PUT to the storage paths the
 * picture message derives for itself, then has the other device send that message and wait for its
 * SendAck. The session token comes from the device's own endpoint RPC and goes with each upload.
 * The uploads finish before the message is sent, so both files are already stored when the message
 * goes out.
 */
package com.obtazo.nemo.testing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * A picture the other device sends as the app does: both files stored with its own session token
 * (thumbnail and full size), then the picture message.
 */
public final class SentPicture {

  private SentPicture() {
  }

  @SuppressWarnings("unchecked")
  public static PictureMessage send(OtherDevice from, String topic) throws Exception {
    // The 40 by 30 size here matches the 40 and 30 passed to PictureMessage.create below.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    String name = UUID.randomUUID() + ".jpg";
    // jpeg.size() is the byte count after compression, so the message carries the length of the
    // bytes actually uploaded.
    PictureMessage picture = PictureMessage.create(name, name, jpeg.size(), 40, 30, 40, 30, "", null);
    picture.setMessageInfo(MessageInfo.createMessageInfo(topic, from.uid));
    // The RPC result is cast to a map unchecked; a result of any other shape ends the test with a
    // ClassCastException.
    String token = (String) ((Map<String, Object>) from.rpc("awsSecurityService.getSessionCredentials", from.uid)).get("sessionToken");
    // The same JPEG bytes go to both paths, the one built with true and the one built with false.
    put(picture.getRemoteKeyPathWithS3EndPoint(true), jpeg.toByteArray(), token);
    put(picture.getRemoteKeyPathWithS3EndPoint(false), jpeg.toByteArray(), token);
    return (PictureMessage) from.sendMessage(topic, picture);
  }

  private static void put(RemoteKeyPath path, byte[] bytes, String token) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(path.toPublicUrl()).openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "image/jpeg");
    c.setRequestProperty("x-amz-security-token", token);
    try (OutputStream out = c.getOutputStream()) {
      out.write(bytes);
    }
    // Only 200 counts as success; any other code, even another 2xx, throws and fails the test.
    if (c.getResponseCode() != 200) {
      throw new IOException("storage answered " + c.getResponseCode());
    }
  }
}
