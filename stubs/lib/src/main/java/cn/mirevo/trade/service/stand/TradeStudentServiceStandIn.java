/*
 * Stand-in for the trade system's student service, which is another system and cannot be had
 * here: it answers from its own table trade_student (trade-schema.sql, created at start) in the
 * program's database.
 */
package cn.mirevo.trade.service.stand;

import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.dto.StudentInfoRespDto;
import cn.mirevo.trade.service.TradeStudentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TradeStudentServiceStandIn implements TradeStudentService, InitializingBean {

    private static final RowMapper<StudentInfoRespDto> STUDENT_INFO = (rs, rowNum) -> {
        StudentInfoRespDto dto = new StudentInfoRespDto();
        dto.setId(rs.getLong("id"));
        dto.setMobile(rs.getString("mobile"));
        dto.setUsageNum(rs.getString("usage_num"));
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
    public StudentInfoRespDto getStudentInfoByUnionId(Long bizId, String unionId) {
        return findBound(bizId, "union_id", unionId);
    }

    @Override
    public StudentInfoRespDto getStudentInfoByOpenId(Long bizId, String openId) {
        return findBound(bizId, "open_id", openId);
    }

    private StudentInfoRespDto findBound(Long bizId, String column, String value) {
        if (bizId == null || StringUtils.isBlank(value)) {
            return null;
        }
        List<StudentInfoRespDto> found = jdbcTemplate.query(
                "SELECT id, mobile, usage_num FROM trade_student WHERE biz_id = :bizId AND " + column
                        + " = :value ORDER BY id LIMIT 1",
                new MapSqlParameterSource("bizId", bizId).addValue("value", value), STUDENT_INFO);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void unbindByMobile(String corpId, String mobile) {
        if (StringUtils.isBlank(mobile)) {
            return;
        }
        jdbcTemplate.update("UPDATE trade_student SET open_id = NULL, union_id = NULL WHERE mobile = :mobile AND "
                        + (corpId == null ? "corp_id IS NULL" : "corp_id = :corpId"),
                new MapSqlParameterSource("mobile", mobile).addValue("corpId", corpId));
    }

    @Override
    @Transactional
    public StudentInfoRespDto insertOrUpdateStudentInfo(StudentInfoReqDto reqDto) {
        if (reqDto == null || reqDto.getBizId() == null || StringUtils.isBlank(reqDto.getMobile())) {
            throw new IllegalArgumentException("bizId and mobile are required");
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", reqDto.getBizId())
                .addValue("corpId", reqDto.getCorpId())
                .addValue("mobile", reqDto.getMobile())
                .addValue("openId", StringUtils.trimToNull(reqDto.getOpenId()))
                .addValue("unionId", StringUtils.trimToNull(reqDto.getUnionId()))
                .addValue("usageNum", StringUtils.trimToNull(reqDto.getUsageNum()));
        List<Long> ids = jdbcTemplate.queryForList(
                "SELECT id FROM trade_student WHERE biz_id = :bizId AND mobile = :mobile ORDER BY id LIMIT 1",
                params, Long.class);
        Long id;
        if (ids.isEmpty()) {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            jdbcTemplate.update("INSERT INTO trade_student (biz_id, corp_id, mobile, open_id, union_id, usage_num) "
                    + "VALUES (:bizId, :corpId, :mobile, :openId, :unionId, :usageNum)", params, keyHolder, new String[] {"id"});
            id = keyHolder.getKey().longValue();
        } else {
            id = ids.get(0);
            // a student keeps the usage he first came from
            jdbcTemplate.update("UPDATE trade_student SET corp_id = COALESCE(:corpId, corp_id), "
                    + "open_id = COALESCE(:openId, open_id), union_id = COALESCE(:unionId, union_id), "
                    + "usage_num = COALESCE(usage_num, :usageNum) WHERE id = :id", params.addValue("id", id));
        }
        params.addValue("id", id);
        // one WeChat user is bound to one student of the business
        if (params.getValue("openId") != null) {
            jdbcTemplate.update("UPDATE trade_student SET open_id = NULL "
                    + "WHERE biz_id = :bizId AND open_id = :openId AND id <> :id", params);
        }
        if (params.getValue("unionId") != null) {
            jdbcTemplate.update("UPDATE trade_student SET union_id = NULL "
                    + "WHERE biz_id = :bizId AND union_id = :unionId AND id <> :id", params);
        }
        return jdbcTemplate.queryForObject("SELECT id, mobile, usage_num FROM trade_student WHERE id = :id",
                params, STUDENT_INFO);
    }

    @Override
    public Set<Long> getStudentIds(Long bizId, String query) {
        if (bizId == null) {
            return Collections.emptySet();
        }
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId);
        String sql = "SELECT id FROM trade_student WHERE biz_id = :bizId";
        if (StringUtils.isNotBlank(query)) {
            sql += " AND (name LIKE :query OR mobile LIKE :query)";
            params.addValue("query", TradeTables.contains(query.trim()));
        }
        return new LinkedHashSet<>(jdbcTemplate.queryForList(sql + " ORDER BY id", params, Long.class));
    }

    @Override
    public List<StuInfoDto> getStuInfoByIds(List<Long> studentIds) {
        if (studentIds == null || studentIds.isEmpty()) {
            return new ArrayList<>();
        }
        return jdbcTemplate.query("SELECT " + TradeTables.STU_INFO_COLUMNS + " FROM trade_student s WHERE s.id IN (:ids) ORDER BY s.id",
                new MapSqlParameterSource("ids", new LinkedHashSet<>(studentIds)), TradeTables.STU_INFO);
    }
}
