// Stand-in for the modules' common library: RxJava 1's schedulers under the library's name.
package com.tds.common.reactor.schedulers;

import java.util.concurrent.Executor;

public final class Schedulers {

    private static final Scheduler IO = new Scheduler(rx.schedulers.Schedulers.io());

    private Schedulers() {
    }

    public static Scheduler io() {
        return IO;
    }

    public static Scheduler from(Executor executor) {
        return new Scheduler(rx.schedulers.Schedulers.from(executor));
    }
}
