package bg.market.sales.config;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Forwards the caller's Authorization header on every service-to-service Feign call.
 *
 * <p>When there is no live request (background work) there is no header to forward; the service-call token is
 * sent instead, when one is configured and active.
 */
@Component
public class FeignAuthForwardingInterceptor implements RequestInterceptor {

    private final ServiceCallToken serviceToken;

    /** Constructor without a service token: only forwards the caller's header. */
    public FeignAuthForwardingInterceptor() { this(null); }

    @Autowired
    public FeignAuthForwardingInterceptor(ServiceCallToken serviceToken) {
        this.serviceToken = serviceToken;
    }

    @Override
    public void apply(RequestTemplate template) {
        // This is null on threads not bound to an HTTP request, for example scheduled or async
        // work.
        var attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attrs == null) {
            // No live request: send the service-call token when configured.
            if (serviceToken != null && ServiceCallToken.active())
                template.header(HttpHeaders.AUTHORIZATION, serviceToken.bearer());
            return;
        }
        String authHeader = attrs.getRequest().getHeader(HttpHeaders.AUTHORIZATION);
        // If the caller sent no header, the call goes out without one; the service token is not
        // used as a fallback here.
        if (authHeader != null) template.header(HttpHeaders.AUTHORIZATION, authHeader);
    }
}
