// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Path;
import jakarta.validation.Validation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.validation.Errors;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * The top-level JSON fields a {@link KeepsUnsent} request body actually holds, so a partial update
 * keeps what was not sent. A field sent as JSON null counts as sent.
 *
 * <p>Bean validation of such a body ({@code @Valid}) checks only the fields that were sent: a
 * field left out is kept as stored, so its empty value in the request object is not an error.
 */
@ControllerAdvice
public class SentFields extends RequestBodyAdviceAdapter {

    private static final String SENT = SentFields.class.getName() + ".sent";
    private static final String BODY = SentFields.class.getName() + ".body";

    private final ObjectProvider<jakarta.validation.Validator> validators;

    public SentFields(ObjectProvider<jakarta.validation.Validator> validators) {
        this.validators = validators;
    }

    /** The fields the current request's {@link KeepsUnsent} body held; null when none was recorded. */
    @SuppressWarnings("unchecked")
    public static Set<String> current() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes == null ? null
                : (Set<String>) attributes.getAttribute(SENT, RequestAttributes.SCOPE_REQUEST);
    }

    /** Whether {@code field} was sent; with no set (null) every field counts as sent. */
    public static boolean sent(Set<String> sent, String field) {
        return sent == null || sent.contains(field);
    }

    @Override
    public boolean supports(MethodParameter parameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        return parameter.hasParameterAnnotation(KeepsUnsent.class);
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage message, MethodParameter parameter, Type targetType,
                                           Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        byte[] body = message.getBody().readAllBytes();
        Set<String> fields = new LinkedHashSet<>();
        try {
            JsonNode tree = ReplicationJson.mapper().readTree(body);
            if (tree != null && tree.isObject()) {
                tree.fieldNames().forEachRemaining(fields::add);
            }
        } catch (IOException notJson) {
            // the converter reports the broken body
        }
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            attributes.setAttribute(SENT, Collections.unmodifiableSet(fields), RequestAttributes.SCOPE_REQUEST);
        }
        HttpHeaders headers = message.getHeaders();
        return new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
        };
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter,
                                Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null && body != null) {
            attributes.setAttribute(BODY, body, RequestAttributes.SCOPE_REQUEST);
        }
        return body;
    }

    /** For the binder of a {@link KeepsUnsent} body: validate only the fields that were sent. */
    @InitBinder
    public void validateSentOnly(WebDataBinder binder) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        Set<String> sent = current();
        if (attributes == null || sent == null || binder.getTarget() == null
                || binder.getTarget() != attributes.getAttribute(BODY, RequestAttributes.SCOPE_REQUEST)) {
            return;
        }
        jakarta.validation.Validator validator = validators.getIfAvailable(
                () -> Validation.buildDefaultValidatorFactory().getValidator());
        binder.replaceValidators(new SentOnly(validator, sent));
    }

    /** Bean validation that drops the violations of fields the body did not hold. */
    static final class SentOnly extends SpringValidatorAdapter {

        private final Set<String> sent;

        SentOnly(jakarta.validation.Validator validator, Set<String> sent) {
            super(validator);
            this.sent = sent;
        }

        @Override
        protected void processConstraintViolations(Set<ConstraintViolation<Object>> violations, Errors errors) {
            super.processConstraintViolations(violations.stream()
                    .filter(v -> {
                        String field = topLevel(v.getPropertyPath());
                        // A violation of the object as a whole (no field) is always kept.
                        return field == null || sent.contains(field);
                    })
                    .collect(Collectors.toSet()), errors);
        }

        private static String topLevel(Path path) {
            Iterator<Path.Node> nodes = path.iterator();
            return nodes.hasNext() ? nodes.next().getName() : null;
        }
    }
}
