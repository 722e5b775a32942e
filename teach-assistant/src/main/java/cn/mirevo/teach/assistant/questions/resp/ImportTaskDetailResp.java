/*
 * Lombok data holder returning a list of compare entries alongside four separate count fields.
 */
package cn.mirevo.teach.assistant.questions.resp;

import java.util.List;

import lombok.Data;

@Data
public class ImportTaskDetailResp {
    private List<ImportTaskDetailCompareDto> details;
    private Integer notDealCount;
    private Integer ignoreCount;
    private Integer addCount;
    private Integer updateCount;
}
