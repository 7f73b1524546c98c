/*
 * Engineer entry whose run always throws an unchecked RuntimeException with no message.
 */
package com.obtazo.nemo.setting.engineer;

public final class EngineerThrowException extends EngineerRunnable {

    public EngineerThrowException() {
        super("throw exception", "");
    }

    @Override
    public void run() {
        throw new RuntimeException();
    }

}
