/*
 * Checks that a report which cannot be delivered does not stop the annotated method. A sidecar is
 * started and stopped before the context exists, and its port goes into dapr.http.port. The POST's
 * report therefore has no listener to reach, yet the request must still return the user and store
 * it.
 */
package uml.tech.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import dapr.SyslogSidecar;

@SpringBootTest
@AutoConfigureMockMvc
class ReportFailureTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    UserStore userStore;

    @DynamicPropertySource
    static void closedPort(DynamicPropertyRegistry registry) throws IOException {
        SyslogSidecar stopped = SyslogSidecar.start(0);
        // Stopping the server right after it starts leaves nothing listening on that port, so each
        // report sent there fails to connect.
        stopped.stop();
        registry.add("dapr.http.port", stopped::getPort);
    }

    @Test
    void failedReportStillRunsTheMethod() throws Exception {
        mockMvc.perform(post("/users").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Max\"}"))
                .andExpect(jsonPath("$.name").value("Max"));
        // Id 1 holds because this class gets its own context, whose fresh UserStore counts ids
        // from 1, and Max is the first user saved there.
        assertEquals("Max", userStore.find(1L).getName());
    }
}
