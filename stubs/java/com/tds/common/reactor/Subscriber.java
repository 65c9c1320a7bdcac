// Stand-in for the modules' common library: the subscriber handed to Observable.OnSubscribe.
package com.tds.common.reactor;

public class Subscriber<T> {

    private final rx.Observer<? super T> observer;

    Subscriber(rx.Observer<? super T> observer) {
        this.observer = observer;
    }

    public void onNext(T value) {
        observer.onNext(value);
    }

    public void onError(Throwable throwable) {
        observer.onError(throwable);
    }

    public void onCompleted() {
        observer.onCompleted();
    }
}
