package com.obtazo.nemo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's started services as the system does, which Robolectric doesn't: the first intent
 * the app starts a named service with creates it, and every intent is handed to onStartCommand, on
 * the main looper. Intents started before the first run() in a test are handed on too (clear
 * Robolectric's list of started services, if need be, before that, not after). Start it with
 * run(ChattingAndroidService.class) so svc.method RPCs and chat frames reach the stand-in server.
 */
public final class AppServices {

  private static Application app;
  private static int handed;
  private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  private static final Map<String, Class<? extends Service>> classes = new HashMap<>();
  private static Thread poller;

  private AppServices() {
  }

  @SafeVarargs
  public static synchronized void run(Class<? extends Service>... serviceClasses) {
    Application current = RuntimeEnvironment.getApplication();
    if (current != app) {
      retire();
      app = current;
      handed = 0;
    }
    for (Class<? extends Service> c : serviceClasses) {
      classes.put(c.getName(), c);
    }
    if (poller == null) {
      poller = new Thread(() -> {
        while (true) {
          // each test has its own main looper
          new Handler(Looper.getMainLooper()).post(AppServices::handOn);
          try {
            Thread.sleep(5);
          } catch (InterruptedException e) {
            return;
          }
        }
      }, "app-services");
      poller.setDaemon(true);
      poller.start();
    }
    handOn();
  }

  /**
   * Lets the app bind a service too (run() must come first): the service is created if need be, and
   * bindService hands the app its binder.
   */
  public static synchronized void bindable(Class<? extends Service> serviceClass) {
    ServiceController<? extends Service> controller = running.get(serviceClass.getName());
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass).create();
      running.put(serviceClass.getName(), controller);
    }
    Intent intent = new Intent(app, serviceClass);
    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
  }

  /** The running instance of a service class, or null while the app hasn't started it. */
  @SuppressWarnings("unchecked")
  public static synchronized <T extends Service> T get(Class<T> serviceClass) {
    handOn();
    ServiceController<? extends Service> controller = running.get(serviceClass.getName());
    return controller == null ? null : (T) controller.get();
  }

  /** Destroys the services of the last test, which ends them as its app ends. */
  private static void retire() {
    List<ServiceController<? extends Service>> last = new ArrayList<>(running.values());
    running.clear();
    classes.clear();
    // destroy() idles the looper: no posted handOn may hand this test's intents on meanwhile
    app = null;
    for (ServiceController<? extends Service> controller : last) {
      try {
        controller.destroy();
      } catch (RuntimeException e) {
        // its app is gone
      }
    }
  }

  private static boolean handing;

  private static synchronized void handOn() {
    // create() idles the main looper, which may run a posted handOn: that one must wait its turn
    if (!handing && app != null && app != RuntimeEnvironment.getApplication()) {
      // a test that doesn't run services follows one that did
      handing = true;
      try {
        retire();
      } finally {
        handing = false;
      }
    }
    if (handing || app == null || app != RuntimeEnvironment.getApplication()) {
      return;
    }
    handing = true;
    try {
      handOnNow();
    } finally {
      handing = false;
    }
  }

  private static void handOnNow() {
    // fetched anew each time: a started service may start others while it runs
    for (; handed < startedServices().size(); handed++) {
      Intent intent = startedServices().get(handed);
      String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
      Class<? extends Service> c = classes.get(name);
      if (c == null) {
        continue;
      }
      ServiceController<? extends Service> controller = running.get(name);
      if (controller == null) {
        controller = Robolectric.buildService(c).create();
        running.put(name, controller);
      }
      controller.withIntent(intent).startCommand(0, handed + 1);
    }
  }

  private static List<Intent> startedServices() {
    for (;;) {
      try {
        return shadowOf(app).getAllStartedServices();
      } catch (ConcurrentModificationException e) {
        // a worker thread started a service while the list was copied
      }
    }
  }
}
