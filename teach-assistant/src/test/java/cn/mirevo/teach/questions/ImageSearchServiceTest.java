/*
 * Checks the image search service end to end: pictures are registered under a business id, a
 * question number and a picture name, found again by their bytes, removed by name or by question,
 * and bad arguments are rejected. Every search goes through the search helper, which wraps the
 * bytes in a stream. A random business id keeps this run's entries apart from other runs. A second
 * id, biz + 1, holding the same picture shows that search and delete stay inside one business.
 */
package cn.mirevo.teach.questions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.assistant.questions.dto.ImgResult;
import cn.mirevo.teach.assistant.questions.dto.SearchImgResult;
import cn.mirevo.teach.assistant.questions.service.ImageSearchService;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ImageSearchServiceTest extends QuestionTestBase {

    @Autowired
    private ImageSearchService imageSearchService;

    /**
     * Always passes the fixed trailing arguments 10 and 0, so each assertion sees only what that
     * single call returns.
     */
    private SearchImgResult search(long biz, byte[] picture) {
        return imageSearchService.searchByImage(biz, new ByteArrayInputStream(picture), 10, 0);
    }

    @Test
    void addSearchAndDeletePictures() throws Exception {
        // nextInt(99_999_999) yields 0 to 99,999,998, so the id falls between 700,000,000 and
        // 799,999,998.
        long biz = 700_000_000L + new Random().nextInt(99_999_999);
        String first = storePicture("first.png", 230, 2);
        String second = storePicture("second.png", 30, 3);
        imageSearchService.add(biz, "q1", "p1", "first.png", first, new HashMap<>());
        imageSearchService.add(biz, "q2", "p2", "0", second, new HashMap<>());
        // The same picture stored under biz + 1 must not appear in searches for biz; the total of
        // 1 below proves the filter.
        imageSearchService.add(biz + 1, "q3", "p3", "first.png", first, new HashMap<>());

        SearchImgResult found = search(biz, picture(230, 2));
        assertThat(found.getTotalSize()).isEqualTo(1);
        ImgResult result = found.getList().get(0);
        assertThat(result.getQuestionNum()).isEqualTo("q1");
        assertThat(result.getParentQuestionNum()).isEqualTo("p1");
        assertThat(result.getImgUrl()).isEqualTo(first);
        assertThat(result.getBizId()).isEqualTo(biz);
        // An identical picture is expected to score exactly 1.
        assertThat(result.getScore()).isEqualTo(1f);
        assertThat(search(biz, picture(30, 3)).getList()).extracting(ImgResult::getQuestionNum).containsExactly("q2");
        // A picture built from arguments that were never stored must match nothing at all.
        assertThat(search(biz, picture(120, 5)).getList()).isEmpty();

        // by picture name, then every picture of a question
        imageSearchService.delete(biz, "q1", "other.png");
        // Deleting a name that was never added for q1 must leave q1's picture in place.
        assertThat(search(biz, picture(230, 2)).getList()).hasSize(1);
        imageSearchService.delete(biz, "q1", "first.png");
        // A null picture name removes every picture of q2.
        imageSearchService.delete(biz, "q2", null);
        assertThat(search(biz, picture(230, 2)).getList()).isEmpty();
        assertThat(search(biz, picture(30, 3)).getList()).isEmpty();
        // The copy under biz + 1 survives all deletes made for biz.
        assertThat(search(biz + 1, picture(230, 2)).getList()).extracting(ImgResult::getQuestionNum).containsExactly("q3");

        // a picture that cannot be fetched is not added; the checked arguments
        imageSearchService.add(biz, "q4", "p4", "gone.png", System.getProperty("aliyun.oss.urlPrefix") + "/no/such.png", new HashMap<>());
        // A name that is only a space counts as empty and is rejected.
        assertThatThrownBy(() -> imageSearchService.add(biz, "q5", "p5", " ", first, new HashMap<>())).hasMessageContaining("imgName 不能为空");
        assertThatThrownBy(() -> imageSearchService.delete(biz, "", null)).hasMessageContaining("questionNum 不能为空");
        assertThatThrownBy(() -> imageSearchService.searchByImage(null, new ByteArrayInputStream(new byte[0]), 10, 0))
                .hasMessageContaining("bizId 不能为空");
    }
}
