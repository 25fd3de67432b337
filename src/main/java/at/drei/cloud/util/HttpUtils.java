package at.drei.cloud.util;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpUtils {

    /**
     * Executes the call and waits for its response. Unlike Call.execute, the wait ends when the
     * calling thread is interrupted: the call is then canceled and an InterruptedIOException is
     * thrown. Network errors are thrown as IOException.
     */
    public static Response executeRequest(String logTag, Call call) throws IOException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Response[] response = new Response[1];
        final IOException[] error = new IOException[1];
        final boolean[] abandoned = new boolean[1];

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error[0] = e;
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response r) {
                synchronized (abandoned) {
                    // Nobody reads a response that arrives after the wait ended, so its
                    // connection is given back here.
                    if (abandoned[0]) {
                        r.close();
                        return;
                    }
                    response[0] = r;
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.d(logTag, "HTTP request interrupted.");
            synchronized (abandoned) {
                abandoned[0] = true;
                if (response[0] != null) {
                    response[0].close();
                }
            }
            call.cancel();
            throw new InterruptedIOException();
        }

        if (error[0] != null) {
            throw error[0];
        }
        return response[0];
    }
}
