package com.sytador.pdfwatermarker;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class FxTestSupport {
    /**
     * Starts the JavaFX toolkit once for all tests; closing a window does not end it.
     */
    public static void startFx() {
        try {
            // A second startup throws IllegalStateException, which only means the toolkit is
            // already running.
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Waits at most 60 seconds. An exception from call arrives wrapped in ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }
}
