/*
 * Checks that after app start every public static field of NemoManagers holds a value, naming the
 * field in any failure message.
 */
package com.obtazo.nemo;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

  @Test
  public void startUpCreatesEveryManager() throws Exception {
    for (Field field : NemoManagers.class.getFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        assertNotNull(field.getName(), field.get(null));
      }
    }
  }
}
