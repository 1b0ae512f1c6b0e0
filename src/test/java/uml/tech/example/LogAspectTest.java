/*
 * Integration tests that call LogAop-annotated methods through MockMvc or the Extra bean and check
 * the entries that reach a SyslogSidecar, which is started before the context. The sidecar's port
 * goes into dapr.http.port. The saved list is cleared before each test, and onlyEntry parses the
 * single saved body back into a SysLogAddReq. UserStore is a spy, so its real storage works while
 * its calls are counted or made to throw. Stored users outlive each test, so every test uses the
 * ids that save returns.
 */
package uml.tech.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.RequestContextHolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import dapr.SyslogSidecar;
import uml.tech.logreporter.annotation.LogAop;
import uml.tech.logreporter.annotation.LogOriginalParam;
import uml.tech.logreporter.constants.SourceTypeEnum;
import uml.tech.logreporter.entity.SysLogAddReq;
import uml.tech.logreporter.service.IReporterService;
import uml.tech.logreporter.util.BeanUtil;

@SpringBootTest
@AutoConfigureMockMvc
class LogAspectTest {

    static SyslogSidecar sidecar;

    @Autowired
    MockMvc mockMvc;

    /**
     * Spring resets the spy's stubbing after each test, so the doThrow setups do not carry into
     * other tests.
     */
    @SpyBean
    UserStore userStore;

    @Autowired
    Extra extra;

    @Autowired
    IReporterService reporterService;

    @DynamicPropertySource
    static void daprPort(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the supplier reads the actual port once the
        // server is bound.
        sidecar = SyslogSidecar.start(0);
        registry.add("dapr.http.port", sidecar::getPort);
    }

    @BeforeEach
    void clear() {
        // The saved list lives as long as the sidecar, so without this step entries from earlier
        // tests would be counted.
        sidecar.getSaved().clear();
    }

    SysLogAddReq onlyEntry() throws IOException {
        assertEquals(1, sidecar.getSaved().size());
        // Fails unless exactly one report arrived; Jackson then fills the entry through its
        // setters.
        return new ObjectMapper().readValue(sidecar.getSaved().get(0), SysLogAddReq.class);
    }

    User user(String name, Integer age) {
        User user = new User();
        user.setName(name);
        user.setAge(age);
        return user;
    }

    @Test
    void paramSourceReportsEntryWithRequestHeaders() throws Exception {
        // The test expects the x-real-ip and op-device headers to become opIp and opDevice, and
        // the body's name and age to fill "added %s aged %s".
        mockMvc.perform(post("/users").header("x-real-ip", "10.0.0.7").header("op-device", "phone")
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Tom\",\"age\":30}"))
                .andExpect(jsonPath("$.name").value("Tom"));
        SysLogAddReq entry = onlyEntry();
        assertEquals("addUser", entry.getOpFunction());
        assertEquals("add", entry.getOpType());
        assertTrue(entry.getOpTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("added Tom aged 30", entry.getRemark());
        assertEquals("10.0.0.7", entry.getOpIp());
        assertEquals("phone", entry.getOpDevice());
        verify(userStore, times(1)).save(any());
        // Sending the parsed entry again returns the sidecar's status 200. This adds a second
        // saved entry, which the clear before the next test removes.
        assertEquals(200, reporterService.report(entry).getStatus());
    }

    @Test
    void returnValueSourceReportsReturnedUser() throws Exception {
        // The user is saved straight through the store, so only the GET body calls find, which the
        // times(1) check relies on.
        Long id = userStore.save(user("Ann", 20)).getId();
        mockMvc.perform(get("/users/" + id)).andExpect(jsonPath("$.name").value("Ann"));
        assertEquals("read Ann", onlyEntry().getRemark());
        verify(userStore, times(1)).find(id);

        // A failing body reaches the caller; a failing lookup before the body still lets it run.
        doThrow(new IllegalStateException()).when(userStore).find(id);
        // MockMvc rethrows the handler's exception wrapped in another one, so the test checks the
        // original as the cause.
        Exception failure = assertThrows(Exception.class, () -> mockMvc.perform(get("/users/" + id)));
        assertTrue(failure.getCause() instanceof IllegalStateException);
        // Making getOriginal fail makes echo's api lookup fail; echo must still return its
        // argument.
        doThrow(new IllegalStateException()).when(userStore).getOriginal(any());
        assertEquals(id, extra.echo(id));
    }

