/*
 * Streams a list of annotated row objects to an HTTP response as an Excel download. First it
 * builds a Content-Disposition filename suited to the browser named in User-Agent. It then sets
 * the encoding, content type and that header, and only then opens the response output stream for
 * EasyExcel. Optional column exclusions and an optional open password are applied before all rows
 * are written into one sheet.
 */
package cn.mirevo.teach.common.utils;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 按对象上的 easyexcel 注解（@ExcelProperty 等）把列表写成 Excel 下载
 */
public class PojoExport2Excel {

    /**
     * @param data          数据行
     * @param clazz         行类型，列名取自其注解
     * @param request       用于按浏览器决定下载文件名的写法
     * @param response      写出的响应
     * @param fileName      下载文件名（不含扩展名）
     * @param sheetName     工作表名
     * @param excludeFields 不导出的字段名，可为空
     * @param xls           true 导出 .xls，false 导出 .xlsx
     * @param password      打开密码，为空不加密
     */
    public static <T> void printByAnnotation(List<T> data, Class<T> clazz, HttpServletRequest request,
            HttpServletResponse response, String fileName, String sheetName, List<String> excludeFields,
            boolean xls, String password) throws IOException {
        ExcelTypeEnum excelType = xls ? ExcelTypeEnum.XLS : ExcelTypeEnum.XLSX;
        // URLEncoder turns spaces into '+', which a browser keeps literally in the saved name, so
        // they are rewritten as %20; for example, fileName "a b" becomes "a%20b" followed by the
        // extension.
        String encodedName = URLEncoder.encode(fileName + excelType.getValue(), "UTF-8").replace("+", "%20");
        // A null request or a missing header gives an empty string, which matches neither IE
        // marker and so takes the branch that also sends filename*.
        String userAgent = StringUtils.defaultString(request == null ? null : request.getHeader("User-Agent"));
        // 旧版 IE 不认 filename*，只给百分号编码的 filename
        String disposition = userAgent.contains("MSIE") || userAgent.contains("Trident")
                ? "attachment; filename=\"" + encodedName + "\""
                : "attachment; filename=\"" + encodedName + "\"; filename*=UTF-8''" + encodedName;
        // Headers are set before the output stream is taken below, since they can no longer change
        // once body bytes are committed.
        response.setCharacterEncoding("UTF-8");
        response.setContentType(xls ? "application/vnd.ms-excel"
                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", disposition);

        ExcelWriterBuilder builder = EasyExcel.write(response.getOutputStream(), clazz).excelType(excelType);
        if (CollectionUtils.isNotEmpty(excludeFields)) {
            builder.excludeColumnFieldNames(excludeFields);
        }
        if (StringUtils.isNotEmpty(password)) {
            builder.password(password);
        }
        builder.sheet(sheetName).doWrite(data);
    }
}
