/*
 * Part of the trade system stand-in: its tables (trade-schema.sql) and what both trade stand-in
 * services read from them the same way.
 */
package cn.mirevo.trade.service.stand;

import cn.mirevo.trade.dto.StuInfoDto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

final class TradeTables {

    static final String STU_INFO_COLUMNS = "s.id, s.name, s.num, s.mobile, s.union_id";

    static final RowMapper<StuInfoDto> STU_INFO = (rs, rowNum) -> {
        StuInfoDto dto = new StuInfoDto();
        dto.setId(rs.getLong("id"));
        dto.setName(rs.getString("name"));
        dto.setNum(rs.getString("num"));
        dto.setMobile(rs.getString("mobile"));
        dto.setUnionId(rs.getString("union_id"));
        return dto;
    };

    private TradeTables() {
    }

    /** creates the tables that do not exist yet */
    static void create(DataSource dataSource) {
        new ResourceDatabasePopulator(new ClassPathResource("trade-schema.sql")).execute(dataSource);
    }

    /** LIKE pattern of the rows holding text */
    static String contains(String text) {
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    static int pageSize(PageDto asked) {
        return asked.getPageSize() == null || asked.getPageSize() < 1 ? 10 : asked.getPageSize();
    }

    /** the page answered: the one asked for (or one page of everything) with the counts */
    static PageDto answered(PageDto asked, int count, int curPageCount) {
        PageDto page = new PageDto();
        if (asked != null) {
            page.setPageNum(asked.getPageNum());
            page.setPageSize(pageSize(asked));
        } else {
            page.setPageNum(1);
            page.setPageSize(Math.max(count, 1));
        }
        page.setCount(count);
        page.setCurPageCount(curPageCount);
        return page;
    }
}
