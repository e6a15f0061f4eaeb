/*
 * Holds the shared state of one asynchronous request: the result, the success and finished flags,
 * the executor it runs on, its API settings and an onFinished signal. Subclasses implement
 * execute. The work and its outcome are recorded through these setters before onFinished is
 * dispatched.
 */
package yo.lib.radar.tile.request;

import androidx.annotation.UiThread;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Signal;

import yo.lib.radar.tile.RequestApi;

public abstract class Request<T> {
    public Signal onFinished = new Signal();
    private T myResult;

    public boolean isFinished() {
        return myFinished;
    }

    public void setFinished(boolean value) {
        myFinished = value;
    }

    private boolean myFinished;

    public T getResult() {
        return myResult;
    }

    public void setResult(T result) {
        myResult = result;
    }

    public boolean isSuccess() {
        return myIsSuccess;
    }

    public void setSuccess(boolean success) {
        myIsSuccess = success;
    }

    private boolean myIsSuccess;

    public static AtomicInteger ourRequestCount = new AtomicInteger();

    private Executor myExecutor;

    public void setExecutor(Executor executor) {
        myExecutor = executor;
    }

    public Executor getExecutor() {
        return myExecutor;
    }

    protected RequestApi myRequestApi;
    public RequestApi getRequestApi() {
        return myRequestApi;
    }

    public void setRequestApi(RequestApi requestApi) {
        myRequestApi = requestApi;
    }

    /**
     * Called on the UI thread. Implementations hand their work to getExecutor, so setExecutor must
     * be called first.
     */
    @UiThread
    abstract public void execute();
}
