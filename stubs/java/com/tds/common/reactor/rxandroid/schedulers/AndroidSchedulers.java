// Stand-in for the modules' common library: a scheduler that runs work on Android's main thread.
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.reactor.schedulers.Scheduler;

public final class AndroidSchedulers {

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
