/*
 * Routes each added request to the executor of the first registered class it is an instance of,
 * runs it on that class's thread, and hands the result or error to the request's callback.
 * Registration and lookup share the queue's lock, while execution and delivery happen outside it.
 * Any throwable from an executor becomes a failed response wrapped in a DALException, so a
 * callback gets exactly one call unless the request was cancelled or has no callback.
 */
package com.dorrevik.android.base.data;

import android.os.Handler;
import android.os.Looper;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.exception.DALException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 请求队列: 在工作线程中用请求类型对应的执行器执行请求, 然后回调.
 * <ul>
 * <li>{@link DataCallback} 在UI线程中回调, 其余的回调({@link AsyncCallback})在工作线程中回调;</li>
 * <li>取消了的请求不回调;</li>
 * <li>数据库请求在同一个线程中按加入的顺序执行, 其余请求在网络线程池中执行.</li>
 * </ul>
 */
public class RequestQueue {

    /** Request classes and their executors, asked in the order they were registered. */
    private final Map<Class<?>, RequestExecutor<?, ?>> mExecutors = new LinkedHashMap<Class<?>, RequestExecutor<?, ?>>();
    /**
     * Each registered class maps to either the single database thread or the shared network pool,
     * chosen by the serial flag.
     */
    private final Map<Class<?>, ExecutorService> mThreads = new LinkedHashMap<Class<?>, ExecutorService>();
    /**
     * There are four network threads, so at most four non-serial requests run at once; they are
     * daemon threads and don't keep the process alive.
     */
    private final ExecutorService mNetworkThreads = Executors.newFixedThreadPool(4, new DaemonThreadFactory("net"));
    private final ExecutorService mDbThread = Executors.newSingleThreadExecutor(new DaemonThreadFactory("db"));
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registers the executor for requests of the given class (and its subclasses).
     *
     * @param serial true to run these requests one after another on the database thread
     */
    public synchronized void addExecutor(Class<?> requestClz, RequestExecutor<?, ?> executor, boolean serial) {
        // Registering the same class again replaces its executor and thread but keeps its original
        // place in the lookup order.
        mExecutors.put(requestClz, executor);
        mThreads.put(requestClz, serial ? mDbThread : mNetworkThreads);
    }

    public <D, R> Request<D, R> add(final Request<D, R> request) {
        Class<?> clz = null;
        synchronized (this) {
            // The first match wins, so a superclass registered before a subclass takes the
            // subclass's requests.
            for (Class<?> c : mExecutors.keySet()) {
                if (c.isInstance(request)) {
                    clz = c;
                    break;
                }
            }
        }
        if (clz == null) {
            throw new IllegalArgumentException("no executor for " + request);
        }
        @SuppressWarnings("unchecked")
        final RequestExecutor<D, R> executor = (RequestExecutor<D, R>) mExecutors.get(clz);
        mThreads.get(clz).execute(new Runnable() {
            @Override
            public void run() {
                // A request cancelled while it waits in the thread's queue is never executed.
                if (request.isCanceled()) {
                    return;
                }
                Response<D> response;
                try {
                    response = executor.exec(request);
                } catch (DALException e) {
                    response = new Response<D>(e);
                } catch (Throwable e) {
                    response = new Response<D>(new DALException(e));
                }
                deliver(request, response);
            }
        });
        return request;
    }

    private <D> void deliver(final Request<D, ?> request, final Response<D> response) {
        final AsyncObserver<D, Throwable> callback = request.getCallback();
        // Cancellation is checked here on the worker thread and again in the delivery, since a
        // cancel can arrive while the post waits for the UI thread.
        if (callback == null || request.isCanceled()) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    return;
                }
                if (response.getError() == null) {
                    callback.onSuccess(response.getResult());
                } else {
                    callback.onFailure(response.getError());
                }
            }
        };
        if (callback instanceof DataCallback) {
            mMainHandler.post(delivery);
        } else {
            delivery.run();
        }
    }

    private static class DaemonThreadFactory implements ThreadFactory {
        private final String mName;

        DaemonThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RequestQueue-" + mName);
            t.setDaemon(true);
            return t;
        }
    }
}