    @Test
    void apiSourceReportsUserAsStoredBeforeRename() throws Exception {
        Long id = userStore.save(user("Bob", 40)).getId();
        mockMvc.perform(put("/users/" + id).param("name", "Rob")).andExpect(jsonPath("$.name").value("Rob"));
        // rename changes the stored User object itself, so seeing the old name Bob shows that the
        // original's name was read before the body ran.
        assertEquals("renamed Bob", onlyEntry().getRemark());

        sidecar.getSaved().clear();
        // noSuchBean is not a bean name, so the lookup has to fall back to beanType UserStore; it
        // now finds the renamed Rob.
        extra.lookUp(id);
        assertEquals("Rob", onlyEntry().getRemark());
    }

    @Test
    void sameSourceOnBothSidesSkipsLogAndRunsBodyOnce() {
        // A result of 1 means the body ran once, and with the same source on both sides no entry
        // reached the sidecar. The counter is shared with any other test that calls count.
        assertEquals(1, extra.count());
        assertTrue(sidecar.getSaved().isEmpty());
    }

    @Test
    void rulesTheJobsRestOn() throws Exception {
        // A null field value formats as an empty string.
        mockMvc.perform(post("/users").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Kim\"}"));
        // The missing age stays null, which leaves the remark's last slot empty.
        assertEquals("added Kim aged ", onlyEntry().getRemark());

        // With no request bound, opIp and opDevice stay empty.
        sidecar.getSaved().clear();
        // Spring's test support may bind a mock request to the test thread; resetting it makes
        // lookUp run with no request at all.
        RequestContextHolder.resetRequestAttributes();
        extra.lookUp(userStore.save(user("Lee", 1)).getId());
        SysLogAddReq entry = onlyEntry();
        assertNull(entry.getOpIp());
        assertNull(entry.getOpDevice());

        assertEquals("12", BeanUtil.findPrimaryValue(12L));
        // The anonymous subclass declares no id of its own, so this checks that the superclass
        // walk finds User's id.
        assertEquals("5", BeanUtil.findPrimaryValue(new User() {{ setId(5L); }}));
        assertNull(BeanUtil.findPrimaryValue(null));
        assertNull(BeanUtil.findPrimaryValue(new Object()));
    }

    /** 仅测试使用的注解bean */
    static class Extra {
        int calls;

        /**
         * No bean has this name, so only the beanType fallback can supply the original.
         */
        @LogAop(originalType = SourceTypeEnum.api, beanName = "noSuchBean", beanType = UserStore.class,
                fields = {"name"}, message = "%s")
        public void lookUp(@LogOriginalParam Long id) {
        }

        @LogAop(originalType = SourceTypeEnum.api, beanType = UserStore.class, resultType = SourceTypeEnum.returnValue)
        public Long echo(@LogOriginalParam Long id) {
            return id;
        }

        /**
         * Uses the same source for the original and the result, the case in which the test expects
         * no log entry.
         */
        @LogAop(originalType = SourceTypeEnum.returnValue, resultType = SourceTypeEnum.returnValue)
        public int count() {
            return ++calls;
        }
    }

    /**
     * Registers Extra as a Spring bean, so calls through the injected field go through the
     * container, where the method annotations can take effect.
     */
    @TestConfiguration
    static class ExtraConfig {
        @Bean
        Extra extra() {
            return new Extra();
        }
    }
}
