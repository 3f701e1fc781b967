/*
 * Wraps Retrofit's RxJava call adapter so errors from API Observables reach subscribers as
 * RetrofitException. get asks the stock RxJava factory for its adapter and wraps it with the
 * Retrofit instance. adapt lets that delegate build the Observable, then replaces any error with
 * one classified by toRetrofitException.
 */
package com.quabetia.broadcastme.network;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.functions.Func1;

public class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
    private final RxJavaCallAdapterFactory rxJavaAdapterFactory;

    /**
     * Private, so instances come only through create.
     */
    private RxErrorHandlingCallAdapterFactory() {
        rxJavaAdapterFactory = RxJavaCallAdapterFactory.create();
    }

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // A delegate is obtained for each return type, and the wrapper keeps retrofit so HTTP
        // errors can later decode their bodies.
        return new ErrorHandlingCallAdapter(retrofit,
                                            rxJavaAdapterFactory.get(returnType, annotations, retrofit));
    }

    private static class ErrorHandlingCallAdapter implements CallAdapter<Observable<?>> {
        private final Retrofit retrofit;
        private final CallAdapter<?> delegate;

        public ErrorHandlingCallAdapter(Retrofit retrofit, CallAdapter<?> delegate) {
            this.retrofit = retrofit;
            this.delegate = delegate;
        }
        @Override
        public Type responseType() {
            // Delegating keeps the type Retrofit converts the body into the same as for the
            // unwrapped adapter.
            return delegate.responseType();
        }
        private RetrofitException toRetrofitException(Throwable e) {
            // HttpException is checked first, then IOException for failed connections; anything
            // else becomes an UNEXPECTED error.
            if (e instanceof HttpException) {
                Response response = ((HttpException) e).response();
                // The URL is taken from the raw OkHttp request behind the response.
                return RetrofitException.httpError(response.raw().request().url().toString(), response,
                                                   retrofit);
            } else if (e instanceof IOException) {
                return RetrofitException.networkError((IOException) e);
            }

            return RetrofitException.unexpectedError(e);
        }

        @Override
        public <R> Observable<?> adapt(Call<R> call) {
            // onErrorResumeNext swaps the original error for a new error Observable, so
            // subscribers see only RetrofitException while successful items pass through
            // unchanged.
            return ((Observable)delegate.adapt(call)).onErrorResumeNext(new Func1<Throwable, Observable>() {
                @Override
                public Observable call(Throwable throwable) {
                    return Observable.error(toRetrofitException(throwable));
                }
            });
        }
    }
}
