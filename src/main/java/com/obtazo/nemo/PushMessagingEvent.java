/*
 * Carries a push registration id and the kind of change through an Android broadcast. createIntent
 * packs both into extras under private keys, and createFromIntent reads them back under the same
 * keys, so the two methods work only as a pair.
 */
package com.obtazo.nemo;

import android.content.Intent;

/**
 * A change of the push registration id, broadcast to ChattingAndroidService, which hands the id on
 * to the server.
 */
public class PushMessagingEvent {

  public static final String ACTION_NAME = "com.obtazo.nemo.PushMessagingEvent.ACTION_NAME";

  private static final String KEY_TYPE = "com.obtazo.nemo.PushMessagingEvent.KEY_TYPE";

  private static final String KEY_REGISTRATION_ID = "com.obtazo.nemo.PushMessagingEvent.KEY_REGISTRATION_ID";

  public enum Type {
    UPDATE, MIGRATE
  }

  private final Type type;

  private final String registrationId;

  private PushMessagingEvent(Type type, String registrationId) {
    this.type = type;
    this.registrationId = registrationId;
  }

  public static Intent createIntent(Type type, String registrationId) {
    return new Intent(ACTION_NAME).putExtra(KEY_TYPE, type).putExtra(KEY_REGISTRATION_ID, registrationId);
  }

  public static PushMessagingEvent createFromIntent(Intent intent) {
    // The type travels as a Serializable enum. An intent that lacks these extras gives an event
    // whose type and id are null.
    return new PushMessagingEvent((Type) intent.getSerializableExtra(KEY_TYPE), intent.getStringExtra(KEY_REGISTRATION_ID));
  }

  public Type getType() {
    return type;
  }

  public String getRegistrationId() {
    return registrationId;
  }
}
