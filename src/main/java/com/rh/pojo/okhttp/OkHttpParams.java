package com.rh.pojo.okhttp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * the parameters of an OkHttp request.
 *
 *          the url that is to be called
 *          we accept two methods: GET, POST
 *          is it an auth function call?
 *          the post body
 *          is the body sent as multipart?
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class OkHttpParams {
    private String url;

    private com.rh.pojo.okhttp.Method method;

    /**
     * Boxed flags stay null when the builder omits them; check before unboxing or it throws.
     */
    private Boolean isAuth;

    private Object postBody;

    private Boolean isMultipartBody;
}
