// Stand-in for the modules' common library: RxJava 1's Func1 under the library's name.
package com.tds.common.reactor.functions;

public interface Func1<T, R> extends rx.functions.Func1<T, R> {
}
