/*
 * Answers both the slash-less and the slash-ended mobile path with the same HTML file from the
 * classpath, read whole into a UTF-8 string on every request.
 */
package bg.market.sales.controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the manager's mobile page at {@code /api/sales/mobile/} from the
 * built {@code static/api/sales/mobile/index.html} on the classpath.
 */
@RestController
public class ManagerMobileController {

    @GetMapping(value = {"/api/sales/mobile", "/api/sales/mobile/"},
            produces = "text/html;charset=UTF-8")
    public ResponseEntity<String> managerPage() throws IOException {
        // The stream is closed by try-with-resources; if the file is missing, getInputStream
        // throws an IOException, which propagates out of the method.
        try (InputStream in = new ClassPathResource("static/api/sales/mobile/index.html")
                .getInputStream()) {
            return ResponseEntity.ok()
                    .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                    .body(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
