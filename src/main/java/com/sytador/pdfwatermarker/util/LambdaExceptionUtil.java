package com.sytador.pdfwatermarker.util;

import java.util.function.Consumer;

/**
 * Lets methods that throw checked exceptions be passed where the java.util.function interfaces are
 * expected.
 */
public final class LambdaExceptionUtil {
    @FunctionalInterface
    public interface ConsumerWithExceptions<T, E extends Exception> {
        void accept(T t) throws E;
    }

    /**
     * The first exception of the wrapped consumer ends the caller's loop and reaches the caller
     * unchanged, as if the wrapped method had thrown it there.
     */
    public static <T, E extends Exception> Consumer<T> rethrowConsumer(ConsumerWithExceptions<T, E> consumer) throws E {
        return t -> {
            try {
                consumer.accept(t);
            }
            catch (Exception exception) {
                // E is inferred as RuntimeException here, so the checked exception passes through
                // Consumer neither wrapped nor declared.
                throwAsUnchecked(exception);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAsUnchecked(Exception exception) throws E {
        // The cast is unchecked and erased, so it never fails at run time.
        throw (E) exception;
    }
}
