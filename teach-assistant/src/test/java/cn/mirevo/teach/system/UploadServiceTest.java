/*
 * Tests that uploadFile stores a multipart file and returns a URL under the configured prefix and
 * an outsideUpload folder, followed by an eight-digit date folder and a 36-character UUID name.
 * Only the original extension is kept, and fetching each URL must return the same bytes.
 */
package cn.mirevo.teach.system;

import static org.assertj.core.api.Assertions.assertThat;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.system.service.UploadService;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.client.RestTemplate;

class UploadServiceTest extends TeachTestBase {

    @Autowired
    private UploadService uploadService;

    /**
     * Read from configuration, so the expected URL follows whatever store the test profile sets.
     */
    @Value("${aliyun.oss.urlPrefix}")
    private String urlPrefix;

    @Test
    void uploadedFilesAreServedBackUnderNewNames() {
        byte[] pdf = "%PDF-1.4 teaching notes".getBytes(StandardCharsets.UTF_8);
        byte[] text = "plain notes".getBytes(StandardCharsets.UTF_8);
        // The space and non-ASCII characters in this name are dropped; only .pdf survives in the
        // stored name.
        String first = uploadService.uploadFile(new MockMultipartFile("file", "讲义 1.pdf", "application/pdf", pdf));
        String second = uploadService.uploadFile(new MockMultipartFile("file", "notes", "text/plain", text));

        assertThat(first).startsWith(urlPrefix + "/outsideUpload/").matches(".*/\\d{8}/[0-9a-f-]{36}\\.pdf");
        // a name without extension gets a bare random name
        assertThat(second).matches(".*/outsideUpload/\\d{8}/[0-9a-f-]{36}");
        RestTemplate http = new RestTemplate();
        // Downloading the URL proves the file was stored, not just that a well-formed URL was
        // returned.
        assertThat(http.getForObject(first, byte[].class)).isEqualTo(pdf);
        assertThat(http.getForObject(second, byte[].class)).isEqualTo(text);
    }
}
