// Stand-in for the modules' common library: a thin wrapper around RxJava 1's rx.Observable.
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.schedulers.Scheduler;

public class Observable<T> {

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    private final rx.Observable<T> observable;

    private Observable(rx.Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> Observable<T> create(final OnSubscribe<T> onSubscribe) {
        return new Observable<>(rx.Observable.unsafeCreate(
                subscriber -> onSubscribe.call(new Subscriber<T>(subscriber))));
    }

    public static <T> Observable<T> just(T value) {
        return new Observable<>(rx.Observable.just(value));
    }

    public static <T> Observable<T> error(Throwable throwable) {
        return new Observable<>(rx.Observable.error(throwable));
    }

    public <R> Observable<R> flatMap(final Func1<? super T, ? extends Observable<? extends R>> func) {
        return new Observable<>(observable.flatMap(value -> {
            Observable<? extends R> next = func.call(value);
            return next.observable;
        }));
    }

    public <R> Observable<R> map(Func1<? super T, ? extends R> func) {
        return new Observable<>(observable.map(func));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(observable.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(observable.observeOn(scheduler));
    }

    public void subscribe(Action1<? super T> onNext, Action1<Throwable> onError) {
        observable.subscribe(onNext, onError);
    }
}
