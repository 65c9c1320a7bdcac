// Stand-in for the modules' common library: RxJava 1's Action1 under the library's name.
package com.tds.common.reactor.functions;

public interface Action1<T> extends rx.functions.Action1<T> {
}
