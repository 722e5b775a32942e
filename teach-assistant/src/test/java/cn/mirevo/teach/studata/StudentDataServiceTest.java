package cn.mirevo.teach.studata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.studata.req.StudentDataReqDto;
import cn.mirevo.teach.assistant.studata.req.StudentKnowledgeReqDto;
import cn.mirevo.teach.assistant.studata.resp.StudentDataRespDto;
import cn.mirevo.teach.assistant.studata.service.StudentDataService;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;
import cn.mirevo.teach.common.resp.StudentClassInfoDto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.dto.resp.ScrmOrgRespDto;
import com.kuaike.scrm.common.service.stand.ScrmOrgServiceStandIn;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class StudentDataServiceTest extends TeachTestBase {

    @Autowired
    private StudentDataService studentDataService;
    @Autowired
    private ScrmOrgServiceStandIn orgStandIn;
    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    private StudyFixture data;

    @BeforeEach
    void data() {
        // createBean builds and autowires a fresh fixture for each test. create() then inserts its
        // rows and returns the fixture that the tests read.
        data = beanFactory.createBean(StudyFixture.class).create();
    }

    @Test
    void listGivesTheTeachersStudentsWithRanksAndKnowledge() {
        StudentDataReqDto req = new StudentDataReqDto();
        PageDto page = new PageDto();
        req.setPageDto(page);
        // The page object passed in receives the total count, 3 here.
        List<StudentDataRespDto> list = studentDataService.list(req);

        assertThat(page.getCount()).isEqualTo(3);
        // Students are ordered by total finished count descending (4, 2, 1), with overall ranks 1,
        // 2 and 3.
        assertThat(list).extracting(StudentDataRespDto::getStudentId, StudentDataRespDto::getStudentName,
                StudentDataRespDto::getFinishTotalCount, StudentDataRespDto::getFinishTotalRank)
                .containsExactly(tuple(data.zhang, "张三", 4, 1), tuple(data.li, "李四", 2, 2), tuple(data.wang, "王五", 1, 3));
        // 王五's class c3 is another supervisor's
        assertThat(list.get(0).getStudentClassInfos()).extracting(StudentClassInfoDto::getClassName,
                StudentClassInfoDto::getBranchSchoolName, StudentClassInfoDto::getClassTotalRank)
                .containsExactlyInAnyOrder(tuple("一班", "北校", 1), tuple("二班", "南校", 1));
        // In class one, 李四 with 2 finished is behind 张三 with 4, so his class rank is 2; 王五 is
        // likewise second to 张三 in class two.
        assertThat(list.get(1).getStudentClassInfos()).extracting(StudentClassInfoDto::getClassCode,
                StudentClassInfoDto::getClassTotalRank).containsExactly(tuple(data.c1Code, 2));
        assertThat(list.get(2).getStudentClassInfos()).extracting(StudentClassInfoDto::getClassCode,
                StudentClassInfoDto::getClassTotalRank).containsExactly(tuple(data.c2Code, 2));
        // The rate is right over finished as a percent with two decimals: 3 finished with 1 wrong
        // gives 2 out of 3, 66.67%.
        assertThat(list.get(0).getKnowledgeList()).extracting(ClassKnowledgeDto::getName, ClassKnowledgeDto::getFinishCount,
                ClassKnowledgeDto::getWrongCount, ClassKnowledgeDto::getRightRate)
                .containsExactly(tuple("言语理解", 3, 1, "66.67%"), tuple("数量关系", 1, 0, "100.00%"));
        // A point can come back with a null rate instead of a percentage string, as 数量关系 does for
        // 李四.
        assertThat(list.get(1).getKnowledgeList()).extracting(ClassKnowledgeDto::getName, ClassKnowledgeDto::getRightRate)
                .containsExactly(tuple("言语理解", "50.00%"), tuple("数量关系", null));
    }

    @Test
    void listKeepsAStudentNotYetRanked() {
        // A student without a rank still appears, last in the list, with a null class rank, and
        // leaves 李四's class rank at 2.
        long zhao = data.unranked();
        List<StudentDataRespDto> list = studentDataService.list(new StudentDataReqDto());
        assertThat(list).extracting(StudentDataRespDto::getStudentId).containsExactly(data.zhang, data.li, data.wang, zhao);
        assertThat(list.get(1).getStudentClassInfos()).extracting(StudentClassInfoDto::getClassTotalRank).containsExactly(2);
        assertThat(list.get(3).getStudentClassInfos()).extracting(StudentClassInfoDto::getClassCode,
                StudentClassInfoDto::getClassTotalRank).containsExactly(tuple(data.c1Code, null));
    }

    @Test
    void listFiltersPagesAndStopsOutsideTheTeachersScope() {
        StudentDataReqDto req = new StudentDataReqDto();
        // The name query matches part of a name: "王" finds 王五.
        req.setStuQuery("王");
        assertThat(studentDataService.list(req)).extracting(StudentDataRespDto::getStudentName).containsExactly("王五");

        req = new StudentDataReqDto();
        // 二班 holds two students. Page 2 of size 1 returns the second one, 王五, while the count
        // still reports 2.
        req.setClassName("二班");
        PageDto page = new PageDto();
        page.setPageNum(2);
        page.setPageSize(1);
        req.setPageDto(page);
        assertThat(studentDataService.list(req)).extracting(StudentDataRespDto::getStudentName).containsExactly("王五");
        assertThat(page.getCount()).isEqualTo(2);

        req = new StudentDataReqDto();
        // The fixture teacher's id sees all three students; any other supervisor id sees none.
        req.setSupervisorId(data.teacherId);
        assertThat(studentDataService.list(req)).hasSize(3);
        req.setSupervisorId(data.teacherId + 1);
        assertThat(studentDataService.list(req)).isEmpty();
        req = new StudentDataReqDto();
        // A query matching nobody gives an empty list, not an error.
        req.setStuQuery("nobody");
        assertThat(studentDataService.list(req)).isEmpty();
    }

    @Test
    void scrmOrgListIsTheBusinessesOrganisations() {
        // The third org belongs to another business and must not appear in the result.
        orgStandIn.addOrg(data.bizId, 1L, "公考体系");
        orgStandIn.addOrg(data.bizId, 2L, "事业单位体系");
        orgStandIn.addOrg(data.bizId + 1, 3L, "other");
        assertThat(studentDataService.scrmOrgList()).extracting(ScrmOrgRespDto::getId, ScrmOrgRespDto::getName)
                .containsExactly(tuple(1L, "公考体系"), tuple(2L, "事业单位体系"));
    }

    @Test
    void knowledgeStatisticsGivesTheChildrenOfAPoint() {
        StudentKnowledgeReqDto req = new StudentKnowledgeReqDto();
        req.setStudentId(data.zhang);
        // Only k1a, the child of k1, is returned, at level 1 with 3 finished, 1 wrong and 66.67%.
        // k2 and an unknown number both give empty results, and a null student id throws.
        req.setKnowledgeNum(data.k1.getNum());
        assertThat(studentDataService.knowledgeStatistics(req)).extracting(ClassKnowledgeDto::getNum,
                ClassKnowledgeDto::getName, ClassKnowledgeDto::getLevel, ClassKnowledgeDto::getFinishCount,
                ClassKnowledgeDto::getWrongCount, ClassKnowledgeDto::getRightRate)
                .containsExactly(tuple(data.k1a.getNum(), "片段阅读", 1, 3, 1, "66.67%"));

        req.setKnowledgeNum(data.k2.getNum());
        assertThat(studentDataService.knowledgeStatistics(req)).isEmpty();
        req.setKnowledgeNum("no-such-point");
        assertThat(studentDataService.knowledgeStatistics(req)).isEmpty();
        req.setStudentId(null);
        assertThatThrownBy(() -> studentDataService.knowledgeStatistics(req)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void exportWritesOneRowPerStudentClass() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The workbook is written into the mock response body, which is parsed back below.
        studentDataService.exportStudentData(new StudentDataReqDto(), new MockHttpServletRequest(), response);

        assertThat(response.getHeader("Content-Disposition")).startsWith("attachment;filename=");
        List<List<String>> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = book.getSheetAt(0);
            assertThat(sheet.getSheetName()).isEqualTo("学生信息统计");
            DataFormatter formatter = new DataFormatter();
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // Cells are read up to the row's last cell number. DataFormatter turns a missing
                // or blank cell into an empty string.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(formatter.formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
        }
        // The header has the fixed columns first, then the knowledge names in the same order as
        // the list.
        assertThat(rows.get(0)).containsExactly("学生姓名", "班级名称", "班级编号", "班级排名", "开课分校", "整体题量", "整体排名",
                "言语理解", "数量关系");
        // The header plus four rows: 张三 appears once per class, and the others once each.
        assertThat(rows).hasSize(5);
        assertThat(rows.subList(1, 5)).extracting(row -> row.get(0) + "/" + row.get(1))
                .containsExactlyInAnyOrder("张三/一班", "张三/二班", "李四/一班", "王五/二班");
        // 王五's row shows class rank 2, total count 1, overall rank 3, an empty 言语理解 cell and
        // 100.00% for 数量关系.
        assertThat(rows.get(4)).containsExactly("王五", "二班", data.c2Code, "2", "南校", "1", "3", "", "100.00%");
    }
}
