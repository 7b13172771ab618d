/*
 * Builds service proxies whose configuration is read from the given ServiceOptions and whose
 * transport comes from HttpTransport for the application context.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Proxy factory which is to create proxy for the specified service interface.
 */
public final class ServiceProxyFactory extends ProxyFactory {
    private Context context;

    public ServiceProxyFactory(Context context) {
        this.context = context;
    }

    @Override
    public final <T> T create(Class<T> serviceClass, final ServiceOptions options) {
        // Each getter consults options when it is called rather than copying its values, and
        // getTransport asks HttpTransport.getInstance on every call.
        ProxyConfig config = new ProxyConfig() {

            @Override
            public final String getAddress() {
                return options.getAddress();
            }

            @Override
            public final Transport getTransport() {
                return HttpTransport.getInstance(context.getApplicationContext());
            }

            @Override
            public final ServiceOptions getOptions() {
                return options;
            }

            @Override
            public final boolean isEnabled() {
                return options.isEnabled();
            }
        };
        return new ProxyBuilder(config).build(serviceClass);
    }
}
