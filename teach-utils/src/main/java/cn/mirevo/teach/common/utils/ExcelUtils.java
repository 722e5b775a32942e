/*
 * Apache POI helpers: one shared centered cell style per workbook, and lookups of merged regions
 * in a sheet. isMergedRegion and getMergedRegionValue both find the region through
 * findMergedRegion. The value of any cell in a region is read from that region's top-left cell.
 */
package cn.mirevo.teach.common.utils;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelUtils {

    /** 每个工作簿只建一个居中样式，避免逐格新建样式超出 Excel 的样式数上限 */
    private static final Map<Workbook, CellStyle> CENTER_STYLES = new WeakHashMap<>();

    /**
     * 水平、垂直都居中的单元格样式
     */
    public static synchronized CellStyle getCenterCellStyle(Workbook workbook) {
        // Synchronized because WeakHashMap is not thread-safe. A style belongs to the workbook
        // that created it, so each workbook gets its own, and the entry goes once the workbook is
        // garbage-collected.
        return CENTER_STYLES.computeIfAbsent(workbook, wb -> {
            CellStyle style = wb.createCellStyle();
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            return style;
        });
    }

    /**
     * 指定单元格是否在某个合并区域内
     */
    public static boolean isMergedRegion(Sheet sheet, int row, int column) {
        return findMergedRegion(sheet, row, column) != null;
    }

    /**
     * 合并区域的值（区域左上角单元格的显示文本）；不在合并区域内或左上角为空时返回 null
     */
    public static String getMergedRegionValue(Sheet sheet, int row, int column) {
        CellRangeAddress region = findMergedRegion(sheet, row, column);
        if (region == null) {
            return null;
        }
        // Excel keeps a merged value only in the top-left cell. For a region spanning rows 2-4 and
        // columns 1-3, a query for (3, 2) reads row 2, column 1; that row or cell may never have
        // been created, hence the null checks.
        Row firstRow = sheet.getRow(region.getFirstRow());
        if (firstRow == null) {
            return null;
        }
        Cell firstCell = firstRow.getCell(region.getFirstColumn());
        if (firstCell == null) {
            return null;
        }
        // DataFormatter returns the text as the cell's format displays it, not a raw double.
        return new DataFormatter().formatCellValue(firstCell);
    }

    private static CellRangeAddress findMergedRegion(Sheet sheet, int row, int column) {
        // A linear scan over the sheet's merged regions; the first region whose inclusive bounds
        // contain the cell is returned.
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            if (region.isInRange(row, column)) {
                return region;
            }
        }
        return null;
    }
}
