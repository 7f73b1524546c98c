/*
 * Gives table DAOs asynchronous access to one SQLiteDatabase. Reads run on a pool of two threads
 * and writes on a single thread; both pools are static, so every subclass shares them. Because all
 * writes use the one thread, they run one at a time in submission order, while reads may overlap
 * each other and the writes. Each helper returns a future that completes with the work's result or
 * with the exception it threw.
 */
package com.obtazo.nemo.db;

import android.database.sqlite.SQLiteDatabase;

import com.obtazo.future.Completer;
import com.obtazo.future.Consumer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.util.Function;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseDao {
    private static final ExecutorService readExecutorService = Executors.newFixedThreadPool(2);
    private static final ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
    protected final SQLiteDatabase sqLiteDatabase;

    protected BaseDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Submits the query to the read pool and returns at once; the future is completed later on a
     * pool thread.
     */
    protected <T> IFuture<T> executeQuery(final Function<SQLiteDatabase, T> query)  {
        final Completer<T> completer = Futures.createCompleter();
        readExecutorService.submit(() -> {
            try {
                completer.complete(query.apply(sqLiteDatabase));
            } catch (Exception e) {
                completer.completeError(e);
            }
        });
        return completer.getFuture();
    }

    protected <T> IFuture<T> executeWriteWithResult(final Function<SQLiteDatabase, T> write)  {
        final Completer<T> completer = Futures.createCompleter();
        writeExecutorService.submit(() -> {
            try {
                completer.complete(write.apply(sqLiteDatabase));
            } catch (Exception e) {
                completer.completeError(e);
            }
        });
        return completer.getFuture();
    }
    /**
     * Completes with null once the write has run without throwing.
     */
    protected IFuture<Void>  executeWrite(final Consumer<SQLiteDatabase> write) {
        final Completer<Void> completer = Futures.createCompleter();
        writeExecutorService.submit(() -> {
            try {
                write.run(sqLiteDatabase);
                completer.complete(null);
            } catch (Exception e) {
                completer.completeError(e);
            }
        });
        return completer.getFuture();
    }

    /**
     * Builds SQL placeholders for an IN list: size 3 gives "?, ?, ?", and a size of zero or less
     * gives an empty string.
     */
    protected String buildQuestions(int size) {
        return StringUtils.repeat("?", ", ", size);
    }
}
