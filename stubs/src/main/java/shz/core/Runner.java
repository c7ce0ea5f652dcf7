// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Runs tasks on the given executor, or on a common pool when it is null, and waits for them.
 */
public final class Runner {
    private Runner() {
    }

    private static final ExecutorService COMMON = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "runner");
        thread.setDaemon(true);
        return thread;
    });

    static Executor executor(Executor executor) {
        return executor == null ? COMMON : executor;
    }

    static <R> R join(CompletableFuture<R> future) {
        try {
            return future.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw e;
        }
    }

    static <R> List<CompletableFuture<R>> submit(List<Supplier<R>> sources, Executor executor) {
        Executor e = executor(executor);
        List<CompletableFuture<R>> futures = new ArrayList<>(sources.size());
        for (Supplier<R> source : sources) futures.add(CompletableFuture.supplyAsync(source, e));
        return futures;
    }

    public static void run(List<Runnable> sources, Executor executor) {
        List<Supplier<Object>> suppliers = new ArrayList<>(sources.size());
        for (Runnable source : sources) {
            suppliers.add(() -> {
                source.run();
                return null;
            });
        }
        submit(suppliers, executor).forEach(Runner::join);
    }

    /**
     * Results are handed to stop in the sources' order; once it returns true the rest are
     * cancelled.
     */
    public static <R> void run(List<Supplier<R>> sources, Predicate<R> stop, Executor executor) {
        List<CompletableFuture<R>> futures = submit(sources, executor);
        for (int i = 0; i < futures.size(); i++) {
            if (stop.test(join(futures.get(i)))) {
                for (int j = i + 1; j < futures.size(); j++) futures.get(j).cancel(true);
                return;
            }
        }
    }

    public static int countInt(List<IntSupplier> sources, Executor executor) {
        List<Supplier<Integer>> suppliers = new ArrayList<>(sources.size());
        for (IntSupplier source : sources) suppliers.add(source::getAsInt);
        int sum = 0;
        for (CompletableFuture<Integer> future : submit(suppliers, executor)) sum += join(future);
        return sum;
    }

    /**
     * The rows that source pushes, filtered when filter is given, reach consumer in lists of at
     * most fetchSize, the rest at the end.
     */
    public static <T> void run(Consumer<Consumer<T>> source, Consumer<List<T>> consumer, Predicate<T> filter, int fetchSize, Executor executor) {
        int size = Math.max(fetchSize, 1);
        List<List<T>> buffer = new ArrayList<>(1);
        buffer.add(new ArrayList<>(size));
        source.accept(t -> {
            if (filter != null && !filter.test(t)) return;
            synchronized (buffer) {
                buffer.get(0).add(t);
                if (buffer.get(0).size() < size) return;
                consumer.accept(buffer.get(0));
                buffer.set(0, new ArrayList<>(size));
            }
        });
        if (!buffer.get(0).isEmpty()) consumer.accept(buffer.get(0));
    }

    private static final Object END = new Object();

    /**
     * A supplier of the mapped rows that pass filter, in order, then null; source runs on the
     * executor with at most fetchSize rows waiting.
     */
    @SuppressWarnings("unchecked")
    public static <T, R> Supplier<R> supplier(Consumer<Consumer<T>> source, Predicate<T> filter, Function<T, R> mapper, int fetchSize, Executor executor) {
        BlockingQueue<Object> queue = new ArrayBlockingQueue<>(Math.max(fetchSize, 1));
        RuntimeException[] failure = new RuntimeException[1];
        executor(executor).execute(() -> {
            try {
                source.accept(t -> {
                    if (filter != null && !filter.test(t)) return;
                    put(queue, t);
                });
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                put(queue, END);
            }
        });
        boolean[] done = new boolean[1];
        return () -> {
            if (done[0]) return null;
            Object t;
            try {
                t = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (t == END) {
                done[0] = true;
                if (failure[0] != null) throw failure[0];
                return null;
            }
            return mapper.apply((T) t);
        };
    }

    private static void put(BlockingQueue<Object> queue, Object t) {
        try {
            queue.put(t);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
