/*
 * Creates the timeout factory and applies its timeouts at once: both construction and rebind call
 * afterinject, so the 8000 ms connect and read timeouts are set again whenever the context is
 * rebound.
 */
package com.evtevik.khmersong.server;

import android.content.Context;

public final class RequestTimeoutFactory_
    extends RequestTimeoutFactory
{

    private Context context_;

    private RequestTimeoutFactory_(Context context) {
        context_ = context;
        init_();
    }

    public static RequestTimeoutFactory_ getInstance_(Context context) {
        return new RequestTimeoutFactory_(context);
    }

    private void init_() {
        afterinject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
