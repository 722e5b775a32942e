/*
 * Stand-in for the trade system's class service, which is another system and cannot be had here:
 * it answers from its own tables trade_class, trade_class_student and trade_student
 * (trade-schema.sql, created at start) in the program's database. A class belongs to its
 * business; its members are counted only within it.
 */
package cn.mirevo.trade.service.stand;

import cn.mirevo.trade.dto.ClassListReq;
import cn.mirevo.trade.dto.ClassListResp;
import cn.mirevo.trade.dto.ClassQueryReqDto;
import cn.mirevo.trade.dto.ClassSimpleInfoDto;
import cn.mirevo.trade.dto.StuIdsByClassIdsRespDto;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StuInfoResp;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.dto.TradeListResp;
import cn.mirevo.trade.service.TradeClassService;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TradeClassServiceStandIn implements TradeClassService, InitializingBean {

    /** members of the classes of a business */
    private static final String MEMBERS = " FROM trade_class_student cs JOIN trade_class c ON c.id = cs.class_id"
            + " WHERE c.biz_id = :bizId";

    private static final String CLASS_COLUMNS = "id, num, name, branch_school_id, branch_school_name, exam_period,"
            + " biz_unit_code, exam_type_code, class_start_date, teacher_id, supervisor_id";

    private static final RowMapper<ClassListResp> CLASS_ROW = (rs, rowNum) -> {
        ClassListResp dto = new ClassListResp();
        dto.setClassId(rs.getLong("id"));
        dto.setClassCode(rs.getString("num"));
        dto.setClassName(rs.getString("name"));
        dto.setBranchSchoolId(rs.getObject("branch_school_id", Long.class));
        dto.setBranchSchoolName(rs.getString("branch_school_name"));
        dto.setExamPeriod(rs.getString("exam_period"));
        dto.setBizUnitCode(rs.getString("biz_unit_code"));
        dto.setExamTypeCode(rs.getString("exam_type_code"));
        dto.setClassStartDate(rs.getTimestamp("class_start_date"));
        dto.setTeacherId(rs.getObject("teacher_id", Long.class));
        dto.setSupervisorId(rs.getObject("supervisor_id", Long.class));
        return dto;
    };

    @Autowired
    private DataSource dataSource;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public void afterPropertiesSet() {
        TradeTables.create(dataSource);
    }

    @Override
    public List<StuInfoDto> getStuInfoByClassId(Long bizId, Long classId, String query) {
        StudentQueryReq req = new StudentQueryReq();
        req.setBizId(bizId);
        req.setClassId(classId);
        req.setQuery(query);
        return getStuInfoByClassId(req).getStuInfoDtoList();
    }

    @Override
    public StuInfoResp getStuInfoByClassId(StudentQueryReq req) {
        StuInfoResp resp = new StuInfoResp();
        if (req.getBizId() == null || req.getClassId() == null) {
            resp.setStuInfoDtoList(new ArrayList<>());
            resp.setPageDto(TradeTables.answered(req.getPageDto(), 0, 0));
            return resp;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", req.getBizId())
                .addValue("classId", req.getClassId());
        String from = " FROM trade_class_student cs JOIN trade_class c ON c.id = cs.class_id"
                + " JOIN trade_student s ON s.id = cs.student_id WHERE c.biz_id = :bizId AND c.id = :classId";
        if (StringUtils.isNotBlank(req.getQuery())) {
            from += " AND (s.name LIKE :query OR s.mobile LIKE :query)";
            params.addValue("query", TradeTables.contains(req.getQuery().trim()));
        }
        String sql = "SELECT " + TradeTables.STU_INFO_COLUMNS + from + " ORDER BY s.id";
        List<StuInfoDto> students = jdbcTemplate.query(sql + limit(req.getPageDto(), params), params, TradeTables.STU_INFO);
        int count = req.getPageDto() == null ? students.size()
                : jdbcTemplate.queryForObject("SELECT COUNT(*)" + from, params, Integer.class);
        resp.setStuInfoDtoList(students);
        resp.setPageDto(TradeTables.answered(req.getPageDto(), count, students.size()));
        return resp;
    }

    @Override
    public Set<Long> getClassIds(ClassQueryReqDto reqDto) {
        if (reqDto == null || reqDto.getBizId() == null
                || (reqDto.getSupervisorId() != null && reqDto.getSupervisorId().isEmpty())) {
            return Collections.emptySet();
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", reqDto.getBizId());
        StringBuilder sql = new StringBuilder("SELECT id FROM trade_class WHERE biz_id = :bizId");
        equal(sql, params, "exam_period", reqDto.getExamPeriod());
        equal(sql, params, "branch_school_id", reqDto.getBranchSchoolId());
        equal(sql, params, "num", reqDto.getClassCode());
        equal(sql, params, "teacher_id", reqDto.getTeacherId());
        if (StringUtils.isNotBlank(reqDto.getClassName())) {
            sql.append(" AND name LIKE :className");
            params.addValue("className", TradeTables.contains(reqDto.getClassName().trim()));
        }
        if (reqDto.getSupervisorId() != null) {
            sql.append(" AND supervisor_id IN (:supervisorIds)");
            params.addValue("supervisorIds", reqDto.getSupervisorId());
        }
        return new LinkedHashSet<>(jdbcTemplate.queryForList(sql + " ORDER BY id", params, Long.class));
    }

    @Override
    public StuIdsByClassIdsRespDto getStuIdsByClassIdsPageDto(Long bizId, List<Long> classIds, List<Long> studentIds,
            PageDto pageDto) {
        StuIdsByClassIdsRespDto resp = new StuIdsByClassIdsRespDto();
        if (bizId == null || isEmpty(classIds) || (studentIds != null && studentIds.isEmpty())) {
            resp.setStudentIds(new LinkedHashSet<>());
            resp.setPageDto(TradeTables.answered(pageDto, 0, 0));
            return resp;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("classIds", classIds);
        String from = MEMBERS + " AND cs.class_id IN (:classIds)";
        if (studentIds != null) {
            from += " AND cs.student_id IN (:studentIds)";
            params.addValue("studentIds", studentIds);
        }
        List<Long> page = jdbcTemplate.queryForList("SELECT DISTINCT cs.student_id" + from + " ORDER BY cs.student_id"
                + limit(pageDto, params), params, Long.class);
        int count = pageDto == null ? page.size()
                : jdbcTemplate.queryForObject("SELECT COUNT(DISTINCT cs.student_id)" + from, params, Integer.class);
        resp.setStudentIds(new LinkedHashSet<>(page));
        resp.setPageDto(TradeTables.answered(pageDto, count, page.size()));
        return resp;
    }

    @Override
    public Map<Long, List<Long>> getClassByStuIds(Long bizId, List<Long> studentIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        if (bizId == null || isEmpty(studentIds)) {
            return result;
        }
        jdbcTemplate.query("SELECT cs.student_id, cs.class_id" + MEMBERS
                        + " AND cs.student_id IN (:studentIds) ORDER BY cs.student_id, cs.class_id",
                new MapSqlParameterSource("bizId", bizId).addValue("studentIds", studentIds),
                rs -> {
                    result.computeIfAbsent(rs.getLong("student_id"), k -> new ArrayList<>()).add(rs.getLong("class_id"));
                });
        return result;
    }

    @Override
    public List<ClassSimpleInfoDto> getClassSimpleInfoByIds(Long bizId, Collection<Long> classIds) {
        if (bizId == null || isEmpty(classIds)) {
            return new ArrayList<>();
        }
        return jdbcTemplate.query("SELECT id, num, name, branch_school_name FROM trade_class"
                        + " WHERE biz_id = :bizId AND id IN (:classIds) ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("classIds", classIds),
                (rs, rowNum) -> {
                    ClassSimpleInfoDto dto = new ClassSimpleInfoDto();
                    dto.setClassId(rs.getLong("id"));
                    dto.setClassCode(rs.getString("num"));
                    dto.setClassName(rs.getString("name"));
                    dto.setBranchSchoolName(rs.getString("branch_school_name"));
                    return dto;
                });
    }

    @Override
    public List<Long> queryClassIdByStudentId(Long bizId, Long studentId) {
        if (bizId == null || studentId == null) {
            return new ArrayList<>();
        }
        return jdbcTemplate.queryForList("SELECT cs.class_id" + MEMBERS + " AND cs.student_id = :studentId ORDER BY cs.class_id",
                new MapSqlParameterSource("bizId", bizId).addValue("studentId", studentId), Long.class);
    }

    @Override
    public Map<String, Long> getIdByNum(List<String> classNums) {
        Map<String, Long> result = new LinkedHashMap<>();
        List<String> nums = classNums == null ? Collections.emptyList()
                : classNums.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        if (nums.isEmpty()) {
            return result;
        }
        jdbcTemplate.query("SELECT num, id FROM trade_class WHERE num IN (:nums) ORDER BY id",
                new MapSqlParameterSource("nums", nums),
                rs -> {
                    result.putIfAbsent(rs.getString("num"), rs.getLong("id"));
                });
        return result;
    }

    @Override
    public Set<Long> getStuIdsByClassIds(Long bizId, List<Long> classIds) {
        List<Long> ids = classIds == null ? Collections.emptyList()
                : classIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (bizId == null || ids.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return members(" AND cs.class_id IN (:classIds)",
                new MapSqlParameterSource("bizId", bizId).addValue("classIds", ids));
    }

    @Override
    public TradeListResp list(ClassListReq req) {
        TradeListResp resp = new TradeListResp();
        boolean teacherGiven = req.getTeacherId() != null;
        boolean supervisorsGiven = req.getSuperVisorIds() != null;
        if (req.getBizId() == null || (!teacherGiven && supervisorsGiven && req.getSuperVisorIds().isEmpty())) {
            resp.setList(new ArrayList<>());
            resp.setPageDto(TradeTables.answered(req.getPageDto(), 0, 0));
            return resp;
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", req.getBizId());
        StringBuilder where = new StringBuilder(" FROM trade_class WHERE biz_id = :bizId");
        equal(where, params, "biz_unit_code", req.getBizUnitCode());
        equal(where, params, "exam_type_code", req.getExamTypeCode());
        equal(where, params, "num", req.getClassCode());
        equal(where, params, "exam_period", req.getExamPeriod());
        if (StringUtils.isNotBlank(req.getClassName())) {
            where.append(" AND name LIKE :className");
            params.addValue("className", TradeTables.contains(req.getClassName().trim()));
        }
        if (req.getClassStartDate1() != null) {
            where.append(" AND class_start_date >= :startDate1");
            params.addValue("startDate1", req.getClassStartDate1());
        }
        if (req.getClassStartDate2() != null) {
            where.append(" AND class_start_date <= :startDate2");
            params.addValue("startDate2", req.getClassStartDate2());
        }
        // the classes the teacher teaches and those the given supervisors supervise
        List<String> scope = new ArrayList<>();
        if (teacherGiven) {
            scope.add("teacher_id = :teacherId");
            params.addValue("teacherId", req.getTeacherId());
        }
        if (supervisorsGiven && !req.getSuperVisorIds().isEmpty()) {
            scope.add("supervisor_id IN (:supervisorIds)");
            params.addValue("supervisorIds", req.getSuperVisorIds());
        }
        if (!scope.isEmpty()) {
            where.append(" AND (").append(String.join(" OR ", scope)).append(")");
        }
        List<ClassListResp> list = jdbcTemplate.query("SELECT " + CLASS_COLUMNS + where + " ORDER BY id DESC"
                + limit(req.getPageDto(), params), params, CLASS_ROW);
        int count = req.getPageDto() == null ? list.size()
                : jdbcTemplate.queryForObject("SELECT COUNT(*)" + where, params, Integer.class);
        resp.setList(list);
        resp.setPageDto(TradeTables.answered(req.getPageDto(), count, list.size()));
        return resp;
    }

    @Override
    public Set<Long> getStuIdsByBizId(Long bizId) {
        if (bizId == null) {
            return new LinkedHashSet<>();
        }
        return members("", new MapSqlParameterSource("bizId", bizId));
    }

    @Override
    public Set<Long> getStuIdsByClassCodes(Long bizId, List<String> classCodes) {
        List<String> codes = classCodes == null ? Collections.emptyList()
                : classCodes.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (bizId == null || codes.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return members(" AND c.num IN (:classCodes)",
                new MapSqlParameterSource("bizId", bizId).addValue("classCodes", codes));
    }

    private Set<Long> members(String condition, MapSqlParameterSource params) {
        return new LinkedHashSet<>(jdbcTemplate.queryForList(
                "SELECT DISTINCT cs.student_id" + MEMBERS + condition + " ORDER BY cs.student_id", params, Long.class));
    }

    private static void equal(StringBuilder sql, MapSqlParameterSource params, String column, Object value) {
        if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
            return;
        }
        sql.append(" AND ").append(column).append(" = :").append(column);
        params.addValue(column, value instanceof String ? ((String) value).trim() : value);
    }

    /** LIMIT of the page asked for, none when no page is asked for */
    private static String limit(PageDto pageDto, MapSqlParameterSource params) {
        if (pageDto == null) {
            return "";
        }
        params.addValue("pageSize", TradeTables.pageSize(pageDto));
        params.addValue("offset", (Math.max(pageDto.getPageNum() == null ? 1 : pageDto.getPageNum(), 1) - 1)
                * TradeTables.pageSize(pageDto));
        return " LIMIT :pageSize OFFSET :offset";
    }

    private static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
