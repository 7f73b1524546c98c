package com.obtazo.nemo.opus;

public final class OpusJniLoader {

    private OpusJniLoader() {
        // hides the constructor
    }

    public static void loadShareLibrary() throws OpusException {
        try {
            // name() only forces the one-time library load; after a failed load, every later call
            // also ends in OpusException.
            LazyLoader.INSTANCE.name();
        } catch (Throwable cause) {
            throw new OpusException("Load Opus share library failed");
        }
    }

    /**
     * Lazy loading holder: the native library is loaded once, when this enum is first initialized.
     */
    private enum LazyLoader {
        INSTANCE;

        static {
            System.loadLibrary("nemoopus");
        }
    }
}
