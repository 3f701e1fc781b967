/*
 * Wraps a failed Retrofit call in one unchecked exception tagged by Kind. HTTP errors keep the
 * URL, response and Retrofit instance so the error body can be decoded. Network and unexpected
 * errors keep only the cause. httpError builds a first instance just to reach getErrorBodyAs. It
 * then returns a second one whose message comes from the decoded body or falls back to the status
 * line.
 */
package com.quabetia.broadcastme.network;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitException extends RuntimeException {

    /**
     * For NETWORK and UNEXPECTED kinds these are null; url, response and retrofit are set only
     * through httpError.
     */
    private final String url;
    private final Response response;
    private final Kind kind;
    private final Retrofit retrofit;

    public enum Kind {
        NETWORK,
        HTTP,
        UNEXPECTED
    }

    public static RetrofitException httpError(String url, Response response, Retrofit retrofit) {
        // The default message is the status line; for example, code 404 with message Not Found
        // gives "404 Not Found".
        String message = response.code() + " " + response.message();
        // Temporary instance, needed only because getErrorBodyAs is an instance method that reads
        // response and retrofit.
        RetrofitException retrofitException = new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);

        try {
            ErrorBody errorBody = retrofitException.getErrorBodyAs(ErrorBody.class);
            // Without an error body, or without its "a" key, the status line stays the message.
            if (errorBody != null && errorBody.a != null) {
                message = errorBody.a;
            }

            // A new exception is built because a Throwable's message cannot be changed after
            // construction.
            return new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);
        } catch (IOException e) {
            // If decoding the body throws an IOException, the trace is printed and the status-line
            // message is kept.
            e.printStackTrace();

            return new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);
        }
    }

    /**
     * Returns null when there is no response or no error body. Otherwise it decodes the body with
     * the converter retrofit holds for type, which for ApiService is the Gson converter.
     */
    public <T> T getErrorBodyAs(Class<T> type) throws IOException {
        if (response == null || response.errorBody() == null) {
            return null;
        }

        // The empty annotation array means no annotations take part in choosing the converter.
        Converter<ResponseBody, T> converter = retrofit.responseBodyConverter(type, new Annotation[0]);
        return converter.convert(response.errorBody());
    }

    public static RetrofitException networkError(IOException exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.NETWORK, exception, null);
    }

    public static RetrofitException unexpectedError(Throwable exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.UNEXPECTED, exception, null);
    }

    RetrofitException(String message, String url, Response response, Kind kind,
                      Throwable exception, Retrofit retrofit) {
        // The cause is null for HTTP errors and the original throwable for the other kinds, so
        // getCause exposes the underlying failure.
        super(message, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
        this.retrofit = retrofit;
    }

    /**
     * The request URL which produced the error.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Response object containing status code, headers, body, etc.
     */
    public Response getResponse() {
        return response;
    }

    /**
     * The event kind which triggered this error.
     */
    public Kind getKind() {
        return kind;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
