package com.obtazo.nemo;

import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.android.NotifyManager;
import com.obtazo.nemo.background.Scheduler;
import com.obtazo.nemo.db.Dao;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.testing.StandInServer;

import java.lang.reflect.Field;

/**
 * The app as Robolectric starts it for every test (it picks this class by its name): the stand-in
 * server runs first and the app's setting points at it. Robolectric keeps static fields from one
 * test to the next, so the app's singletons, which hold the previous test's context and database,
 * are dropped first: each test starts the app as a new process would.
 */
public class TestNemoApplication extends NemoApplication {

  @Override
  public void onCreate() {
    StandInServer.start();
    forget(BroadcastManager.class, "instance");
    forget(NotifyManager.class, "instance");
    forget(Scheduler.class, "instance");
    forget(Dao.class, "INSTANCE");
    forget(DeviceExternalStorage.class, "instance");
    super.onCreate();
  }

  private static void forget(Class<?> singletonClass, String fieldName) {
    try {
      Field field = singletonClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
