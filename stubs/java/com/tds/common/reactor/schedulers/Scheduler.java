// Stand-in for the modules' common library: an RxJava 1 scheduler under the library's name.
package com.tds.common.reactor.schedulers;

public class Scheduler extends rx.Scheduler {

    private final rx.Scheduler scheduler;

    public Scheduler(rx.Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Worker createWorker() {
        return scheduler.createWorker();
    }
}
